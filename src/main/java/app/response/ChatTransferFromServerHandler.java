/*
 * Turns a server push about a transferred chat into a ChatRequest on client.executor. It stores
 * the request in client.chatRequestsByConvId under its conversation id, then passes it to the live
 * chat listener if one is set.
 */
package app.response;

import com.milatro.MilatroClient;
import com.milatro.messaging.ChatRequest;

import protocol.Packet;

/**
 * Handles a server push offering this agent a chat another agent transferred.
 */
public class ChatTransferFromServerHandler extends EventHandler {

    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                packet.parse();
                // Text fields come from optString, so a missing key or a null packet.data gives an
                // empty string rather than null.
                String convId = packet.data != null ? packet.data.optString("convId") : "";
                ChatRequest chatRequest = new ChatRequest();
                chatRequest.conversationId = convId;
                chatRequest.customerId = packet.data != null ? packet.data.optString("customerId") : "";
                chatRequest.agentId = client.getUserId();
                chatRequest.customerName = packet.data != null ? packet.data.optString("customerName") : "";
                // channelType is read through packet.optInt, not from packet.data like the other
                // fields.
                chatRequest.channelType = ChatRequest.ChannelType.getType(packet.optInt("channelType"));
                chatRequest.requestType = ChatRequest.RequestType.TRANSFER;
                // The request is stored before the listener runs, so the listener can already find
                // it by convId.
                client.chatRequestsByConvId.put(convId, chatRequest);
                if (client.liveChatEventListener != null) {
                    client.liveChatEventListener.onReceiveTransferChatRequest(chatRequest);
                }
            }
        });
    }
}
