/*
 * Runs on client.executor and turns a chat-transfer response into a StatusListener callback: r
 * equal to 0 calls onSuccess on the listener stored under requestId, and any other r calls onError
 * with the server's message or "Error".
 */
package app.response;

import core.CallbackRegistry;
import protocol.Packet;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

public class ChatTransferResponseHandler extends EventHandler {
    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                packet.parse();
                // getInt throws JSONException when r or requestId is absent; the catch only prints
                // it, so no listener hears about that response.
                try {
                    int status = packet.data != null ? packet.data.getInt("r") : -1;
                    int requestId = packet.data != null ? packet.data.getInt("requestId") : -1;
                    // The listener is looked up but stays in CallbackRegistry.statusListeners; if
                    // none is registered, the result is dropped without notice.
                    StatusListener statusListener = CallbackRegistry.statusListeners.get(requestId);
                    if (status == 0) {
                        if (statusListener != null) {
                            statusListener.onSuccess();
                        }
                    } else {
                        if (statusListener != null) {
                            String message = packet.data != null ? packet.data.optString("message", "Error") : "Error";
                            statusListener.onError(new MilatroError(status, message));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
