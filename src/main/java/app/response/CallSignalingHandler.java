/*
 * Runs on the client's executor, parses the packet and turns its numeric signaling code into a
 * call state plus a status and reason text. The call is then looked up by callId, and the code is
 * recorded on it. On 200 the handler also finishes the answer: it applies a remote SDP and ICE
 * candidates that arrived early, connects the call and fires onAnswered. Afterwards the new state
 * is stored and the call listener is told. Any code of 400 or more then ends the call.
 */
package app.response;

import com.milatro.MilatroClient;
import com.milatro.call.CallPeer;
import com.milatro.call.MilatroCall;

import app.webrtc.SdpPayload;

import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

import protocol.Packet;

/**
 * Xử lý phản hồi trạng thái tín hiệu của cuộc gọi.
 */
public class CallSignalingHandler extends EventHandler {

    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.executor.execute(new Runnable() {

            @Override
            public void run() {
                packet.parse();
                try {
                    // A missing callId or code throws JSONException, which is caught at the end,
                    // so nothing is updated or reported. A missing deviceId becomes an empty
                    // string.
                    String callId = packet.data != null ? packet.data.getString("callId") : null;
                    int code = packet.data != null ? packet.data.getInt("code") : 0;
                    String deviceId = packet.data != null ? packet.data.optString("deviceId", "") : "";

                    // Codes below 400 that are not listed, such as 181 or 0, leave the state at
                    // CALLING with empty status and reason.
                    MilatroCall.SignalingState signalingState = MilatroCall.SignalingState.CALLING;

                    String stateStatus = "";
                    String stateReason = "";
                    switch (code) {
                        case 100:
                            stateStatus = "Calling";
                            stateReason = "Trying";
                            break;
                        case 180:
                            signalingState = MilatroCall.SignalingState.RINGING;
                            stateStatus = "Ringing";
                            stateReason = "Ringing";
                            break;
                        case 200:
                            signalingState = MilatroCall.SignalingState.ANSWERED;
                            stateStatus = "Starting";
                            stateReason = "OK";
                            break;
                        case 183:
                            signalingState = MilatroCall.SignalingState.RINGING;
                            stateStatus = "Ringing";
                            stateReason = "Session Progress";
                            break;
                        case 486:
                        case 603:
                            signalingState = MilatroCall.SignalingState.BUSY;
                            stateStatus = "Busy Here";
                            stateReason = "Busy Here";
                            break;
                        default:
                            if (code >= 400) {
                                signalingState = MilatroCall.SignalingState.ENDED;
                                stateStatus = "Ended";
                                stateReason = "";
                            }
                            break;
                    }

                    // Unknown call ids are ignored silently.
                    final MilatroCall call = client.calls.get(callId);
                    if (call == null)
                        return;

                    call.signalingCode = code;

                    if (code == 200) {
                        call.deviceId = deviceId;

                        CallPeer peer = call.peer;

                        // For a restarted peer the stored code becomes 1000 instead of 200. The
                        // state still becomes ANSWERED.
                        if (peer.restarted) {
                            call.signalingCode = 1000;
                        }

                        if (call.connectionReady) {
                            /*
                             * process sdp
                             */
                            String sdpKey = callId + deviceId;

                            SdpPayload payload = client.pendingSdps.get(sdpKey);
                            if (payload != null) {
                                try {
                                    peer.setRemoteSdp(call, new JSONObject(payload.data));
                                    // The pending SDP is removed only after it is applied without
                                    // error. An SDP whose JSON does not parse stays in the map.
                                    client.pendingSdps.remove(sdpKey);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            /*
                             * Process candidate
                             */

                            if (call.candidatesReady) {
                                LinkedBlockingQueue<SdpPayload> queue = client.pendingCandidates.get(sdpKey);
                                if (queue != null) {
                                    SdpPayload candidate;
                                    // Drains the queue without blocking. A candidate whose JSON
                                    // does not parse is logged and skipped. The emptied queue
                                    // stays in the map.
                                    while (!queue.isEmpty()) {
                                        candidate = queue.poll();
                                        try {
                                            peer.addIceCandidate(new JSONObject(candidate.data));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }

                            // Only calls that are not P2P are connected here.
                            if (!call.isP2P()) {

                                call.connect();
                            }

                            call.onAnswered();
                        }


                    }
                    // The state is assigned after onAnswered, so that callback still sees the
                    // previous state.
                    call.signalingState = signalingState;
                    if (call.listener != null)
                        call.listener.onSignalingStateChange(call, call.signalingState, stateStatus, call.isAppToPhoneCall() ? code : -1, call.isAppToPhoneCall() ? stateReason : "");

                    // The call ends only after the listener has seen the BUSY or ENDED state.
                    if (code == 486 || code == 603) {
                        // trong trường hợp bị busy, fail, end => cancel
                        call.end(true);
                    } else if (code >= 400) {
                        // trong trường hợp bị busy, fail, end => cancel
                        call.end(true);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

}
