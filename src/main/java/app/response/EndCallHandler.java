/*
 * Marks a call held in client.calls as ended when the server reports it, on the client's executor,
 * notifying the call's listener before ending the call.
 */
package app.response;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;

import protocol.Packet;

import org.json.JSONException;

/**
 * Server notice that a call ended; a "callId" not found in client.calls is ignored.
 */
public class EndCallHandler extends EventHandler {
    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                packet.parse();
                try {
                    // A missing "callId" throws JSONException, which is only printed.
                    String callId = packet.data.getString("callId");
                    MilatroCall call = client.calls.get(callId);
                    if (call != null) {
                        // State and code 487 are set before the listener runs, so the listener
                        // sees the call already ended; end(true) follows.
                        call.signalingState = MilatroCall.SignalingState.ENDED;
                        call.signalingCode = 487;
                        MilatroCall.MilatroCallListener listener = call.listener;
                        if (listener != null) {
                            // App-to-phone calls pass "Bye" as the last argument and other calls
                            // an empty string; both report "Ended" and code -1.
                            if (call.isAppToPhoneCall()) {
                                listener.onSignalingStateChange(call, MilatroCall.SignalingState.ENDED, "Ended", -1, "Bye");
                            } else {
                                listener.onSignalingStateChange(call, MilatroCall.SignalingState.ENDED, "Ended", -1, "");
                            }
                        }
                        call.end(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
