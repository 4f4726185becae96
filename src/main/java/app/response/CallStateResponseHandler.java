/*
 * Handles the reply to a call-state request on the client's executor. Success completes the
 * StatusListener in CallbackRegistry under requestId without removing it. Codes 1 and 2 are turned
 * into fixed messages and sent, negated, to the listener of the call found by callId in
 * client.calls.
 */
package app.response;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;

import org.json.JSONException;

import core.CallbackRegistry;
import protocol.Packet;

/**
 * Handles a call-state reply (CALL_STATE). r 0 completes the callback registered under requestId, r 1 or 2
 * reports an error to the call's listener, and any other r is ignored.
 */
public class CallStateResponseHandler extends EventHandler {

    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                packet.parse();
                try {
                    // With no body, r is 0, which takes the success path with requestId 0.
                    int r = packet.data != null ? packet.data.getInt("r") : 0;
                    // callId is read for every reply, so a reply without it throws before the
                    // success path, even when r is 0.
                    String callId = packet.data != null ? packet.data.getString("callId") : null;

                    if (r == 0) {
                        // requestId is read only on the success path.
                        int requestId = packet.data != null ? packet.data.getInt("requestId") : 0;
                        CallbackRegistry.statusListeners.get(requestId).onSuccess();
                    } else if (r == 1 || r == 2) {
                        MilatroCall call = client.calls.get(callId);
                        // An error for a callId not in client.calls is dropped.
                        if (call != null) {
                            // The empty default is never kept, since r is always 1 or 2 in this
                            // branch.
                            String message = "";
                            if (r == 1) {
                                message = "This call does not exist on Milatro server.";
                            } else if (r == 2) {
                                message = "This call is answered from another device.";
                            }
                            MilatroCall.MilatroCallListener listener = call.listener;
                            if (listener != null) {
                                // The code is negated, so r 1 gives -1 and r 2 gives -2.
                                listener.onError(call, -r, message);
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A missing field is printed, and no listener is called.
                    e.printStackTrace();
                }
            }
        });
    }

}
