// Stand-in for org.webrtc.AudioTrack (WebRTC runs in no package here): the local microphone track, which
// can be turned off (muted) and on.
package org.webrtc;

public class AudioTrack {
    private final String id;
    private volatile boolean enabled = true;

    public AudioTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        // Always returns true, while WebRTC's AudioTrack returns what the native track reports.
        enabled = enable;
        return true;
    }
}
