/*
 * Handles the server's reply to a begin-typing request on client.executor: it parses the packet,
 * reads the result code r and the requestId, and then tells the StatusListener stored under that
 * requestId of success (r == 0) or failure through a MilatroError.
 */
package app.response;

import core.CallbackRegistry;
import protocol.Packet;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

public class ChatBeginTypingHandler extends EventHandler {
    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                packet.parse();
                try {
                    // With no data both values fall back to -1, so the lookup uses key -1 and any
                    // listener found gets onError with -1 and "Error"; a missing key makes getInt
                    // throw, and then no listener is called.
                    int status = packet.data != null ? packet.data.getInt("r") : -1;
                    int requestId = packet.data != null ? packet.data.getInt("requestId") : -1;
                    StatusListener listener = CallbackRegistry.statusListeners.get(requestId);
                    if (status == 0) {
                        if (listener != null) {
                            listener.onSuccess();
                        }
                    } else {
                        if (listener != null) {
                            String message = packet.data != null ? packet.data.optString("message", "Error") : "Error";
                            listener.onError(new MilatroError(status, message));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
