/*
 * Turns a room call invite pushed by the server into a new incoming MilatroCall2 and offers it to
 * the client's connection listener. The work runs on client.executor. The invite is parsed and
 * dropped if its callId already exists in client.call2Map. Otherwise a call is built from the
 * caller and callee numbers, the aliases, the custom data, the video flag and the room token. The
 * handler itself does not add the new call to client.call2Map.
 */
package app.response;

import protocol.Packet;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;

import org.json.JSONException;

public class RoomCallInviteHandler extends EventHandler {
    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        // Every step, including the acknowledgement, runs on the client's executor.
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                // Acknowledged before parsing, so an invite that fails to parse is still
                // acknowledged and is then dropped.
                packet.parse();
                try {
                    // getString throws JSONException for a missing key. callId, fromNumber,
                    // toNumber, roomId and roomToken are therefore required: if any is absent, no
                    // call is built and the listener is not told. The opt fields fall back to
                    // empty strings, and video falls back to false.
                    String callId = packet.data != null ? packet.data.getString("callId") : null;
                    MilatroCall2 incomingCall = client.call2Map.get(callId);
                    // an invite for a call that is already known is ignored
                    if (incomingCall != null) {
                        return;
                    }
                    String from = packet.data != null ? packet.data.getString("fromNumber") : null;
                    String to = packet.data != null ? packet.data.getString("toNumber") : null;
                    boolean isVideoCall = packet.optBoolean("video", false);
                    // Example: a body without fromAlias gives the call a fromAlias of "", not
                    // null.
                    String fromAlias = packet.data != null ? packet.data.optString("fromAlias", "") : "";
                    String toAlias = packet.data != null ? packet.data.optString("toAlias", "") : "";
                    String customDataFromYourServer = packet.data != null ? packet.data.optString("customDataFromYourServer", "") : "";
                    // roomId and roomToken are read last, so a missing roomId aborts even after
                    // the other fields have parsed. Only roomToken is copied onto the call.
                    String roomId = packet.data != null ? packet.data.getString("roomId") : null;
                    String roomToken = packet.data != null ? packet.data.getString("roomToken") : null;

                    // The constructor receives the client, the call id and both numbers. The
                    // remaining fields are assigned directly afterwards, before any listener sees
                    // the call.
                    incomingCall = new MilatroCall2(client, callId, from, to);
                    incomingCall.setVideoCall(isVideoCall);
                    incomingCall.fromAlias = fromAlias;
                    incomingCall.toAlias = toAlias;
                    incomingCall.roomToken = roomToken;
                    incomingCall.customData = customDataFromYourServer;

                    // The new call reaches the application only through this listener. If no
                    // listener is set, the invite is silently discarded.
                    if (client.connectionListener != null) {
                        client.connectionListener.onIncomingCall2(incomingCall);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
