/*
 * Acknowledges a video-room call-state request on client.executor by calling onSuccess on the
 * StatusListener registered under requestId.
 */
package app.response;

import core.CallbackRegistry;
import protocol.Packet;

import com.milatro.MilatroClient;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

public class VideoRoomCallStateHandler extends EventHandler {
    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                packet.parse();
                try {
                    int requestId = packet.data != null ? packet.data.getInt("requestId") : -1;
                    StatusListener listener = CallbackRegistry.statusListeners.get(requestId);
                    // The r field is never read, so any reply with a requestId counts as success;
                    // a missing requestId throws, and the exception is only printed.
                    if (listener != null) {
                        listener.onSuccess();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
