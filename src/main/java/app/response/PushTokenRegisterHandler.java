/*
 * Handles the server's answer to a push-token registration on client.executor: it maps r to a
 * state string, informs the StatusListener for requestId, and then records that state next to the
 * stored token in LocalStorage.
 */
package app.response;

import core.CallbackRegistry;
import core.LocalStorage;
import protocol.Packet;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;
import org.json.JSONObject;

public class PushTokenRegisterHandler extends EventHandler {
    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                packet.parse();
                try {
                    int status = packet.data != null ? packet.data.getInt("r") : -1;
                    int requestId = packet.data != null ? packet.data.getInt("requestId") : -1;

                    String message;
                    String state;
                    boolean isSuccess = false;
                    // The key is per application package; for example, package com.example.app
                    // gives "push_register_com.example.app".
                    String key = "push_register_" + client.context.getPackageName();
                    // status 0 and 2 both mean the token is registered
                    if (status == 0 || status == 2) {
                        state = "registered";
                        isSuccess = true;
                        message = "Push token is registered successfully.";
                    } else {
                        state = "fail";
                        // This text is used for every other status, including -1 when data is
                        // absent, whatever the server's reason.
                        message = "Fail to register push token. Package name is not configured.";
                    }

                    // The listener is notified before storage is touched, so a JSONException from
                    // the stored value cannot stop the callback.
                    StatusListener statusListener = CallbackRegistry.statusListeners.get(requestId);
                    if (statusListener != null) {
                        if (isSuccess) {
                            statusListener.onSuccess();
                        } else {
                            statusListener.onError(new MilatroError(status, message));
                        }
                    }
                    // Only a value that was stored earlier is updated. It must be JSON with a
                    // token field, and that token is written back with the new state; when nothing
                    // is stored, no entry is created.
                    String stored = LocalStorage.getInstance(client.context).get(key);
                    if (stored != null) {
                        JSONObject json = new JSONObject(stored);
                        String token = json.getString("token");
                        LocalStorage.getInstance(client.context).put(key, token, state);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
