package com.milatro.call;

/**
 * A local SDP of a call, as CallPeer hands it to its listener for sending.
 */
public class SessionDescription2 {

    public enum SdpType { OFFER, ANSWER, PRANSWER }

    public final SdpType type;
    public final String sdp;

    public SessionDescription2(SdpType type, String sdp) {
        this.type = type;
        this.sdp = sdp;
    }
}
