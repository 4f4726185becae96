/*
 * Completes a set-role request on the thread that calls handle. r and requestId are read, and the
 * StatusListener is removed from CallbackRegistry.statusListeners. On success, the conversation
 * named by convId is fetched again from the server so its new state can be announced as an UPDATE
 * change. That fetch callback is the only part that may arrive later.
 */
package app.response;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListener;

import core.CallbackRegistry;
import protocol.Packet;

import org.json.JSONException;

/**
 * Reply to a set-role request. It runs directly in handle, not inside client.executor.execute.
 */
public class SetRoleHandler extends EventHandler {
    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        packet.parse();
        try {
            // A missing r or requestId throws before the remove, so the outer catch ends the
            // handling with the listener still registered.
            int code = packet.data.getInt("r");
            int requestId = packet.data.getInt("requestId");
            StatusListener listener = CallbackRegistry.statusListeners.remove(requestId);
            if (code == 0) {
                // The caller hears of success before the conversation is fetched, so it cannot
                // rely on the UPDATE event having fired yet.
                if (listener != null) {
                    listener.onSuccess();
                }
                // convId is read only after onSuccess has run. A reply without convId therefore
                // still reports success and then stops in the catch.
                String convId = packet.data.getString("convId");
                // Only a successful fetch produces the UPDATE event.
                client.getConversationFromServer(convId, new CallbackListener<Conversation>() {
                    @Override
                    public void onSuccess(Conversation conversation) {
                        // changeEventListener is read when the fetch returns, not when the reply
                        // arrived, so a listener set in between still gets the event.
                        ChangeEventListener changeListener = client.changeEventListener;
                        if (changeListener != null) {
                            changeListener.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, conversation));
                        }
                    }
                });
            } else {
                if (listener != null) {
                    // The default text "Error" stands when the reply has no "message".
                    String message = "Error";
                    if (packet.data != null) {
                        message = packet.data.optString("message", message);
                    }
                    // The MilatroError carries the server's r unchanged as its code.
                    listener.onError(new MilatroError(code, message));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
