/*
 * Runs on the client's executor, reads the sender and the message from an incoming custom message
 * and hands both to the client's connection listener. Nothing happens when no listener is set.
 */
package app.response;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroConnectionListener;

import org.json.JSONException;
import org.json.JSONObject;

import protocol.Packet;

/**
 * Tin nhắn ứng dụng ở dạng key-value
 */
public class CustomMessageHandler extends EventHandler {
    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                packet.parse();

                try {
                    // A missing fromUser throws JSONException, which is caught below, so the
                    // listener is not called.
                    String userId = packet.data != null ? packet.data.getString("fromUser") : null;
                    Object message;
                    try {
                        message = packet.data.get("message");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        message = null;
                    }

                    MilatroConnectionListener clientListener = client.connectionListener;
                    if (clientListener != null) {
                        // A null message passes through the cast as null.
                        clientListener.onCustomMessage(userId, (JSONObject) message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
