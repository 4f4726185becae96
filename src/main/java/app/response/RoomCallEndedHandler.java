/*
 * Tears down a room call when the server reports that it has ended. On client.executor it finds
 * the call by callId in client.call2Map, marks it ENDED with code 487, tells the call's listener,
 * asks the call's room to leave, and ends the call.
 */
package app.response;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

import protocol.Packet;

public class RoomCallEndedHandler extends EventHandler {
    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        // The teardown runs inside client.executor.execute, not before handle returns.
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                packet.parse();
                try {
                    // A missing callId makes getString throw, so the exception is logged and no
                    // call changes.
                    String callId = packet.data != null ? packet.data.getString("callId") : null;
                    MilatroCall2 call = client.call2Map.get(callId);
                    // Unknown call ids are ignored.
                    if (call == null) return;
                    call.signalingState = MilatroCall2.SignalingState.ENDED;
                    // 487 is stored whatever the server sent, and the listener receives -1 and an
                    // empty string as its last two arguments.
                    call.signalingCode = 487;
                    if (call.listener != null) {
                        // The state field is set before the listener hears ENDED.
                        call.listener.onSignalingStateChange(call, MilatroCall2.SignalingState.ENDED, "Ended", -1, "");
                    }
                    if (call.room != null) {
                        call.room.leave(true, new StatusListener() {
                            @Override
                            public void onSuccess() {
                            }
                        });
                    }
                    // Runs right after leave is requested, not from its callback, whose result is
                    // ignored.
                    call.end();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
