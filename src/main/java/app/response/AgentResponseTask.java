/*
 * Parses the reply to an agent's answer and completes whichever listeners are registered under its
 * requestId. A successful accept is finished by fetching the conversation, and a successful
 * decline calls the StatusListener. A nonzero r is reported to both listeners. A JSONException
 * from a missing field is printed, and no listener is told.
 */
package app.response;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.listeners.CallbackListener;

import core.CallbackRegistry;
import protocol.Packet;

import org.json.JSONException;

/**
 * Handles the reply to an answer request. Both a CallbackListener from client.callbackListeners and a
 * StatusListener may wait on the same requestId.
 */
public class AgentResponseTask implements Runnable {

    public final Packet packet;
    public final MilatroClient client;

    public AgentResponseTask(AgentResponseHandler handler, Packet packet, MilatroClient client) {
        this.packet = packet;
        this.client = client;
    }

    @Override
    public void run() {
        packet.parse();
        try {
            // requestId, r and answer are all required. If one is missing, every listener is
            // skipped.
            int requestId = packet.data.getInt("requestId");
            int code = packet.data.getInt("r");
            boolean answer = packet.data.getBoolean("answer");
            // Both lookups only read their registries; neither entry is removed here, and either
            // may be null.
            CallbackListener callback = client.callbackListeners.get(requestId);
            StatusListener listener = CallbackRegistry.statusListeners.get(requestId);
            if (code == 0) {
                // convId is required only on success, and a missing one throws before any listener
                // runs.
                String convId = packet.data.getString("convId");
                // An accepted answer fetches the conversation from the server and completes
                // through ConversationFetchCallback. A declined one only signals the
                // StatusListener.
                if (answer) {
                    client.getConversationFromServer(convId, new ConversationFetchCallback(this, callback));
                } else {
                    if (listener != null) {
                        listener.onSuccess();
                    }
                }
            } else {
                // On failure each registered listener gets the same code, with "message" or an
                // empty text.
                if (callback != null) {
                    String message = "";
                    if (packet.data != null) {
                        message = packet.data.optString("message", message);
                    }
                    callback.onError(new MilatroError(code, message));
                }
                if (listener != null) {
                    String message = "";
                    if (packet.data != null) {
                        message = packet.data.optString("message", message);
                    }
                    listener.onError(new MilatroError(code, message));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
