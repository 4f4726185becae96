/*
 * Processes a delivery or read receipt on client.executor. It reads the receipt's convId, status,
 * lastMsgSeq and sender. It then updates the state of this user's sent message at that sequence in
 * MessageDatabase and advances the sender's delivered or seen sequence in the participants table.
 * Last, it raises UPDATE for the stored message if its state moved forward.
 */
package app.response;

import com.milatro.MilatroClient;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListener;

import org.json.JSONException;

import chat.data.MessageDatabase;
import protocol.Packet;

/**
 * Applies a delivered or read receipt to this user's sent messages in a conversation. The change
 * listener is told only when the message state moves forward.
 */
public class MessageReportFromServerHandler extends EventHandler {

    @Override
    public void handle(MilatroClient client, Packet packet) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                packet.parse();
                try {
                    String conversationId = packet.data != null ? packet.data.getString("convId") : null;
                    // If packet.data is null, status and sequence are 0 and the conversation id is
                    // null. A missing key throws, and the catch drops the receipt.
                    int status = packet.data != null ? packet.data.getInt("status") : 0;
                    long sequence = packet.data != null ? packet.data.getLong("lastMsgSeq") : 0L;
                    // The state update below passes Message.MsgType.SEND, which limits it to
                    // messages this user sent.
                    MessageDatabase dbHelper = MessageDatabase.getInstance(client.context);
                    // The message is fetched before the stored state is updated, so its old state
                    // is still available for the comparison below.
                    Message message = dbHelper.getMessage(conversationId, client.getUserId(), sequence);
                    // The stored state is updated whether or not a listener exists.
                    dbHelper.updateMessageState(status, sequence, conversationId, client.getUserId(), Message.MsgType.SEND.getValue());
                    String from = packet.data != null ? packet.data.getString("from") : null;
                    // Per-participant sequence numbers change only when the sender is a known
                    // participant of the conversation.
                    boolean isParticipant = dbHelper.hasParticipant(conversationId, from);
                    // status 1 means delivered, 2 means read
                    if (isParticipant) {
                        if (status == 1) {
                            dbHelper.updateLastMsgDeliveredSeq(conversationId, from, sequence);
                        } else if (status == 2) {
                            // The read case writes SQL directly with positional arguments in
                            // placeholder order: the sequence, then the conversation id, then the
                            // sender id.
                            dbHelper.database.execSQL("UPDATE participants SET last_msg_seen_seq = ? WHERE conversation_id = ?  AND user_id =? ", new String[]{String.valueOf(sequence), conversationId, from});
                        }
                    }

                    if (message != null) {
                        // Status 1 maps to DELIVERED and 2 to READ. Any other status leaves
                        // INITIALIZE, which notifies only if its value exceeds the message's
                        // current state value.
                        Message.State state = Message.State.INITIALIZE;
                        if (status == 1) {
                            state = Message.State.DELIVERED;
                        } else if (status == 2) {
                            state = Message.State.READ;
                        }
                        // Only a forward move notifies. A late receipt whose state value is not
                        // greater than the cached one is dropped.
                        if (state.getValue() > message.getState().getValue()) {
                            ChangeEventListener listener = client.changeEventListener;
                            // With no listener, the in-memory message keeps its old state, even
                            // though the database row was already updated.
                            if (listener != null) {
                                // The in-memory message is updated just before it is sent, so the
                                // UPDATE carries the new state.
                                message.setState(state);
                                listener.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, message));
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A JSONException before the database calls leaves everything unchanged. If
                    // from is missing, the message row is still updated, because
                    // updateMessageState has already run.
                    e.printStackTrace();
                }
            }
        });
    }
}
