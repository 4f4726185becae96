/*
 * Runs on the client's executor and reads the result code r and the requestId from an
 * acknowledgement packet. It looks up the StatusListener registered under that requestId and
 * reports success when r is 0. Otherwise it reports an error that carries r as its code.
 */
package app.response;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import core.CallbackRegistry;

import org.json.JSONException;

import protocol.Packet;

/**
 * Phản hồi trạng thái gửi custom message: thành công hoặc thất bại => error code.
 */
public class CustomMessageAckHandler extends EventHandler {

    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                packet.parse();
                try {
                    // Missing keys throw JSONException, which is logged. Null data gives r 0 and
                    // requestId 0.
                    int r = packet.data != null ? packet.data.getInt("r") : 0;
                    int requestId = packet.data != null ? packet.data.getInt("requestId") : 0;

                    StatusListener listener = CallbackRegistry.statusListeners.get(requestId);
                    if (listener != null) {
                        if (r == 0) {
                            listener.onSuccess();
                        } else {
                            listener.onError(new MilatroError(r, "Failed to send a custom message."));
                        }

                        // The listener is removed after it is called once, so a repeated
                        // acknowledgement finds nothing. Unknown ids are ignored.
                        CallbackRegistry.statusListeners.remove(requestId);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
