/*
 * Reacts to a server notice that a conversation has ended, and does its work on client.executor
 * rather than on the calling thread. It reads convId and endedby from the packet and looks up the
 * stored conversation for the current user. It marks that conversation as ended, saves it, and
 * passes it together with the ending user to the client's live-chat listener.
 */
package app.response;

import com.milatro.MilatroClient;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.LiveChatEventListener;

import chat.data.MessageDatabase;
import protocol.Packet;

import org.json.JSONException;

public class ConversationEndedHandler extends EventHandler {

    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                packet.parse();
                try {
                    String convId = packet.data != null ? packet.data.getString("convId") : null;
                    String endedBy = packet.data != null ? packet.data.getString("endedby") : null;
                    MessageDatabase db = MessageDatabase.getInstance(client.context);
                    Conversation conv = db.getConversation(convId, client.getUserId());
                    // A notice for a conversation that getConversation returns as null, or one
                    // already marked ended, changes nothing and calls no listener, so a repeated
                    // notice is a no-op.
                    if (conv != null && !conv.isEnded()) {
                        conv.ended = true;
                        db.updateConversation(conv);
                        User endUser = db.getUser(endedBy);
                        LiveChatEventListener liveChatListener = client.liveChatEventListener;
                        if (liveChatListener != null) {
                            liveChatListener.onConversationEnded(conv, endUser);
                        }
                    }
                } catch (JSONException e) {
                    // A missing convId or endedby makes getString throw, so the notice is only
                    // printed and ignored.
                    e.printStackTrace();
                }
            }
        });
    }

}
