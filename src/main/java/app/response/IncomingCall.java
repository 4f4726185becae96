package app.response;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.listener.MilatroConnectionListener;

import org.json.JSONException;

import packet.Packet;

/**
 * Builds a MilatroCall from an incoming-call packet and hands it to the connection listener.
 */
public class IncomingCall extends EventHandler {

    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.m.execute(new Runnable() {
            @Override
            public void run() {
                packet.parse();
                try {
                    String callId = packet.body != null ? packet.body.getString("callId") : null;
                    // A callId already present in client.v is ignored, so the same call is not
                    // announced twice.
                    MilatroCall call = client.v.get(callId);
                    if (call != null) {
                        return;
                    }

                    // peerToPeerCall and video are read through packet.optBoolean, not from body,
                    // and both default to false.
                    boolean peerToPeerCall = packet.optBoolean("peerToPeerCall", false);

                    String fromNumber = packet.body != null ? packet.body.getString("fromNumber") : null;
                    String toNumber = packet.body != null ? packet.body.getString("toNumber") : null;
                    boolean fromInternal = packet.body != null ? packet.body.getBoolean("fromInternal") : false;
                    boolean isVideoCall = packet.optBoolean("video", false);

                    String fromAlias = packet.body != null ? packet.body.optString("fromAlias", "") : "";
                    String toAlias = packet.body != null ? packet.body.optString("toAlias", "") : "";
                    String customData = packet.body != null ? packet.body.optString("customDataFromYourServer", "") : "";

                    // The call counts as incoming only when fromInternal is false.
                    boolean isIncomingCall = !fromInternal;

                    call = new MilatroCall(client, callId, fromNumber, toNumber);
                    call.h = isIncomingCall;
                    call.setVideoCall(isVideoCall);
                    call.d = fromAlias;
                    call.e = toAlias;
                    call.n = false;
                    call.q = customData;
                    call.t = peerToPeerCall;

                    // The raw packet is kept under callId in client.x before the listener runs.
                    client.x.put(callId, packet);

                    // Reached only if all required fields parsed; otherwise the exception is
                    // logged and no listener is told.
                    MilatroConnectionListener listener = client.a;
                    if (listener != null) {
                        listener.onIncomingCall(call);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
