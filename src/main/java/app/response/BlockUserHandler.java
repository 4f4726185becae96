package app.response;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import core.CallbackRegistry;
import protocol.Packet;

import org.json.JSONException;

/**
 * Reports a block-user reply to the status listener registered under requestId. Unlike the other
 * handlers, this runs on the calling thread rather than on client.executor.
 */
public class BlockUserHandler extends EventHandler {

    @Override
    public void handle(MilatroClient client, Packet packet) {

        packet.parse();

        try {
            Integer r = packet.data != null ? packet.data.getInt("r") : null;
            Integer requestId = packet.data != null ? packet.data.getInt("requestId") : null;
            StatusListener listener = CallbackRegistry.statusListeners.get(requestId);
            if (r == 0) {
                if (listener != null) listener.onSuccess();
            } else {
                if (listener != null) {
                    // Any non-zero r is passed through as the error code, with a fixed message.
                    listener.onError(new MilatroError(r, "Fail to block"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
