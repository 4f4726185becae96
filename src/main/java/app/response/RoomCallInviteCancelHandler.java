/*
 * Cancels a pending room call invite. On client.executor it looks up the call by callId, sets code
 * 487 and state ENDED, tells the call's listener, and ends the call.
 */
package app.response;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;

import org.json.JSONException;

import protocol.Packet;

public class RoomCallInviteCancelHandler extends EventHandler {
    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                packet.parse();
                try {
                    // Both roomId and callId are required. A missing key makes getString throw,
                    // and the exception is only logged, leaving any call unchanged.
                    String roomId = packet.data != null ? packet.data.getString("roomId") : null;
                    String callId = packet.data != null ? packet.data.getString("callId") : null;
                    MilatroCall2 call = client.call2Map.get(callId);
                    // Unknown call ids are ignored.
                    if (call == null) return;
                    call.signalingCode = 487;
                    call.signalingState = MilatroCall2.SignalingState.ENDED;
                    // The state fields are set before the listener hears ENDED.
                    if (call.listener != null) {
                        call.listener.onSignalingStateChange(call, MilatroCall2.SignalingState.ENDED, "Ended", -1, "");
                    }
                    // Unlike RoomCallEndedHandler, no leave is requested before this call.
                    call.end();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
