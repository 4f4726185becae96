/*
 * Completes the StatusListener that CallbackRegistry.statusListeners holds under the reply's
 * requestId once the server reports the result of sending call info.
 */
package app.response;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

import core.CallbackRegistry;
import protocol.Packet;

public class CallInfoSendResultHandler extends EventHandler {

    public CallInfoSendResultHandler() {
    }

    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                packet.parse();
                try {
                    // With null data, both r and requestId fall back to 0, so the listener stored
                    // under id 0, if any, gets onSuccess.
                    int r = packet.data != null ? packet.data.getInt("r") : 0;
                    int requestId = packet.data != null ? packet.data.getInt("requestId") : 0;
                    StatusListener statusListener = CallbackRegistry.statusListeners.get(requestId);
                    if (r == 0) {
                        if (statusListener != null) {
                            statusListener.onSuccess();
                        }
                    } else {
                        if (statusListener != null) {
                            // The reply's own message is not read, so for example r = 5 yields
                            // MilatroError(5, "Failed to send call info.").
                            statusListener.onError(new MilatroError(r, "Failed to send call info."));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
