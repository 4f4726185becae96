/*
 * Immutable pair of an SDP's type and text, built by CallPeer from each local description once it
 * is set.
 */
package com.milatro.call;

/**
 * A local SDP of a call, as CallPeer hands it to its listener for sending.
 */
public class CallSessionDescription {

    public enum SdpType { OFFER, ANSWER, PRANSWER }

    public final SdpType type;
    public final String sdp;

    public CallSessionDescription(SdpType type, String sdp) {
        this.type = type;
        this.sdp = sdp;
    }
}
