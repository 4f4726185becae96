/*
 * Handles the server's reply to a room call request on client.executor. The pending MilatroCall2
 * is found in client.call2sByRequestId by requestId. When r is 0, the call takes the server's ids,
 * joins its room, is registered under its callId and is announced as CALLING. Any other r goes to
 * the listener's onError. That map entry is the state shared with the sending side: it is read
 * here and dropped once the reply has been dealt with.
 */
package app.response;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;
import com.milatro.video.MilatroVideo;

import org.json.JSONException;

import core.RequestSender;
import protocol.Packet;

/**
 * Completes a room call's make-call request held in client.call2sByRequestId under requestId. On success it stores
 * the server call id and room token and moves the call to CALLING. Otherwise it reports the error.
 */
public class RoomMakeCallResponseHandler extends EventHandler {

    public RoomMakeCallResponseHandler() {
    }

    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        // The work runs on client.executor, so handle returns at once and the listener callbacks
        // come from the executor rather than the caller.
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                packet.parse();
                try {
                    // With no data, r and requestId both fall back to 0, so the reply is read as a
                    // success for requestId 0. A missing key makes getInt throw JSONException,
                    // which is handled in the catch below.
                    int r = packet.data != null ? packet.data.getInt("r") : 0;
                    int requestId = packet.data != null ? packet.data.getInt("requestId") : 0;
                    MilatroCall2 currentCall = client.call2sByRequestId.get(requestId);
                    // An unknown requestId returns without touching client.call2sByRequestId.
                    if (currentCall == null) {
                        return;
                    }
                    MilatroCall2.MilatroCallListener callListener = currentCall.listener;
                    if (r == 0) {
                        final String callId = packet.data != null ? packet.data.getString("callId") : null;
                        // If the call's status is already 487, the server call is ended at once.
                        if (currentCall.getCallStatus() == 487) {
                            // Returning here skips setting callId, joining the room and the
                            // CALLING callback, so the listener hears nothing for this reply.
                            RequestSender.endCall(client, callId);
                            client.call2sByRequestId.remove(Integer.valueOf(requestId));
                            return;
                        }
                        final String roomId = packet.data != null ? packet.data.getString("roomId") : null;
                        final String roomToken = packet.data != null ? packet.data.getString("roomToken") : null;
                        // callId and roomToken are set before MilatroVideo.joinCallRoom runs. The call is
                        // then registered in client.call2Map, where CallInfoHandler looks it up by
                        // callId.
                        currentCall.callId = callId;
                        currentCall.roomToken = roomToken;
                        MilatroVideo.joinCallRoom(client, currentCall);
                        client.call2Map.put(callId, currentCall);
                        if (callListener != null) {
                            callListener.onSignalingStateChange(currentCall, MilatroCall2.SignalingState.CALLING, "Calling", -1, "");
                        }
                    } else {
                        if (callListener != null) {
                            // optString with an empty default means onError always receives a
                            // non-null text, even when the reply has no "message".
                            String message = packet.data != null ? packet.data.optString("message", "") : "";
                            callListener.onError(currentCall, r, message);
                        }
                    }
                    // Both the success and error paths drop the pending request.
                    client.call2sByRequestId.remove(Integer.valueOf(requestId));
                } catch (JSONException e) {
                    // A JSON failure is only printed. The entry stays in call2sByRequestId and the
                    // listener is not told.
                    e.printStackTrace();
                }
            }
        });
    }
}
