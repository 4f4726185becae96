/*
 * Handles a generic status reply on client.executor. It looks up the StatusListener stored under
 * requestId, calls onSuccess when r is 0, and otherwise calls onError with r and the reply's
 * message.
 */
package app.response;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

import core.CallbackRegistry;
import protocol.Packet;

public class StatusResponseHandler extends EventHandler {

    public StatusResponseHandler() {
    }

    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                packet.parse();
                try {
                    // When data is present, a missing "r" or "requestId" throws JSONException,
                    // which is logged at the catch below, and no listener is notified.
                    int r = packet.data != null ? packet.data.getInt("r") : 0;
                    int requestId = packet.data != null ? packet.data.getInt("requestId") : 0;
                    StatusListener statusListener = CallbackRegistry.statusListeners.get(requestId);

                    if (r == 0) {
                        if (statusListener != null) {
                            statusListener.onSuccess();
                        }
                    } else {
                        if (statusListener != null) {
                            // optString falls back to "Error", so a reply like {r: 3, requestId:
                            // 7} with no message calls onError on listener 7 with code 3 and
                            // message "Error".
                            String message = packet.data != null ? packet.data.optString("message", "Error") : "Error";
                            statusListener.onError(new MilatroError(r, message));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
