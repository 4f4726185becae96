/*
 * Applies a pin or unpin pushed by the server to a conversation stored locally. It reads the
 * message id, the conversation id and the pin flag, sets or clears the conversation's pinMsgId,
 * saves it, and raises an UPDATE change. It runs on the calling thread, and no request callback is
 * involved.
 */
package app.response;

import com.milatro.MilatroClient;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;

import chat.data.MessageDatabase;

import org.json.JSONException;

import protocol.Packet;

public class PinnedMessageHandler extends EventHandler {

    @Override
    public void handle(MilatroClient client, Packet packet) {
        packet.parse();
        try {
            // Each getter throws JSONException on a missing key, so a partial packet changes
            // nothing.
            String messageId = packet.data != null ? packet.data.getString("msgId") : null;
            String convId = packet.data != null ? packet.data.getString("convId") : null;
            boolean isPin = packet.data != null ? packet.data.getBoolean("isPin") : false;
            // The conversation is looked up by convId together with client.getUserId().
            Conversation conversation = MessageDatabase.getInstance(client.context).getConversation(convId, client.getUserId());
            // Pin events for conversations not stored locally are dropped.
            if (conversation != null) {
                // Pinned message id; empty when unpinned
                if (isPin) {
                    // For example, msgId "m7" with isPin true stores "m7". With isPin false the
                    // msgId is still required but is ignored.
                    conversation.pinMsgId = messageId;
                } else {
                    conversation.pinMsgId = "";
                }

                // The row is saved before the change event is sent.
                MessageDatabase.getInstance(client.context).updateConversation(conversation);

                if (client.changeEventListener != null) {
                    MilatroChange change = new MilatroChange(MilatroChange.Type.UPDATE, conversation);
                    client.changeEventListener.onChangeEvent(change);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
