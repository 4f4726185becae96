// Stand-in for org.webrtc.MediaStream (WebRTC runs in no package here): a remote stream, known by its id
// and whether it carries audio and video.
package org.webrtc;

public class MediaStream {
    private final String id;
    /**
     * Booleans here, where WebRTC's MediaStream has audioTracks and videoTracks lists.
     */
    public final boolean audio;
    public final boolean video;

    public MediaStream(String id, boolean audio, boolean video) {
        this.id = id;
        this.audio = audio;
        this.video = video;
    }

    public String getId() {
        return id;
    }
}
