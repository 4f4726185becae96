/*
 * Runs on client.executor. The CallbackListener is removed from client.callbackListeners under
 * requestId, so each request is answered once and a reply for an unknown requestId is ignored.
 */
package app.response;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.listeners.CallbackListener;

import protocol.Packet;

/**
 * Handles the reply to an unread-conversation count request: {r, requestId, count}. The count goes
 * to the CallbackListener registered under requestId.
 */
public class UnreadCountHandler extends EventHandler {

    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                packet.parse();
                CallbackListener listener = client.callbackListeners.remove(packet.optInt("requestId"));
                if (listener == null) {
                    return;
                }
                int r = packet.optInt("r");
                if (r == 0) {
                    // The raw CallbackListener type lets the int count be passed to onSuccess
                    // directly.
                    listener.onSuccess(packet.optInt("count"));
                } else {
                    // The error text is fixed; any message the server sends with the failure is
                    // not read.
                    listener.onError(new MilatroError(r, "Failed to get the unread conversation count."));
                }
            }
        });
    }
}
