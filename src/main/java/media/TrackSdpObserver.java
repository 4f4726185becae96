/*
 * Chains one track's offer steps. A created description is kept and set as the local description
 * with this same observer. When local is true, the later set success sends it through the track.
 * Failures are only printed, tagged with the track's local id.
 */
package media;

import com.milatro.video.MilatroVideoTrack;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * Results of a track's SDP steps. With local set it creates and sets the track's offer and then
 * sends it to the server; otherwise it only watches the server's answer being applied.
 */
public class TrackSdpObserver implements SdpObserver {

    private final MilatroVideoTrack track;
    private final boolean local;
    /**
     * Holds the created description between onCreateSuccess and onSetSuccess, because the set
     * callback gets no arguments.
     */
    private SessionDescription sdp;

    public TrackSdpObserver(MilatroVideoTrack track, boolean local) {
        this.track = track;
        this.local = local;
    }

    @Override
    public void onCreateSuccess(SessionDescription sdp) {
        this.sdp = sdp;
        // Passing this makes the set result arrive at onSetSuccess or onSetFailure below.
        track.peerConnection.setLocalDescription(this, sdp);
    }

    @Override
    public void onSetSuccess() {
        if (local) {
            track.sendOffer(sdp);
        }
    }

    @Override
    public void onCreateFailure(String error) {
        System.err.println("Track " + track.localTrackId + ": " + error);
    }

    @Override
    public void onSetFailure(String error) {
        System.err.println("Track " + track.localTrackId + ": " + error);
    }
}
