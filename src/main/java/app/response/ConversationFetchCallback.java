package app.response;

import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListener;
import com.milatro.messaging.listeners.UserTypingEventListener;

/**
 * Runs once a conversation has been fetched, for whichever of three owners made the request:
 * TypingNotifyRunnable raises the typing event, EndTypingNotifyRunnable the end-typing event (a null
 * conversation, or no listener in client.typingListener, drops either), and AgentResponseTask
 * completes an accepted answer: the fetched conversation goes to the caller's callback, then to
 * observers as an INSERT.
 */
public class ConversationFetchCallback extends CallbackListener<Conversation> {

    public final User user;
    public final TypingNotifyRunnable typingRunnable;
    public final EndTypingNotifyRunnable endTypingRunnable;
    public final CallbackListener callback;
    public final AgentResponseTask answerTask;

    public ConversationFetchCallback(TypingNotifyRunnable typingRunnable, User user) {
        this.typingRunnable = typingRunnable;
        this.user = user;
        this.endTypingRunnable = null;
        this.callback = null;
        this.answerTask = null;
    }

    public ConversationFetchCallback(EndTypingNotifyRunnable endTypingRunnable, User user) {
        this.endTypingRunnable = endTypingRunnable;
        this.user = user;
        this.typingRunnable = null;
        this.callback = null;
        this.answerTask = null;
    }

    public ConversationFetchCallback(AgentResponseTask answerTask, CallbackListener callback) {
        this.answerTask = answerTask;
        this.callback = callback;
        this.typingRunnable = null;
        this.endTypingRunnable = null;
        this.user = null;
    }

    @Override
    public void onSuccess(Conversation conversation) {
        if (answerTask != null) {
            // callback is null when no CallbackListener was registered for the request.
            if (callback != null) {
                callback.onSuccess(conversation);
            }
            ChangeEventListener listener = answerTask.client.changeEventListener;
            if (listener != null) {
                listener.onChangeEvent(new MilatroChange(MilatroChange.Type.INSERT, conversation));
            }
        } else if (conversation != null) {
            UserTypingEventListener listener = this.typingRunnable != null ? this.typingRunnable.client.typingListener : this.endTypingRunnable.client.typingListener;
            if (listener != null) {
                if (this.typingRunnable != null) {
                    listener.onTyping(conversation, this.user);
                } else {
                    listener.onEndTyping(conversation, this.user);
                }
            }
        }
    }
}
