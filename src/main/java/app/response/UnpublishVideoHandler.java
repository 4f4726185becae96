/*
 * Runs on client.executor and completes an unpublish request. The StatusListener stored under
 * requestId is removed from CallbackRegistry.statusListeners, then told onSuccess when r is 0 or
 * onError with the server's code and message otherwise.
 */
package app.response;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import core.CallbackRegistry;
import protocol.Packet;

import org.json.JSONException;

/**
 * Completes a pending unpublish request by calling the StatusListener registered under the
 * packet's requestId.
 */
public class UnpublishVideoHandler extends EventHandler {
    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                packet.parse();
                try {
                    int r = packet.data.getInt("r");
                    // Because the listener is removed, a repeated reply for the same requestId
                    // finds nothing and returns at the null check.
                    StatusListener listener = CallbackRegistry.statusListeners.remove(packet.data.getInt("requestId"));
                    if (listener == null) {
                        return;
                    }
                    if (r == 0) {
                        listener.onSuccess();
                    } else {
                        // The fixed text is used only when the reply carries no "message".
                        listener.onError(new MilatroError(r, packet.data.optString("message", "Failed to unpublish the video track")));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
