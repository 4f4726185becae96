/*
 * Handles the server's reply to unsubscribing a video track, on the client's executor. It finds
 * the status listener registered under the reply's request id and calls onSuccess for result code
 * 0 or onError with that code otherwise.
 */
package app.response;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import core.CallbackRegistry;
import protocol.Packet;

import org.json.JSONException;

public class VideoUnsubscribeResponseHandler extends EventHandler {
    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                packet.parse();
                try {
                    // Without data both values fall back to -1, so the error branch runs for
                    // whatever listener is stored under -1; a present but unreadable key throws
                    // into the catch instead.
                    Integer r = packet.data != null ? packet.data.getInt("r") : -1;
                    Integer requestId = packet.data != null ? packet.data.getInt("requestId") : -1;
                    StatusListener listener = CallbackRegistry.statusListeners.get(requestId);
                    if (r == 0) {
                        if (listener != null) {
                            listener.onSuccess();
                        }
                    } else {
                        if (listener != null) {
                            // The server's "message" text is used when present, otherwise a fixed
                            // default, paired with the result code r.
                            MilatroError error = new MilatroError(r, packet.data != null ? packet.data.optString("message", "Failed to unsubscribe the video track") : "Failed to unsubscribe the video track");
                            listener.onError(error);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
