/*
 * Applies call events that another device reported, on client.executor. The packet's type chooses
 * between client.calls and client.call2Map, and the call is found there by callId. A signaling
 * code then sets the call's state, its ended or handled flag and its stored code, notifies the
 * call's listener and, for final codes, ends the call locally. An event for an unknown call id
 * changes nothing, and an unknown code changes only the stored code.
 */
package app.response;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;

import org.json.JSONException;
import org.json.JSONObject;

import protocol.Packet;

/**
 * Keeps a call object that this client also holds in step with what another device did to it.
 * CALL_* packets update a MilatroCall and CALL2_* packets update a MilatroCall2.
 */
public class MessageFromOtherDeviceHandler extends EventHandler {
    @Override
    public void handle(MilatroClient client, Packet packet) {
        // All parsing and listener callbacks run inside this Runnable handed to client.executor, not on
        // the thread that called handle.
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                packet.parse();
                try {
                    // When packet.data is null the type is empty, which matches no branch, so the
                    // packet is ignored.
                    String type =
                            packet.data != null ? packet.data.getString("type") : "";
                    // Only these four type values are acted on. Any other type passes through with
                    // no effect.
                    if (type.equals("CALL_STATE") || type.equals("CALL_END")) {
                        JSONObject data = null;
                        try {
                            // A missing data object prints the error and ends the run before any
                            // call is looked up.
                            data = (JSONObject) packet.data.get("data");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return;
                        }
                        // A data object without callId throws here and is caught by the outer
                        // handler, leaving every call unchanged.
                        String callId = data.getString("callId");
                        // A callId missing from client.calls is ignored, so events for calls this
                        // client never registered change nothing.
                        MilatroCall call = client.calls.get(callId);
                        if (call != null) {
                            // The listener is read once, so every notification for this event goes
                            // to the same object.
                            MilatroCall.MilatroCallListener listener = call.listener;
                            // For CALL_STATE, a missing code makes getInt throw before the
                            // assignment, so signalingCode keeps its previous value and nothing
                            // else changes.
                            if (type.equals("CALL_END")) {
                                // CALL_END stores 487 as the code even though the packet carries
                                // none. Later reads of call.signalingCode then see that code
                                // instead of an earlier ringing code.
                                call.ended = true;
                                // ENDED and the 487 code are set before the listener runs, so the
                                // listener can read the final state from the call.
                                call.signalingState = MilatroCall.SignalingState.ENDED;
                                call.signalingCode = 487;
                                // The listener is notified before call.end runs. A null listener
                                // skips only the notification, not the state change or call.end.
                                if (listener != null) {
                                    listener.onHandledOnAnotherDevice(call, MilatroCall.SignalingState.ENDED, "This call is ended from another device.");
                                }
                                // Ending and rejecting pass true to call.end, while answering passes
                                // false.
                                call.end(true);

                            } else if (type.equals("CALL_STATE")) {
                                // 486 rejected, 200 answered, 183/180 ringing
                                call.signalingCode = data.getInt("code");
                                // Any code other than 486, 200, 183 or 180 is still stored in
                                // call.signalingCode but changes neither the state nor the
                                // listener.
                                if (call.signalingCode == 486) {
                                    // A 486 code marks the call ended and BUSY and then ends it,
                                    // as CALL_END does, but 486 is kept as the stored code.
                                    call.ended = true;
                                    call.signalingState = MilatroCall.SignalingState.BUSY;
                                    if (listener != null) {
                                        listener.onHandledOnAnotherDevice(call, MilatroCall.SignalingState.BUSY, "This call is rejected from another device.");
                                    }
                                    // call.end(true) runs after the listener, whether or not one
                                    // was set.
                                    call.end(true);

                                } else if (call.signalingCode == 200) {
                                    // Only BUSY, ANSWERED and ENDED set call.ended to true. The
                                    // ringing codes leave it as it was.
                                    call.ended = true;
                                    call.signalingState = MilatroCall.SignalingState.ANSWERED;
                                    if (listener != null) {
                                        listener.onHandledOnAnotherDevice(call, MilatroCall.SignalingState.ANSWERED, "This call is answered from another device.");
                                    }
                                    // Answering elsewhere still ends the local call, but with
                                    // false. For example, a code of 200 leaves signalingCode 200,
                                    // the state ANSWERED and ended true.
                                    call.end(false);

                                } else if (call.signalingCode == 183) {
                                    // 183 and 180 map to the same RINGING state and message.
                                    call.signalingState = MilatroCall.SignalingState.RINGING;
                                    if (listener != null) {
                                        listener.onHandledOnAnotherDevice(call, MilatroCall.SignalingState.RINGING, "This call is ringing from another device.");
                                    }
                                } else if (call.signalingCode == 180) {
                                    // A 180 after a 183 repeats the RINGING notification, so the
                                    // listener hears it once per packet.
                                    call.signalingState = MilatroCall.SignalingState.RINGING;
                                    if (listener != null) {
                                        listener.onHandledOnAnotherDevice(call, MilatroCall.SignalingState.RINGING, "This call is ringing from another device.");
                                    }
                                }
                            }
                        }
                    } else if (type.equals("CALL2_STATE") || type.equals("CALL2_END")) {
                        JSONObject data = null;
                        try {
                            data = (JSONObject) packet.data.get("data");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return;
                        }
                        String callId = data.getString("callId");
                        // Room calls are looked up in client.call2Map, a separate map from
                        // client.calls, so the same callId in each map is handled independently.
                        MilatroCall2 roomCall = client.call2Map.get(callId);
                        if (roomCall != null) {
                            MilatroCall2.MilatroCallListener listener = roomCall.listener;
                            // Mirrors CALL_END, including the fixed 487 code. roomCall.end takes no
                            // argument, so ending, rejecting and answering all make the same call.
                            if (type.equals("CALL2_END")) {
                                // Room calls record handledOnAnotherDevice instead of ended, and
                                // the ringing codes below leave that flag unchanged.
                                roomCall.handledOnAnotherDevice = true;
                                roomCall.signalingState = MilatroCall2.SignalingState.ENDED;
                                // As with CALL_END, the code is fixed rather than read from data,
                                // so a CALL2_END packet needs no code field.
                                roomCall.signalingCode = 487;
                                if (listener != null) {
                                    listener.onHandledOnAnotherDevice(roomCall, MilatroCall2.SignalingState.ENDED, "This call is ended from another device.");
                                }
                                roomCall.end();

                            } else if (type.equals("CALL2_STATE")) {
                                // Same code mapping as for MilatroCall, but the code is stored in
                                // roomCall.signalingCode.
                                roomCall.signalingCode = data.getInt("code");
                                // A missing code makes the getInt above throw, so the room call
                                // stays as it was.
                                if (roomCall.signalingCode == 486) {
                                    // Rejection sets the handled flag, the BUSY state and the
                                    // listener message before the room call is ended.
                                    roomCall.handledOnAnotherDevice = true;
                                    roomCall.signalingState = MilatroCall2.SignalingState.BUSY;
                                    if (listener != null) {
                                        listener.onHandledOnAnotherDevice(roomCall, MilatroCall2.SignalingState.BUSY, "This call is rejected from another device.");
                                    }
                                    roomCall.end();

                                } else if (roomCall.signalingCode == 200) {
                                    // A 200 also ends the room call locally, after the ANSWERED
                                    // notification.
                                    roomCall.handledOnAnotherDevice = true;
                                    roomCall.signalingState = MilatroCall2.SignalingState.ANSWERED;
                                    if (listener != null) {
                                        listener.onHandledOnAnotherDevice(roomCall, MilatroCall2.SignalingState.ANSWERED, "This call is answered from another device.");
                                    }
                                    roomCall.end();

                                } else if (roomCall.signalingCode == 183) {
                                    // Ringing codes only update the state and notify; the room
                                    // call is not ended.
                                    roomCall.signalingState = MilatroCall2.SignalingState.RINGING;
                                    if (listener != null) {
                                        listener.onHandledOnAnotherDevice(roomCall, MilatroCall2.SignalingState.RINGING, "This call is ringing from another device.");
                                    }
                                } else if (roomCall.signalingCode == 180) {
                                    roomCall.signalingState = MilatroCall2.SignalingState.RINGING;
                                    if (listener != null) {
                                        listener.onHandledOnAnotherDevice(roomCall, MilatroCall2.SignalingState.RINGING, "This call is ringing from another device.");
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    // Any JSONException not caught earlier, such as a missing type, callId or
                    // code, is printed and the packet is dropped.
                    e.printStackTrace();
                }
            }
        });
    }
}
