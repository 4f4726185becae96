/*
 * Processes a chat-request load reply on the client's executor. For r 0 with a non-empty
 * chatRequests array, it builds one ChatRequest per entry and sets the agent to this client's
 * user. Each request is cached by conversation id in client.chatRequestsByConvId, and the whole
 * list goes to the listener; any other outcome gives the listener an error. Entries are cached one
 * by one as they are built, so a JSONException partway through leaves earlier ones cached and the
 * listener uncalled.
 */
package app.response;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import protocol.Packet;

/**
 * Answers a chat-request load. Each request is cached in client.chatRequestsByConvId by conversation id, and the
 * CallbackListener stored under requestId gets either the list or an error.
 */
public class ChatRequestsLoadHandler extends EventHandler {

    @Override
    public void handle(MilatroClient client, Packet packet) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                packet.parse();
                try {
                    // With no body, both r and requestId default to 0. The reply then takes the -3
                    // error path and reports it to the listener registered under 0, if there is
                    // one.
                    int r = packet.data != null ? packet.data.getInt("r") : 0;
                    int requestId = packet.data != null ? packet.data.getInt("requestId") : 0;
                    // The listener is looked up here but not removed from client.callbackListeners.
                    CallbackListener listener = client.callbackListeners.get(requestId);
                    // The list is filled only on success and is discarded on the error paths.
                    ArrayList<ChatRequest> chatRequests = new ArrayList<>();
                    if (r == 0) {
                        JSONArray requests = packet.data != null ? packet.data.optJSONArray("chatRequests") : null;
                        // When r is 0 but the array is missing or empty, the listener gets error
                        // -3 instead of an empty success.
                        if (requests != null && requests.length() > 0) {
                            for (int i = 0; i < requests.length(); i++) {
                                // getJSONObject throws if an entry is not an object, which stops
                                // the loop partway.
                                JSONObject data = requests.getJSONObject(i);
                                // Every entry field uses optString, so an absent field becomes an
                                // empty string instead of throwing.
                                String conversationId = data.optString("convId");
                                String customerId = data.optString("customerId");
                                String type = data.optString("type");
                                String customerName = data.optString("customerName");
                                // channelType is read from the packet, not from each entry, so
                                // every request in one response shares it.
                                ChatRequest.ChannelType channelType = ChatRequest.ChannelType.getType(packet.optInt("channelType"));
                                ChatRequest request = new ChatRequest();
                                request.conversationId = conversationId;
                                request.customerId = customerId;

                                // agentId comes from client.getUserId(), not from the entry.
                                request.agentId = client.getUserId();
                                request.customerName = customerName;
                                request.channelType = channelType;
                                // Only "transfer" sets request.requestType. Other type values leave it
                                // unset.
                                if (type.equals("transfer")) {
                                    request.requestType = ChatRequest.RequestType.TRANSFER;
                                }
                                chatRequests.add(request);
                                // A repeated convId replaces the earlier entry in client.chatRequestsByConvId, but
                                // both entries stay in the returned list.
                                client.chatRequestsByConvId.put(conversationId, request);
                            }
                            if (listener != null) {
                                // The listener receives the list built above, including any
                                // entries that share a convId.
                                listener.onSuccess(chatRequests);
                            }
                        } else {
                            if (listener != null) {
                                // The client chooses -3 here; it does not come from the server.
                                listener.onError(new MilatroError(-3, "No chat request found."));
                            }
                        }
                    } else {
                        if (listener != null) {
                            // A failed load reports the server's r with a fixed text, and any
                            // message in the packet is not used.
                            listener.onError(new MilatroError(r, "Failed to load chat request"));
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
