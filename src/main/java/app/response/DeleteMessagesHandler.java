/*
 * Handles the server's reply to a delete-messages request on the client's executor. After a zero
 * code it deletes the listed message ids from MessageDatabase. If the newest remaining server
 * timestamp equals the time deleteMessages returned, it rewrites the conversation's last-message
 * type and text from the new last message and emits an UPDATE change event. The StatusListener
 * registered under requestId gets onSuccess at the end, or onError with the server's "message"
 * text on a nonzero code.
 */
package app.response;

import android.database.Cursor;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListener;

import core.CallbackRegistry;
import chat.data.MessageDatabase;
import protocol.Packet;

import org.json.JSONArray;
import org.json.JSONException;

public class DeleteMessagesHandler extends EventHandler {
    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                packet.parse();
                StatusListener listener;
                MessageDatabase messageDb;
                String convId;
                // A nonzero code or a missing "r", "requestId" or "convId" ends here.
                try {
                    int code = packet.data.getInt("r");
                    int requestId = packet.data.getInt("requestId");
                    listener = CallbackRegistry.statusListeners.get(requestId);
                    if (code != 0) {
                        String message = packet.data.optString("message");
                        if (listener != null) {
                            listener.onError(new MilatroError(code, message));
                        }
                        return;
                    }
                    messageDb = MessageDatabase.getInstance(client.context);
                    convId = packet.data.getString("convId");
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
                // A missing "messageIds" key is only printed, leaving ids null.
                Object ids;
                try {
                    ids = packet.data.get("messageIds");
                } catch (JSONException e) {
                    e.printStackTrace();
                    ids = null;
                }
                try {
                    // The ids are expected as a JSON array of strings and are copied into
                    // messageIds in order.
                    JSONArray array = (JSONArray) ids;
                    String[] messageIds = new String[array.length()];
                    for (int i = 0; i < array.length(); i++) {
                        messageIds[i] = array.getString(i);
                    }
                    long deletedTime = messageDb.deleteMessages(convId, client.getUserId(), messageIds);
                    //Check last server created at of conversation
                    //If deleted time equals server created at, update the conversation's last message content and type
                    long latestServerCreatedAt = 0;
                    String userId = client.getUserId();
                    // Reads the largest server_created_at still stored for this conversation and
                    // user; with no rows the value stays 0.
                    Cursor cursor = messageDb.database.rawQuery("SELECT server_created_at FROM messages WHERE conversation_id = ? AND user_id = ? ORDER BY server_created_at DESC LIMIT 1",
                            new String[]{convId, userId});
                    if (cursor != null && cursor.moveToFirst()) {
                        latestServerCreatedAt = cursor.getLong(0);
                    }
                    cursor.close();
                    messageDb.clearDeletedMessages(convId, client.getUserId(), messageIds);
                    // Example: if deleteMessages returns 500 and the newest stored row also has
                    // 500, the conversation summary is refreshed; for any other value it is left
                    // unchanged.
                    if (deletedTime == latestServerCreatedAt) {
                        Message lastMessage = messageDb.getLastMessage(convId, client.getUserId());
                        Conversation conversation = messageDb.getConversation(convId, client.getUserId());
                        if (conversation != null) {
                            if (lastMessage != null) {
                                conversation.lastMsgType = lastMessage.getType();
                                conversation.lastMsgContent = lastMessage.getText();
                                messageDb.updateConversation(conversation);
                            } else {
                                // With no messages left, the summary becomes an empty
                                // NOTIFICATION.
                                conversation.lastMsgType = Message.Type.NOTIFICATION;
                                conversation.lastMsgContent = "";
                                messageDb.updateConversation(conversation);
                            }

                            ChangeEventListener changeListener = client.changeEventListener;
                            if (changeListener != null) {
                                changeListener.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, conversation));
                            }
                        }
                    }
                    // onSuccess is called whether or not the summary was refreshed.
                    if (listener != null) {
                        listener.onSuccess();
                    }
                } catch (JSONException e) {
                    // An element that getString cannot read as a string ends processing here, and
                    // the listener is not called.
                    e.printStackTrace();
                }
            }
        });
    }
}
