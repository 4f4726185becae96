package app.response;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

import core.CallbackRegistry;
import protocol.Packet;

/**
 * Same status handling as StatusResponseHandler, but it runs directly in handle without client.executor.
 * The message is read with getString, so an error reply without "message" ends in JSONException
 * and onError is not called.
 */
public class StatusResponseSyncHandler extends EventHandler {

    public StatusResponseSyncHandler() {
    }

    @Override
    public void handle(MilatroClient client, Packet packet) {
        packet.parse();
        try {
            int r = packet.data != null ? packet.data.getInt("r") : 0;
            int requestId = packet.data != null ? packet.data.getInt("requestId") : 0;
            StatusListener statusListener = CallbackRegistry.statusListeners.get(requestId);
            if (r == 0) {
                if (statusListener != null) {
                    statusListener.onSuccess();
                }
            } else {
                if (statusListener != null) {
                    String message = packet.data != null ? packet.data.optString("message") : null;
                    statusListener.onError(new MilatroError(r, message));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
