/*
 * Turns a successful conversation fetch into an UPDATE change event for the client's change
 * listener. The client is reached through the owning MessageReceiptRunnable.
 */
package app.response;

import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListener;

public class ConversationUpdateCallback extends CallbackListener {
    public final MessageReceiptRunnable runnable;

    public ConversationUpdateCallback(MessageReceiptRunnable messageReceiptRunnable) {
        this.runnable = messageReceiptRunnable;
    }

    @Override
    public void onSuccess(Object conversation) {
        // The cast throws ClassCastException if the fetch delivers anything other than a
        // Conversation.
        Conversation conv = (Conversation) conversation;
        ChangeEventListener eventListener = this.runnable.client.changeEventListener;
        // Nothing is announced when client.changeEventListener is null.
        if (eventListener != null) {
            eventListener.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, conv));
        }
    }
}
