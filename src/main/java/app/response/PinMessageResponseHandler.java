/*
 * Completes a pin or unpin request when the server replies, using the reply's requestId as the key
 * for both the waiting StatusListener in CallbackRegistry and the Message held in
 * client.messagesByRequestId. On success the listener is told first. The message's conversation is
 * then loaded for the current user, its pinMsgId is set or cleared, and it is saved and announced
 * as an UPDATE change. On failure only the listener hears of it. Everything runs on the calling
 * thread, and JSON errors are only logged.
 */
package app.response;

import core.CallbackRegistry;

import chat.data.MessageDatabase;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListener;

import protocol.Packet;

import org.json.JSONException;

public class PinMessageResponseHandler extends EventHandler {

    @Override
    public void handle(MilatroClient client, Packet packet) {
        // Parsing comes first because every field below is read from packet.data.
        packet.parse();
        try {
            // An "r" of 0 means success. Any other value, including -1 when the body is missing,
            // is reported as an error carrying that code and the server's message.
            final int status = packet.data != null ? packet.data.getInt("r") : -1;
            final int requestId = packet.data != null ? packet.data.getInt("requestId") : -1;
            final boolean isPin = packet.data != null ? packet.data.getBoolean("isPin") : false;
            // The status listener is looked up but never removed here, so CallbackRegistry still
            // holds the entry after this reply, whether it succeeded or failed.
            StatusListener listener = CallbackRegistry.statusListeners.get(requestId);
            if (status == 0) {
                if (listener != null) {
                    listener.onSuccess();
                }
                // The message is looked up only on success, so a failed pin never touches the
                // stored conversation or the change listener.
                Message message = client.messagesByRequestId.get(requestId);
                if (message != null) {
                    Conversation c = MessageDatabase.getInstance(client.context).getConversation(message.getConversationId(), client.getUserId());
                    if (c != null) {
                        // A pin stores the message id on the conversation, and an unpin sets it to
                        // an empty string.
                        if (isPin) {
                            c.pinMsgId = message.getId();
                        } else {
                            c.pinMsgId = "";
                        }
                        // The conversation is saved before the change event is raised.
                        MessageDatabase.getInstance(client.context).updateConversation(c);
                        ChangeEventListener changeListener = client.changeEventListener;
                        if (changeListener != null) {
                            changeListener.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, c));
                        }
                    }
                    // The entry is removed on success even when no conversation was found. On
                    // failure it is left in place.
                    client.messagesByRequestId.remove(requestId);
                }
            } else {
                if (listener != null) {
                    listener.onError(new MilatroError(status, packet.data != null ? packet.data.optString("message") : null));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
