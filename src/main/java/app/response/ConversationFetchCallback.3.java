package app.response;

import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListener;

/**
 * Completes an accepted answer: the fetched conversation goes to the caller's callback, then to
 * observers as an INSERT.
 */
public class ConversationFetchCallback extends CallbackListener<Conversation> {
    public final CallbackListener callback;
    public final AnswerCallTask task;

    public ConversationFetchCallback(AnswerCallTask task, CallbackListener callback) {
        this.task = task;
        this.callback = callback;
    }

    @Override
    public void onSuccess(Conversation conversation) {
        // callback is null when no CallbackListener was registered for the request.
        if (callback != null) {
            callback.onSuccess(conversation);
        }
        ChangeEventListener listener = task.client.b;
        if (listener != null) {
            listener.onChangeEvent(new MilatroChange(MilatroChange.Type.INSERT, conversation));
        }
    }
}
