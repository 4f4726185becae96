/*
 * Holder pairing a payload kind with its JSON text; both fields are final and set once in the
 * constructor.
 */
package app.webrtc;

/**
 * An SDP or candidate received for a call, kept until the call can take it. type is "sdp" or
 * "candidate"; data is the JSON text of {type, sdp} or {sdpMid, sdpMLineIndex, candidate}.
 */
public class SdpPayload {
    public final String type;
    public final String data;

    public SdpPayload(String type, String data) {
        this.type = type;
        this.data = data;
    }
}
