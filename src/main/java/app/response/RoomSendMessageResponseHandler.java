/*
 * Completes a room send-message request on client.executor. r and requestId are read from the
 * reply, and the StatusListener stored under requestId in CallbackRegistry.statusListeners is
 * looked up. An r of 0 calls onSuccess; any other value calls onError with a MilatroError carrying
 * r.
 */
package app.response;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import core.CallbackRegistry;
import protocol.Packet;

import org.json.JSONException;

/**
 * Reply to a room's send-message request; the StatusListener is looked up by "requestId".
 */
public class RoomSendMessageResponseHandler extends EventHandler {
    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                packet.parse();
                try {
                    int code = packet.data.getInt("r");
                    int requestId = packet.data.getInt("requestId");
                    // get is used rather than remove, so the listener stays in
                    // CallbackRegistry.statusListeners after this reply is handled.
                    StatusListener listener = CallbackRegistry.statusListeners.get(requestId);
                    if (code == 0) {
                        if (listener != null) {
                            listener.onSuccess();
                        }
                    } else {
                        if (listener != null) {
                            String message = "Failed to send message";
                            // The server's "message" text replaces the default when present, so a
                            // reply without it still reports "Failed to send message".
                            if (packet.data != null) {
                                message = packet.data.optString("message", message);
                            }
                            // The MilatroError carries the server's r unchanged as its code.
                            listener.onError(new MilatroError(code, message));
                        }
                    }
                } catch (JSONException e) {
                    // If "r" or "requestId" is missing, no listener is called.
                    e.printStackTrace();
                }
            }
        });
    }
}
