/*
 * Runs a chat round trip between two connected clients. bob is connected and given a change
 * listener that sets a shared flag when a Message arrives. alice then creates a conversation with
 * bob and, only inside its success callback, sends a text into it. The calling thread drives the
 * main looper through waitFor until the flag is set, then disconnects bob. alice stays connected
 * for the caller to close.
 */
package example;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

/** The chat part of the example: alice starts a conversation with bob and sends him a text. */
class ChatExample {

    static void run(final MilatroClient alice) {
        MilatroClient bob = ExampleApp.connect("bob");
        // bob's listener writes this flag and waitFor polls it. The AtomicBoolean gives both
        // lambdas a final holder they can share.
        final AtomicBoolean received = new AtomicBoolean();
        bob.changeEventListener = change -> {
            if (change.getObject() instanceof Message) {
                Message message = (Message) change.getObject();
                System.out.println("[bob] message from " + message.getSenderId() + ": " + message.getText());
                received.set(true);
            }
        };
        alice.createConversation(Collections.singletonList("bob"), "", false, true, new CallbackListener<Conversation>() {
            @Override
            public void onSuccess(Conversation conversation) {
                System.out.println("[alice] conversation " + conversation.id + " with bob");
                // The message is sent only once the conversation exists, because its id comes from
                // this callback.
                alice.sendMessage(new Message(conversation.id, Message.Type.TEXT, "Hello Bob!"), new StatusListener() {
                    @Override
                    public void onSuccess() {
                        System.out.println("[alice] message sent");
                    }

                    @Override
                    public void onError(MilatroError error) {
                        System.out.println("[alice] message not sent: " + error.getMessage());
                    }
                });
            }

            @Override
            public void onError(MilatroError error) {
                System.out.println("[alice] conversation not created: " + error.getMessage());
            }
        });
        ExampleApp.waitFor("bob to receive the message", received::get);
        bob.disconnect();
    }
}
