/*
 * Processes the server's reply to a message report. run parses the packet and reports success or
 * failure to the StatusListener registered under the reply's requestId. On success it also updates
 * the stored state of the matching pending message and refetches its conversation so
 * ConversationUpdateCallback can announce the change. Last, it drops the message from the client's
 * pending map.
 */
package app.response;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Message;

import chat.data.MessageDatabase;
import core.CallbackRegistry;
import protocol.Packet;

import org.json.JSONException;

public class MessageReceiptRunnable implements Runnable {

    public final Packet packet;
    public final MilatroClient client;

    public MessageReceiptRunnable(MessageReportHandler receiptHandler, Packet packet, MilatroClient client) {
        this.packet = packet;
        this.client = client;

    }

    @Override
    public void run() {
        int code, requestId;
        StatusListener listener;
        packet.parse();
        try {
            // With no packet data, code and requestId default to 0, so the lookup uses request 0;
            // a missing "r" or "requestId" key throws JSONException, which is only printed.
            code = packet.data != null?packet.data.getInt("r"):0;
            requestId = packet.data != null?packet.data.getInt("requestId"):0;
            listener = CallbackRegistry.statusListeners.get(requestId);
            if (listener != null) {
                if (code == 0) {
                    listener.onSuccess();
                    Message msg = this.client.messagesByRequestId.get(requestId);
                    if (msg != null) {
                        MessageDatabase.getInstance(this.client.context).updateMessageState(2, msg.getSequence(), msg.getConversationId(), this.client.getUserId(), msg.getMsgType().getValue());

                        this.client.getConversationFromServer(msg.getConversationId(), new ConversationUpdateCallback(this));
                        // The pending entry is removed only on success, so a failed report leaves
                        // the message in messagesByRequestId.
                        this.client.messagesByRequestId.remove(requestId);
                    }
                } else {
                	listener.onError(new MilatroError(-1, "Failed to send a message report."));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
