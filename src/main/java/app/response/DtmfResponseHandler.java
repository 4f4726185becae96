/*
 * Reports the outcome of a DTMF send to the StatusListener registered under the packet's
 * requestId, on client.executor, and then unregisters that listener.
 */
package app.response;

import core.CallbackRegistry;
import protocol.Packet;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

public class DtmfResponseHandler extends EventHandler {
    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                packet.parse();
                try {
                    int requestId = packet.data != null ? packet.data.getInt("requestId") : -1;
                    int r = packet.data != null ? packet.data.getInt("r") : -1;
                    StatusListener listener = CallbackRegistry.statusListeners.get(requestId);
                    if (listener != null) {
                        if (r == 0) {
                            listener.onSuccess();
                        } else {
                            // Any nonzero r, including -1 when data is absent, becomes an error
                            // with a fixed message; the server's own message is not read.
                            listener.onError(new MilatroError(r, "Failed to send a DTMF"));
                        }
                        // Removing the entry makes this a one-shot callback, so a second response
                        // with the same requestId finds no listener.
                        CallbackRegistry.statusListeners.remove(requestId);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
