/*
 * Marks a held chat request as timed out when the server reports the end of its answer window,
 * then tells the live-chat listener. The request is found in client.chatRequestsByConvId, flagged
 * in place and put back under the same key.
 */
package app.response;

import com.milatro.MilatroClient;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.listeners.LiveChatEventListener;

import protocol.Packet;

import org.json.JSONException;

public class AnswerChatTimeoutHandler extends EventHandler {
    @Override
    public void handle(MilatroClient client, Packet packet) {
        packet.parse();
        try {
            String convId = packet.data != null ? packet.data.getString("convId") : null;
            // Only a request already held under convId is flagged and reported, and unknown
            // conversations are ignored. This runs on the caller's thread, unlike the call
            // handlers.
            ChatRequest chatRequest = client.chatRequestsByConvId.get(convId);
            if (chatRequest != null) {
                chatRequest.timedOut = true;
                // This stores the same object again under convId; the previous line has already
                // set the flag on it.
                client.chatRequestsByConvId.put(convId, chatRequest);
                LiveChatEventListener eventListener = client.liveChatEventListener;
                if (eventListener != null) {
                    eventListener.onTimeoutAnswerChat(chatRequest);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
