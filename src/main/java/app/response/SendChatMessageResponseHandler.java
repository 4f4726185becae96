/*
 * Runs on client.executor and links the chat send reply to two pieces of state saved under
 * requestId: the StatusListener in CallbackRegistry.statusListeners and the Message in
 * client.messagesByRequestId. Both are removed before r is checked, so a second reply with the
 * same requestId finds neither.
 */
package app.response;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListener;

import chat.data.MessageDatabase;
import core.CallbackRegistry;
import protocol.Packet;

/**
 * Handles the reply to sending a chat message: {r, requestId, msgId, seq, created}. On success the
 * message waiting in client.messagesByRequestId under requestId takes its server id, sequence and time, becomes
 * SENT and is stored; then the StatusListener and the change listener hear of it.
 */
public class SendChatMessageResponseHandler extends EventHandler {

    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                packet.parse();
                // Both fields are read through Packet.optInt, so no JSONException needs catching
                // in this handler.
                int requestId = packet.optInt("requestId");
                int r = packet.optInt("r");
                StatusListener listener = CallbackRegistry.statusListeners.remove(requestId);
                Message message = client.messagesByRequestId.remove(requestId);
                // On failure the message is already out of messagesByRequestId, but its state and
                // database row stay as they were and no change event fires.
                if (r != 0) {
                    if (listener != null) {
                        listener.onError(new MilatroError(r, packet.data.optString("message", "Failed to send the message.")));
                    }
                    return;
                }
                if (message != null) {
                    message.id = packet.data.optString("msgId");
                    message.sequence = packet.data.optLong("seq");
                    message.setCreatedAt(packet.data.optLong("created"));
                    message.setState(Message.State.SENT);
                    // updateMessage matches the row whose id is message.dbId and rewrites every
                    // column from the updated message.
                    MessageDatabase.getInstance(client.context).updateMessage(message);
                }
                if (listener != null) {
                    // onSuccess comes after the database write, so the caller sees the stored SENT
                    // state. The UPDATE change event follows it.
                    listener.onSuccess();
                }
                ChangeEventListener changeListener = client.changeEventListener;
                if (message != null && changeListener != null) {
                    changeListener.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, message));
                }
            }
        });
    }
}
