/*
 * Settles an edit-message request on the calling thread. The requestId links the reply to both a
 * StatusListener and the pending Message. Success stamps and saves the message and raises UPDATE,
 * while failure passes the server code and message to onError.
 */
package app.response;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListener;

import core.CallbackRegistry;
import chat.data.MessageDatabase;
import protocol.Packet;

import org.json.JSONException;

/**
 * Reply to an edit-message request; it runs directly in handle.
 */
public class EditMessageHandler extends EventHandler {
    @Override
    public void handle(MilatroClient client, Packet packet) {
        packet.parse();
        try {
            // getInt throws when r or requestId is missing, and the catch below then drops the
            // reply without telling the listener.
            int code = packet.data.getInt("r");
            int requestId = packet.data.getInt("requestId");
            // The listener, like the message further down, is read with get and left in its map.
            StatusListener listener = CallbackRegistry.statusListeners.get(requestId);
            if (code == 0) {
                if (listener != null) {
                    // The listener hears of success before the message is updated locally.
                    listener.onSuccess();
                }
                // The pending message is found in client.messagesByRequestId by the same requestId as the listener.
                Message message = client.messagesByRequestId.get(requestId);
                if (message != null) {
                    // Stamps the current time in milliseconds on the message, stores it, then
                    // raises an UPDATE event.
                    message.updatedAt = System.currentTimeMillis();
                    // The database row is written before the change listener runs, so observers
                    // that read the database see the edit.
                    MessageDatabase.getInstance(client.context).updateMessage(message);

                    ChangeEventListener changeListener = client.changeEventListener;
                    if (changeListener != null) {
                        changeListener.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, message));
                    }
                }
            } else {
                if (listener != null) {
                    // optString gives an empty string when the reply carries no message.
                    String message = packet.data.optString("message");
                    listener.onError(new MilatroError(code, message));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
