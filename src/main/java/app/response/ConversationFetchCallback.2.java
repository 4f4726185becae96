package app.response;

import com.milatro.messaging.Conversation;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.UserTypingEventListener;

/**
 * When the conversation is fetched, reports that the packet's user stopped typing in it. Nothing
 * happens if the conversation is null or no typing listener is set.
 */
public class ConversationFetchCallback extends CallbackListener<Conversation> {

   public final User user;
   public final ConversationFetchTask fetchTask;

   public ConversationFetchCallback(ConversationFetchTask fetchTask, User user) {
      this.fetchTask = fetchTask;
      this.user = user;
   }

   @Override
   public void onSuccess(Conversation conversation) {
      if (conversation != null) {
         UserTypingEventListener listener = this.fetchTask.client.typingListener;
         if (listener != null) {
            listener.onEndTyping(conversation, this.user);
         }

      }
   }
}
