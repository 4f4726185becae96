package app.response;

import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListener;
import com.milatro.messaging.listeners.UserTypingEventListener;

/**
 * Runs once a conversation has been fetched, for whichever of three owners made the request:
 * TypingNotifyRunnable raises the typing event, ConversationFetchTask the end-typing event (a null
 * conversation, or no listener in client.typingListener, drops either), and AnswerCallTask
 * completes an accepted answer: the fetched conversation goes to the caller's callback, then to
 * observers as an INSERT.
 */
public class ConversationFetchCallback extends CallbackListener<Conversation> {

    public final User user;
    public final TypingNotifyRunnable runnable;
    public final ConversationFetchTask fetchTask;
    public final CallbackListener callback;
    public final AnswerCallTask task;

    public ConversationFetchCallback(TypingNotifyRunnable runnable, User user) {
        this.runnable = runnable;
        this.user = user;
        this.fetchTask = null;
        this.callback = null;
        this.task = null;
    }

    public ConversationFetchCallback(ConversationFetchTask fetchTask, User user) {
        this.fetchTask = fetchTask;
        this.user = user;
        this.runnable = null;
        this.callback = null;
        this.task = null;
    }

    public ConversationFetchCallback(AnswerCallTask task, CallbackListener callback) {
        this.task = task;
        this.callback = callback;
        this.runnable = null;
        this.fetchTask = null;
        this.user = null;
    }

    @Override
    public void onSuccess(Conversation conversation) {
        if (task != null) {
            // callback is null when no CallbackListener was registered for the request.
            if (callback != null) {
                callback.onSuccess(conversation);
            }
            ChangeEventListener listener = task.client.changeEventListener;
            if (listener != null) {
                listener.onChangeEvent(new MilatroChange(MilatroChange.Type.INSERT, conversation));
            }
        } else if (conversation != null) {
            UserTypingEventListener listener = this.runnable != null ? this.runnable.client.typingListener : this.fetchTask.client.typingListener;
            if (listener != null) {
                if (this.runnable != null) {
                    listener.onTyping(conversation, this.user);
                } else {
                    listener.onEndTyping(conversation, this.user);
                }
            }
        }
    }
}
