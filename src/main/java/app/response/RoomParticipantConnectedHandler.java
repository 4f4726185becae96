/*
 * Handles a server event saying a user joined a room. On the client's executor it parses the
 * packet and reads roomId and the user's userId. It then records a new RemoteParticipant in the
 * matching room's participants map and tells the room listener. A JSONException while reading
 * fields is printed, and the event stops there.
 */
package app.response;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.video.RemoteParticipant;
import com.milatro.video.MilatroRoom;

import org.json.JSONException;
import org.json.JSONObject;

import protocol.Packet;

public class RoomParticipantConnectedHandler extends EventHandler {

    @Override
    public void handle(MilatroClient client, Packet packet) {
        // The work goes to client.executor, so handle returns before the packet is parsed, and the
        // listener may be called on another thread.
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                packet.parse();
                try {
                    String roomId = packet.data != null ? packet.data.getString("roomId") : null;
                    JSONObject user = null;
                    try {
                        user = (JSONObject) packet.data.get("user");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String userId = user.getString("userId");
                    // A new RemoteParticipant is built for every event. A repeated userId replaces
                    // the earlier entry in room.participants.
                    RemoteParticipant participant = new RemoteParticipant(userId);
                    MilatroRoom room = client.rooms.get(roomId);
                    // Events for a roomId that is not in client.rooms are parsed and then dropped.
                    if (room != null) {
                        room.participants.put(userId, participant);
                        MilatroRoomListener listener = room.listener;
                        if (listener != null) {
                            // The participant is stored before this callback, so the listener
                            // already finds it in room.participants.
                            listener.onParticipantConnected(room, participant);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
