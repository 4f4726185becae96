/*
 * Holder for one ICE candidate whose three fields are final and set only once, by the constructor.
 */
package app.webrtc;

/**
 * One ICE candidate as it travels in packets: {sdpMid, sdpMLineIndex, candidate}.
 */
public class IceCandidate {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String candidate;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String candidate) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.candidate = candidate;
    }
}
