package app.response;

/**
 * The server's acknowledgement of a call SDP or candidate (CALL_SDP_CANDIDATE). Nothing waits for
 * it: like the call-stop acknowledgement, "r" and "callId" are only read.
 */
public class CallSdpCandidateResponseHandler extends CallStopResponseHandler {
}
