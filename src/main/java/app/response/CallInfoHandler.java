package app.response;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;

import org.json.JSONException;
import org.json.JSONObject;

import protocol.Packet;

/**
 * Delivers call info to whichever call owns callId. client.v (MilatroCall) is checked before
 * client.w (MilatroCall2).
 */
public class CallInfoHandler extends EventHandler {

    public CallInfoHandler() {
    }

    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.m.execute(new Runnable() {
            @Override
            public void run() {
                packet.parse();
                try {
                    String callId = packet.body != null ? packet.body.getString("callId") : null;
                    Object infoObject = null;
                    try {
                        infoObject = packet.body.get("info");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    JSONObject info = (JSONObject) infoObject;
                    MilatroCall call = client.v.get(callId);
                    if (call != null) {
                        if (call.u != null) {
                            call.u.onCallInfo(call, info);
                        }
                        // A match in client.v returns even when it has no listener, so client.w is
                        // never consulted for that callId.
                        return;
                    }
                    MilatroCall2 call2 = client.w.get(callId);
                    if (call2 != null) {
                        if (call2.u != null) {
                            call2.u.onCallInfo(call2, info);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
