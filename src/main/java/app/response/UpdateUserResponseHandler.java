/*
 * Completes an update-user request on the calling thread. It reads the result code r and
 * requestId, finds the StatusListener registered under that id, and calls onSuccess when r is 0 or
 * onError carrying r otherwise.
 */
package app.response;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

import core.CallbackRegistry;
import protocol.Packet;

public class UpdateUserResponseHandler extends EventHandler {

    @Override
    public void handle(MilatroClient client, Packet packet) {
        packet.parse();
        try {
            // With no data, r and requestId both default to 0, so a listener under id 0 would get
            // onSuccess.
            int r = packet.data != null ? packet.data.getInt("r") : 0;
            int requestId = packet.data != null ? packet.data.getInt("requestId") : 0;
            StatusListener listener = CallbackRegistry.statusListeners.get(requestId);
            if (listener != null) {
                if (r == 0) {
                    listener.onSuccess();
                } else {
                    listener.onError(new MilatroError(r, "Failed to update user info."));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
