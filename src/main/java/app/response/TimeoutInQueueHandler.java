/*
 * Handles a queue-timeout notice by fetching the named conversation from the server and passing it
 * to the live-chat listener's onTimeoutInQueue.
 */
package app.response;

import com.milatro.MilatroClient;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.listeners.CallbackListener;

import org.json.JSONException;

import protocol.Packet;

public class TimeoutInQueueHandler extends EventHandler {
    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        // Parsing and starting the fetch run on the calling thread, not on client.executor.
        packet.parse();
        try {
            String convId = packet.data != null ? packet.data.getString("convId") : null;
            client.getConversationFromServer(convId, new CallbackListener<Conversation>() {
                @Override
                public void onSuccess(Conversation conversation) {
                    // The timeout listener fires only for a returned conversation and a non-null
                    // client.liveChatEventListener.
                    if (conversation != null) {
                        if (client.liveChatEventListener != null) {
                            client.liveChatEventListener.onTimeoutInQueue(conversation);
                        }
                    }
                }
            });
        } catch (JSONException e) {
            // A missing "convId" throws JSONException before the fetch starts, so the listener is
            // never called.
            e.printStackTrace();
        }
    }
}
