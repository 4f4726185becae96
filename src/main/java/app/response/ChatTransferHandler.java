/*
 * Settles a chat transfer request on client.executor. The reply's requestId selects a
 * StatusListener in CallbackRegistry.statusListeners. An r of 0 means success and leads to the
 * local clean-up. Any other code goes to onError with the server's code. A JSONException from a
 * missing key is printed and ends the run, and no listener is told.
 */
package app.response;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListener;

import core.CallbackRegistry;
import chat.data.MessageDatabase;
import protocol.Packet;

import org.json.JSONException;

/**
 * Handles the reply to a chat transfer request. It reports success, then removes the local copy of
 * the conversation, which the agent has left, and emits a DELETE change for it.
 */
public class ChatTransferHandler extends EventHandler {

    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                packet.parse();
                try {
                    // getInt throws when r or requestId is missing, and the catch below handles
                    // it.
                    Integer r = packet.data != null ? packet.data.getInt("r") : null;
                    Integer requestId = packet.data != null ? packet.data.getInt("requestId") : null;
                    // The listener is looked up with get, not removed, so this handler leaves its
                    // entry in the registry.
                    StatusListener listener = CallbackRegistry.statusListeners.get(requestId);
                    if (r == 0) {
                        // The listener hears of success before the local row is removed.
                        if (listener != null) listener.onSuccess();
                        // getString throws when convId is missing. By then onSuccess has already
                        // run, so only the local removal is skipped.
                        String convId = packet.data != null ? packet.data.getString("convId") : null;
                        MessageDatabase db = MessageDatabase.getInstance(client.context);
                        // The conversation is read before deletion so the DELETE change can carry
                        // it. If there is no local copy, nothing is deleted or emitted.
                        Conversation conv = db.getConversation(convId, client.getUserId());
                        if (conv != null) {
                            // Both the read and the delete are scoped to the current user id, so
                            // another user's copy of the same conversation is untouched.
                            db.deleteConversation(convId, client.getUserId());
                            // The listener is read once into a local, so the null check and the
                            // call use the same object.
                            ChangeEventListener changeListener = client.changeEventListener;
                            if (changeListener != null) {
                                changeListener.onChangeEvent(new MilatroChange(MilatroChange.Type.DELETE, conv));
                            }
                        }
                    } else {
                        if (listener != null) {
                            // Uses the server's message, or "Error" when the reply has none.
                            listener.onError(new MilatroError(r, packet.data != null ? packet.data.optString("message", "Error") : "Error"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
