/*
 * Reads callId and the "info" object from a call-info event on client.executor and passes both to
 * the onCallInfo listener of the call that callId names.
 */
package app.response;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;

import org.json.JSONException;
import org.json.JSONObject;

import protocol.Packet;

/**
 * Delivers call info to whichever call owns callId. client.calls (MilatroCall) is checked before
 * client.call2Map (MilatroCall2).
 */
public class CallInfoHandler extends EventHandler {

    public CallInfoHandler() {
    }

    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                packet.parse();
                try {
                    // A missing callId throws JSONException, which the outer catch logs, so no
                    // listener is called.
                    String callId = packet.data != null ? packet.data.getString("callId") : null;
                    Object infoObject = null;
                    try {
                        // A missing "info" is logged but does not stop the task, so listeners then
                        // receive a null info object.
                        infoObject = packet.data.get("info");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    JSONObject info = (JSONObject) infoObject;
                    MilatroCall call = client.calls.get(callId);
                    if (call != null) {
                        if (call.listener != null) {
                            call.listener.onCallInfo(call, info);
                        }
                        // A match in client.calls returns even when it has no listener, so client.call2Map is
                        // never consulted for that callId.
                        return;
                    }
                    // This lookup is reached only when client.calls has no entry for callId; an id
                    // found in neither map drops the event without notice.
                    MilatroCall2 roomCall = client.call2Map.get(callId);
                    if (roomCall != null) {
                        if (roomCall.listener != null) {
                            roomCall.listener.onCallInfo(roomCall, info);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
