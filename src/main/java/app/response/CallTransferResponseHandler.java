/*
 * On the client's executor, reads r and requestId from a transfer-call reply and finds the
 * StatusListener registered under requestId in CallbackRegistry. It calls onSuccess for r 0, or
 * onError with a fixed message for any other r, and then removes the listener. The removal comes
 * after the callback, so the listener is still registered while it runs.
 */
package app.response;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import core.CallbackRegistry;
import protocol.Packet;

import org.json.JSONException;

/**
 * Maps a transfer-call reply to the listener's success or error, then unregisters that listener.
 */
public class CallTransferResponseHandler extends EventHandler {

    @Override
    public void handle(MilatroClient client, final Packet packet) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                packet.parse();
                try {
                    // Both fields are required. A missing one throws a JSONException, which is
                    // printed, and the listener stays registered.
                    Integer r = packet.data != null ? packet.data.getInt("r") : null;
                    Integer requestId = packet.data != null ? packet.data.getInt("requestId") : null;
                    StatusListener listener = CallbackRegistry.statusListeners.get(requestId);
                    // With no listener registered, the reply is ignored and nothing is removed
                    // from the registry.
                    if (listener == null) return;
                    if (r == 0) {
                        listener.onSuccess();
                    } else {
                        String message;
                        // Codes 1 to 6 get fixed messages. Any other non-zero code, including
                        // negatives, reports "Unknown error." and keeps the original code.
                        switch (r) {
                            case 1:
                                message = "Call not found.";
                                break;
                            case 2:
                                message = "User is null.";
                                break;
                            case 3:
                                message = "User not in call.";
                                break;
                            case 4:
                                message = "Json error";
                                break;
                            case 5:
                                message = "User id is null";
                                break;
                            case 6:
                                message = "This is not a call.";
                                break;
                            default:
                                message = "Unknown error.";
                                break;
                        }
                        // For example, r 3 gives MilatroError(3, "User not in call.") and r 42
                        // gives MilatroError(42, "Unknown error.").
                        listener.onError(new MilatroError(r, message));
                    }
                    // Once removed, a duplicate reply with the same requestId finds no listener
                    // and is ignored.
                    CallbackRegistry.statusListeners.remove(requestId);
                } catch (JSONException e) {
                    // On this path nothing is removed, so a later valid reply with the same
                    // requestId can still complete the listener.
                    e.printStackTrace();
                }
            }
        });
    }

}
