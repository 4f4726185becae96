/*
 * Delivers a loaded list of chat requests to the client's live-chat listener, one call per request
 * in list order; an empty list produces no calls.
 */
package app.response;

import com.milatro.MilatroClient;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.LiveChatEventListener;

import java.util.List;

public class ChatRequestCallback extends CallbackListener<List<ChatRequest>> {
    public final MilatroClient client;
    public ChatRequestCallback(ConnectResponseHandler handler, MilatroClient client) {
        this.client = client;
    }
    @Override
    public void onSuccess(List<ChatRequest> listChatRequests) {
        // The listener is read once, so a listener set while the loop runs is not used for the
        // remaining requests.
        LiveChatEventListener callback = client.liveChatEventListener;
        for (int i = 0; i < listChatRequests.size(); ++i) {
            ChatRequest chatRequest = listChatRequests.get(i);
            // Only RequestType.NORMAL goes to onReceiveChatRequest; every other type is reported
            // through onReceiveTransferChatRequest.
            if (chatRequest.getRequestType() == ChatRequest.RequestType.NORMAL) {
                if (callback != null) {
                    callback.onReceiveChatRequest(chatRequest);
                }
            } else {
                if (callback != null) {
                    callback.onReceiveTransferChatRequest(chatRequest);
                }
            }
        }
    }

}
