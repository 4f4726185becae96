/*
 * Handles the server's reply to a hold or unhold request on the client's executor. It reads the
 * result code and request id from the packet and looks up the status listener registered under
 * that id. It reports success when the code is 0 and otherwise an error carrying the code.
 */
package app.response;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import core.CallbackRegistry;
import protocol.Packet;

import org.json.JSONException;

public class CallHoldResponseHandler extends EventHandler {
    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                packet.parse();
                try {
                    // getInt throws JSONException when a key is missing or not numeric; that ends
                    // in the catch below and no listener is called.
                    Integer r = packet.data != null ? packet.data.getInt("r") : null;
                    Integer requestId = packet.data != null ? packet.data.getInt("requestId") : null;
                    StatusListener listener = CallbackRegistry.statusListeners.get(requestId);
                    if (r == 0) {
                        if (listener != null) {
                            listener.onSuccess();
                        }
                    } else if (listener != null) {
                        listener.onError(new MilatroError(r, "Failed to hold/unhold the call."));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
