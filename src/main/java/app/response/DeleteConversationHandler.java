/*
 * Handles the server's reply to a delete-conversation request on the client's executor. On code 0
 * it removes the conversation, the current user's messages in it and all of its participant rows
 * from MessageDatabase, then calls the StatusListener registered under requestId; any other code
 * goes to onError.
 */
package app.response;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import core.CallbackRegistry;
import chat.data.MessageDatabase;
import protocol.Packet;

import org.json.JSONException;

public class DeleteConversationHandler extends EventHandler {
    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                packet.parse();
                try {
                    // A missing "r", "requestId" or "convId" throws JSONException, which is only
                    // printed and leaves the listener uncalled.
                    int code = packet.data.getInt("r");
                    int requestId = packet.data.getInt("requestId");
                    StatusListener listener = CallbackRegistry.statusListeners.get(requestId);
                    if (code == 0) {
                        String convId = packet.data.getString("convId");
                        MessageDatabase messageDb = MessageDatabase.getInstance(client.context);
                        messageDb.removeConversation(convId, client.getUserId());
                        String userId = client.getUserId();
                        messageDb.database.execSQL("DELETE FROM messages WHERE conversation_id = ? AND user_id = ?", new String[]{convId, userId});
                        // Participant rows are removed for every member of the conversation, not
                        // just the current user.
                        messageDb.database.execSQL("DELETE FROM participants WHERE conversation_id = ?", new String[]{convId});
                        if (listener != null) {
                            listener.onSuccess();
                        }
                    } else {
                        if (listener != null) {
                            listener.onError(new MilatroError(code, "Failed to delete the conversation"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
