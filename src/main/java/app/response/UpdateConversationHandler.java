/*
 * Completes a conversation update request on client.executor. Two entries keyed by requestId in
 * CallbackRegistry are consumed: the StatusListener and the object saved with the request. On
 * success, that object is the Conversation written to the database and carried in the UPDATE
 * change event.
 */
package app.response;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListener;

import chat.data.MessageDatabase;
import core.CallbackRegistry;
import protocol.Packet;

import org.json.JSONException;

/**
 * Handles the reply to a conversation update request.
 */
public class UpdateConversationHandler extends EventHandler {

    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                packet.parse();
                try {
                    // With no data, the reply counts as success for requestId 0. A missing key
                    // throws before any remove, and the catch leaves both registry entries in
                    // place.
                    int code = packet.data != null ? packet.data.getInt("r") : 0;
                    int requestId = packet.data != null ? packet.data.getInt("requestId") : 0;
                    StatusListener listener = CallbackRegistry.statusListeners.remove(requestId);
                    // On success the listener is told first. The conversation stored under
                    // requestId is then written to the database and announced as an UPDATE change.
                    if (code == 0) {
                        if (listener != null) {
                            listener.onSuccess();
                        }
                        // The object saved under requestId is expected to be a Conversation. It is
                        // removed whether or not the database write below succeeds.
                        Conversation conv = (Conversation) CallbackRegistry.requestObjects.remove(requestId);
                        // updateConversation matches on the conversation's id and ownerUserId, so
                        // only that owner's row changes.
                        MessageDatabase.getInstance(client.context).updateConversation(conv);
                        ChangeEventListener eventListener = client.changeEventListener;
                        if (eventListener != null) {
                            eventListener.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, conv));
                        }
                    } else {
                        // On failure the server code goes to the listener, and nothing is written
                        // or announced.
                        CallbackRegistry.requestObjects.remove(requestId);
                        if (listener != null) {
                            // The error text is fixed; only the server's code is passed on.
                            listener.onError(new MilatroError(code, "Failed to update the conversation."));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
