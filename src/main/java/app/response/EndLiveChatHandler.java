package app.response;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.LiveChatEventListener;

import callback.CallbackRegistry;
import chat.data.MessageDatabase;
import protocol.Packet;

import org.json.JSONException;

/**
 * Handles the reply to an end-live-chat request. It reports success, then marks the local
 * conversation ended and notifies the live-chat listener.
 */
public class EndLiveChatHandler extends EventHandler {

    @Override
    public void handle(final MilatroClient _MilatroClient, final Packet packet) {
        _MilatroClient.m.execute(new Runnable() {
            @Override
            public void run() {
                packet.decode();
                try {
                    Integer r = packet.body != null ? packet.body.getInt("r") : null;
                    Integer requestId = packet.body != null ? packet.body.getInt("requestId") : null;
                    StatusListener l = CallbackRegistry.statusListeners.get(requestId);
                    if (r == 0) {
                        // The caller hears onSuccess before the local database is updated, so the
                        // conversation can still read as not ended at that moment.
                        if (l != null) l.onSuccess();
                        String convId = packet.body != null ? packet.body.getString("convId") : null;
                        String endedBy = packet.body != null ? packet.body.getString("endedby") : null;
                        MessageDatabase db = MessageDatabase.getInstance(_MilatroClient.j);
                        Conversation c = db.getConversation(convId, _MilatroClient.getUserId());
                        // Unknown or already-ended conversations are skipped, so a repeated end
                        // notice does not fire onConversationEnded again.
                        if (c != null && !c.isEnded()) {
                            c.z = true;
                            db.updateConversation(c);
                            User endUser = db.getUser(endedBy);
                            // The listener is read once into a local, so the null check and the
                            // call use the same object even if the field is reset meanwhile.
                            LiveChatEventListener liveChatEventListenerCopy = _MilatroClient.d_3;
                            if (liveChatEventListenerCopy != null) {
                                liveChatEventListenerCopy.onConversationEnded(c, endUser);
                            }
                        }
                    } else {
                        if (l != null) {
                            // Uses the server's message, or an empty string when the reply has
                            // none.
                            MilatroError error = new MilatroError(r, packet.body != null ? packet.body.optString("message", "") : "");
                            l.onError(error);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
