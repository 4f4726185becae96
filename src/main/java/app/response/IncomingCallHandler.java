package app.response;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.listener.MilatroConnectionListener;

import org.json.JSONException;

import protocol.Packet;

/**
 * Builds a MilatroCall from an incoming-call packet and hands it to the connection listener.
 */
public class IncomingCallHandler extends EventHandler {

    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                packet.parse();
                try {
                    String callId = packet.data != null ? packet.data.getString("callId") : null;
                    // A callId already present in client.calls is ignored, so the same call is not
                    // announced twice.
                    MilatroCall call = client.calls.get(callId);
                    if (call != null) {
                        return;
                    }

                    // peerToPeerCall and video are read through packet.optBoolean rather than
                    // packet.data directly, and both default to false.
                    boolean peerToPeerCall = packet.optBoolean("peerToPeerCall", false);

                    String fromNumber = packet.data != null ? packet.data.getString("fromNumber") : null;
                    String toNumber = packet.data != null ? packet.data.getString("toNumber") : null;
                    boolean fromInternal = packet.data != null ? packet.data.getBoolean("fromInternal") : false;
                    boolean isVideoCall = packet.optBoolean("video", false);

                    String fromAlias = packet.data != null ? packet.data.optString("fromAlias", "") : "";
                    String toAlias = packet.data != null ? packet.data.optString("toAlias", "") : "";
                    String customData = packet.data != null ? packet.data.optString("customDataFromYourServer", "") : "";

                    // The call counts as incoming only when fromInternal is false.
                    boolean isIncomingCall = !fromInternal;

                    call = new MilatroCall(client, callId, fromNumber, toNumber);
                    call.incomingCall = isIncomingCall;
                    call.setVideoCall(isVideoCall);
                    call.fromAlias = fromAlias;
                    call.toAlias = toAlias;
                    call.toExternal = false;
                    call.customData = customData;
                    call.peerToPeer = peerToPeerCall;

                    // The raw packet is kept under callId in client.incomingCallPackets before the listener runs.
                    client.incomingCallPackets.put(callId, packet);

                    // Reached only if all required fields parsed; otherwise the exception is
                    // logged and no listener is told.
                    MilatroConnectionListener listener = client.connectionListener;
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
