/*
 * Applies a server-side edit to a stored message: the JSON in "newContent" is parsed, and its
 * "content" string replaces the message text, which is saved and announced as an UPDATE change.
 */
package app.response;

import com.milatro.MilatroClient;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListener;

import chat.data.MessageDatabase;
import protocol.Packet;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateMessageHandler extends EventHandler {
    /**
     * Unlike the other handlers, this one runs on the calling thread rather than on
     * client.executor.
     */
    @Override
    public void handle(MilatroClient client, Packet packet) {
        packet.parse();
        try {
            String convId = packet.data.getString("convId");
            String msgId = packet.data.getString("msgId");
            String newContent = packet.data.getString("newContent");
            // newContent must itself be JSON holding a "content" string; otherwise JSONException
            // is printed and nothing changes.
            newContent = new JSONObject(newContent).getString("content");
            Message message = MessageDatabase.getInstance(client.context).getMessage(convId, msgId, client.getUserId(), false);
            // A message not found for this conversation and user is ignored without any event.
            if (message != null) {
                message.text = newContent;
                MessageDatabase.getInstance(client.context).updateMessage(message);

                ChangeEventListener listener = client.changeEventListener;
                if (listener != null) {
                    listener.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, message));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
