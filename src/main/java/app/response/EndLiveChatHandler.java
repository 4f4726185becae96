/*
 * Handles the reply to a request to end a live chat, on client.executor. The status listener
 * registered under requestId learns the outcome first. When r is 0, the handler then follows the
 * same steps as the server's end notice. The stored conversation is marked ended and saved, and
 * the live-chat listener is told who ended it.
 */
package app.response;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.LiveChatEventListener;

import core.CallbackRegistry;
import chat.data.MessageDatabase;
import protocol.Packet;

import org.json.JSONException;

public class EndLiveChatHandler extends EventHandler {

    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                packet.parse();
                try {
                    Integer r = packet.data != null ? packet.data.getInt("r") : null;
                    Integer requestId = packet.data != null ? packet.data.getInt("requestId") : null;
                    StatusListener listener = CallbackRegistry.statusListeners.get(requestId);
                    // Any r other than 0 is reported as a MilatroError that carries r and the
                    // server's message, or an empty message when the reply has none.
                    if (r == 0) {
                        if (listener != null) listener.onSuccess();
                        String convId = packet.data != null ? packet.data.getString("convId") : null;
                        String endedBy = packet.data != null ? packet.data.getString("endedby") : null;
                        MessageDatabase db = MessageDatabase.getInstance(client.context);
                        Conversation conv = db.getConversation(convId, client.getUserId());
                        // onSuccess has already fired before this check. The status listener
                        // therefore hears of success even when no local row exists or the
                        // conversation was already ended; in those cases only the live-chat
                        // callback is skipped.
                        if (conv != null && !conv.isEnded()) {
                            conv.ended = true;
                            db.updateConversation(conv);
                            User endUser = db.getUser(endedBy);
                            LiveChatEventListener liveChatListener = client.liveChatEventListener;
                            if (liveChatListener != null) {
                                liveChatListener.onConversationEnded(conv, endUser);
                            }
                        }
                    } else {
                        if (listener != null) {
                            listener.onError(new MilatroError(r, packet.data != null ? packet.data.optString("message", "") : ""));
                        }
                    }
                } catch (JSONException e) {
                    // A missing r or requestId makes getInt throw, so neither listener is called
                    // and the error is only printed.
                    e.printStackTrace();
                }
            }
        });
    }

}
