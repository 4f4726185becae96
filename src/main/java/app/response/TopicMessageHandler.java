/*
 * Forwards a topic message to the client's connection listener on the executor, along with the
 * sender id read from the "message" object.
 */
package app.response;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroConnectionListener;

import protocol.Packet;

import org.json.JSONException;

public class TopicMessageHandler extends EventHandler {
    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                packet.parse();
                MilatroConnectionListener listener = client.connectionListener;
                if (listener != null) {
                    try {
                        // userId falls back to an empty string; a missing "message" object throws
                        // JSONException, which is printed and drops the event.
                        listener.onTopicMessage(packet.data.getJSONObject("message").optString("userId", ""), packet.data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
