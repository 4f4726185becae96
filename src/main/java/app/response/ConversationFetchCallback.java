package app.response;

import com.milatro.messaging.Conversation;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.UserTypingEventListener;

/**
 * Raises the typing event once the conversation has been fetched. A null conversation, or no
 * listener in client.c_3, drops the event.
 */
public class ConversationFetchCallback extends CallbackListener<Conversation> {

    public final User user;
    public final TypingNotifyRunnable runnable;

    public ConversationFetchCallback(TypingNotifyRunnable runnable, User user) {
        this.runnable = runnable;
        this.user = user;
    }

    @Override
    public void onSuccess(Conversation conv) {
        if (conv != null) {
            UserTypingEventListener listener = this.runnable.client.c_3;
            if (listener != null) {
                listener.onTyping(conv, this.user);
            }
        }
    }
}
