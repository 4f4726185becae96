/*
 * Completes an unregister-push request on client.executor. The request object and the
 * StatusListener saved under requestId are both removed from CallbackRegistry, and the listener is
 * told the result. On success, the matching entry is dropped from the JSON array kept in
 * LocalStorage under "push_unregister".
 */
package app.response;

import core.CallbackRegistry;
import core.LocalStorage;
import protocol.Packet;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reply to PUSH_DEVICE_TOKEN_UNREGISTER. On success the stored "push_unregister" entry the request
 * was sent for (kept in CallbackRegistry.requestObjects by RequestSender.unregisterPush) is
 * removed, so the next connect does not send it again.
 */
public class UnregisterPushHandler extends EventHandler {
    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                packet.parse();
                try {
                    // With no data, status becomes -1. The listener then gets onError(-1) and the
                    // storage step below is skipped.
                    int status = packet.data != null ? packet.data.getInt("r") : -1;
                    int requestId = packet.data != null ? packet.data.getInt("requestId") : 0;
                    // The request object is removed before the result is known, so it is gone from
                    // the registry whether the reply succeeded or not.
                    Object sent = CallbackRegistry.requestObjects.remove(requestId);

                    StatusListener statusListener = CallbackRegistry.statusListeners.remove(requestId);
                    if (statusListener != null) {
                        if (status == 0) {
                            statusListener.onSuccess();
                        } else {
                            statusListener.onError(new MilatroError(status, "Fail to unregister push token."));
                        }
                    }
                    // Storage is touched only on success and only when the saved request is a
                    // JSONObject. Any other saved object leaves the stored list as it was.
                    if (status != 0 || !(sent instanceof JSONObject)) {
                        return;
                    }
                    JSONObject entry = (JSONObject) sent;
                    LocalStorage storage = LocalStorage.getInstance(client.context);
                    String stored = storage.get("push_unregister");
                    if (stored == null) {
                        return;
                    }
                    JSONArray entries = new JSONArray(stored);
                    JSONArray kept = new JSONArray();
                    // The array is rebuilt rather than edited in place. An entry is kept unless
                    // both its token and user_id match the reply's entry, so every duplicate of
                    // that pair is dropped. Example: stored [{token a, user_id 1}, {token a,
                    // user_id 2}] with entry {a, 1} leaves [{a, 2}].
                    for (int i = 0; i < entries.length(); i++) {
                        JSONObject storedEntry = entries.getJSONObject(i);
                        if (!storedEntry.optString("token").equals(entry.optString("token"))
                                || !storedEntry.optString("user_id").equals(entry.optString("user_id"))) {
                            kept.put(storedEntry);
                        }
                    }
                    // The list is written back even when kept is empty, so storage holds "[]"
                    // rather than losing the key.
                    storage.put("push_unregister", kept.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
