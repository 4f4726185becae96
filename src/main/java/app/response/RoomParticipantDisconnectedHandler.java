/*
 * Handles a server event saying a user left a room, on the client's executor. It looks up the room
 * by roomId, removes the user's entry from room.participants and reports it to the room listener.
 * When the optional reason is ROOM_DELETED, it also tells the listener that the room is gone.
 */
package app.response;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.video.RemoteParticipant;
import com.milatro.video.MilatroRoom;

import org.json.JSONException;
import org.json.JSONObject;

import protocol.Packet;

public class RoomParticipantDisconnectedHandler extends EventHandler {

    @Override
    public void handle(MilatroClient client, Packet packet) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                packet.parse();
                try {
                    String roomId = packet.data != null ? packet.data.getString("roomId") : null;
                    // In org.json, optString gives an empty string when reason is absent, so only
                    // an explicit ROOM_DELETED reaches onDisconnected below.
                    String reason = packet.data != null ? packet.data.optString("reason") : "";
                    MilatroRoom room = client.rooms.get(roomId);
                    // Returning here skips reading the user, so an event for a room this client
                    // does not hold changes nothing.
                    if (room == null) {
                        return;
                    }
                    MilatroRoomListener listener = room.listener;
                    JSONObject user = null;
                    try {
                        user = (JSONObject) packet.data.get("user");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String userId = user.getString("userId");
                    RemoteParticipant participant = room.participants.remove(userId);
                    // A participant is reported only if it is present in room.participants, and it leaves
                    // room.participants here.
                    if (participant != null && listener != null) {
                        listener.onParticipantDisconnected(room, participant);
                    }
                    // This check runs after the participant notice, so the listener sees
                    // onParticipantDisconnected first. onDisconnected still fires when the user
                    // was not in room.participants.
                    if (reason != null) {
                        if (reason.equals("ROOM_DELETED")) {
                            if (listener != null) {
                                listener.onDisconnected(room);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
