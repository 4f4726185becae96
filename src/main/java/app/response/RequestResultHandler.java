/*
 * Delivers the outcome of a request on the client's executor. The packet's requestId finds the
 * StatusListener stored in CallbackRegistry, which gets onSuccess when r is 0 and onError with the
 * server's message otherwise.
 */
package app.response;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;
import org.json.JSONObject;

import core.CallbackRegistry;
import protocol.Packet;

public class RequestResultHandler extends EventHandler {

    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                packet.parse();
                try {
                    int r = packet.data != null ? packet.data.getInt("r") : -1;
                    int requestId = packet.data != null ? packet.data.getInt("requestId") : 0;
                    // With no listener stored under this id the result is dropped. The entry is
                    // not removed here.
                    StatusListener listener = CallbackRegistry.statusListeners.get(requestId);
                    if (r == 0) {
                        if (listener != null) {
                            listener.onSuccess();
                        }
                    } else {
                        if (listener != null) {
                            // A reply without a message field reports "Error".
                            String message = packet.data != null ? packet.data.optString("message", "Error") : "Error";
                            listener.onError(new MilatroError(r, message));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
