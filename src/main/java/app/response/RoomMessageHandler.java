/*
 * Delivers a room message event on client.executor. roomId, msg and fromUser are read from the
 * packet, and the sender's userId is wrapped in a new RemoteParticipant. The room found in
 * client.rooms then hands everything to its listener's onMessage. Nothing is stored, and
 * client.rooms is only read.
 */
package app.response;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.video.RemoteParticipant;
import com.milatro.video.MilatroRoom;

import org.json.JSONException;
import org.json.JSONObject;

import protocol.Packet;

/**
 * Passes a room message to the listener of the room named by roomId, with the sender wrapped in a
 * RemoteParticipant.
 */
public class RoomMessageHandler extends EventHandler {

    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.executor.execute(new Runnable() {

            @Override
            public void run() {
                packet.parse();
                try {
                    // A missing roomId throws here, before any other field is read, and the outer
                    // catch ends the handling.
                    String roomId = packet.data != null ? packet.data.getString("roomId") : null;
                    JSONObject msg = null;
                    // A missing msg is only logged, and the listener then receives null.
                    try {
                        msg =  (JSONObject) (packet.data != null ? packet.data.get("msg") : null);
                    }catch (JSONException e) {
                        e.printStackTrace();
                    }
                    JSONObject fromUser = null;
                    try {
                        fromUser =  (JSONObject) (packet.data != null ? packet.data.get("fromUser") : null);
                    }catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // userId must be present in fromUser. Without it getString throws and the
                    // outer catch drops the message.
                    String userId = fromUser.getString("userId");
                    // The participant is built from the userId alone, not looked up among the
                    // room's participants.
                    RemoteParticipant remoteParticipant = new RemoteParticipant(userId);

                    // The room is looked up only after the message and sender have been read, so a
                    // message for an unknown room still goes through parsing.
                    final MilatroRoom room = client.rooms.get(roomId);
                    // Messages for a roomId not in client.rooms are dropped.
                    if (room != null) {
                        MilatroRoomListener listener = room.listener;
                        if (listener != null) {
                            // onMessage runs on the executor, with the room object taken from
                            // client.rooms and msg possibly null.
                            listener.onMessage(room, msg, remoteParticipant);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
