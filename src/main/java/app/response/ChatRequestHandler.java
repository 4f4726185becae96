/*
 * Turns an incoming chat request packet into a ChatRequest and assigns the current user as its
 * agent. It stores the request in client.chatRequestsByConvId under its conversation id, then
 * notifies the live-chat listener, all on client.executor.
 */
package app.response;

import com.milatro.MilatroClient;
import com.milatro.messaging.ChatRequest;

import protocol.Packet;

public class ChatRequestHandler extends EventHandler {

    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                packet.parse();
                // Missing fields become empty strings, so a request without "convId" is stored
                // under the "" key.
                String convId = packet.data != null ? packet.data.optString("convId") : "";
                String customerId = packet.data != null ? packet.data.optString("customerId") : "";
                String customerName = packet.data != null ? packet.data.optString("customerName") : "";
                ChatRequest.ChannelType channelType = ChatRequest.ChannelType.getType(packet.optInt("channelType"));
                ChatRequest chatRequest = new ChatRequest();
                chatRequest.conversationId = convId;
                chatRequest.customerId = customerId;
                chatRequest.agentId = client.getUserId();
                chatRequest.customerName = customerName;
                chatRequest.channelType = channelType;
                // put replaces any earlier request for the same conversation, so only the latest
                // is kept.
                client.chatRequestsByConvId.put(convId, chatRequest);
                if (client.liveChatEventListener != null) {
                    client.liveChatEventListener.onReceiveChatRequest(chatRequest);
                }
            }
        });
    }
}
