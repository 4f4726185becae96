/*
 * Callbacks for live-chat events: new and transferred chat requests, the two kinds of timeout (an
 * agent not answering, or a chat left in the queue), and the end of a conversation.
 */
package com.milatro.messaging.listeners;

import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.User;

public interface LiveChatEventListener {

    void onReceiveChatRequest(ChatRequest request);

    void onReceiveTransferChatRequest(ChatRequest request);

    /** The agent did not answer the request in time. */
    void onTimeoutAnswerChat(ChatRequest request);

    /** No agent took the customer's chat in time. */
    void onTimeoutInQueue(Conversation conversation);

    /** endedBy is null when that user is not stored locally. */
    void onConversationEnded(Conversation conversation, User endedBy);
}
