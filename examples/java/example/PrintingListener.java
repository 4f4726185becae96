/*
 * Implements every connection-listener callback by printing one line tagged with the name given to
 * the constructor. Each event a client hears therefore appears in the console prefixed by whose
 * client heard it. No callback changes state or answers the client.
 */
package example;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;

import org.json.JSONObject;

/** Prints what the client's connection listener hears. */
public class PrintingListener implements MilatroConnectionListener {

    private final String name;

    public PrintingListener(String name) {
        this.name = name;
    }

    /**
     * Every callback goes through here, so a connect heard by "alice" prints as "[alice] connected
     * as " followed by the client's user id.
     */
    private void print(String event) {
        System.out.println("[" + name + "] " + event);
    }

    @Override
    public void onConnectionConnected(MilatroClient client, boolean reconnect) {
        // reconnect only adds the " (reconnect)" suffix; the line is otherwise the same.
        print("connected as " + client.getUserId() + (reconnect ? " (reconnect)" : ""));
    }

    @Override
    public void onConnectionError(MilatroClient client, MilatroError error) {
        print("connection error " + error.getCode() + ": " + error.getMessage());
    }

    @Override
    public void onRequestNewToken(MilatroClient client) {
        print("asked for a new access token");
    }

    @Override
    public void onIncomingCall(MilatroCall call) {
        print("incoming call");
    }

    @Override
    public void onIncomingCall2(MilatroCall2 call) {
        print("incoming room call");
    }

    @Override
    public void onCustomMessage(String fromUserId, JSONObject message) {
        print("custom message from " + fromUserId + ": " + message);
    }

    @Override
    public void onTopicMessage(String userId, JSONObject message) {
        print("topic message from " + userId + ": " + message);
    }
}
