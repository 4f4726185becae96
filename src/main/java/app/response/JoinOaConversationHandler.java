/*
 * Completes a customer's join of an official account chat on client.executor. The reply's
 * requestId picks a CallbackListener, which is removed from client.callbackListeners. On an r of
 * 0, the conversation named by convId is fetched from the server. That fetch's result decides
 * whether the caller gets the conversation or an error.
 */
package app.response;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListener;

import protocol.Packet;

import org.json.JSONException;

/**
 * Handles the reply to a customer's request to chat with an official account. On success the new
 * conversation is fetched, then goes to the caller's callback and to observers as an INSERT.
 */
public class JoinOaConversationHandler extends EventHandler {

    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                packet.parse();
                try {
                    // If packet.data is null, r becomes -1 and requestId 0, so the callback stored
                    // under 0, if any, gets MilatroError(-1, "Error").
                    int r = packet.data != null ? packet.data.getInt("r") : -1;
                    int requestId = packet.data != null ? packet.data.getInt("requestId") : 0;
                    // Removing the callback here means this reply answers it at most once.
                    final CallbackListener callback = client.callbackListeners.remove(requestId);
                    if (r == 0) {
                        client.getConversationFromServer(packet.data.getString("convId"), new CallbackListener<Conversation>() {
                            @Override
                            public void onSuccess(Conversation conversation) {
                                // The caller receives the conversation before observers see the
                                // INSERT.
                                if (callback != null) {
                                    callback.onSuccess(conversation);
                                }
                                ChangeEventListener listener = client.changeEventListener;
                                if (listener != null) {
                                    listener.onChangeEvent(new MilatroChange(MilatroChange.Type.INSERT, conversation));
                                }
                            }

                            // A failed fetch reaches only the caller, and observers get no change.
                            @Override
                            public void onError(MilatroError error) {
                                if (callback != null) {
                                    callback.onError(error);
                                }
                            }
                        });
                    } else if (callback != null) {
                        // optString falls back to Error only when the key is absent.
                        String message = packet.data != null ? packet.data.optString("message", "Error") : "Error";
                        callback.onError(new MilatroError(r, message));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
