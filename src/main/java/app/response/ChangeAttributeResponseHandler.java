/*
 * On the client's executor, reads r and requestId from a change-attribute reply and calls the
 * StatusListener registered under requestId in CallbackRegistry. It calls onSuccess for r 0 and
 * otherwise onError with r and the reply's message. The listener is only read, not removed, and a
 * reply with no registered listener is ignored.
 */
package app.response;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import core.CallbackRegistry;
import protocol.Packet;

import org.json.JSONException;

/**
 * Result of a change-attribute request, matched to its StatusListener by "requestId".
 */
public class ChangeAttributeResponseHandler extends EventHandler {
    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                packet.parse();
                try {
                    int code = packet.data.getInt("r");
                    int requestId = packet.data.getInt("requestId");
                    StatusListener listener = CallbackRegistry.statusListeners.get(requestId);
                    if (code == 0) {
                        if (listener != null) {
                            listener.onSuccess();
                        }
                    } else {
                        // optString gives an empty string when "message" is absent, so the error
                        // still carries r.
                        String message = packet.data.optString("message");
                        if (listener != null) {
                            listener.onError(new MilatroError(code, message));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
