/*
 * Handles the server's reply to leaving a video room on the client's executor. It signals the
 * StatusListener registered for the requestId, marks the named room DISCONNECTED and notifies that
 * room's listener. It then removes the room from client.rooms.
 */
package app.response;

import com.milatro.MilatroClient;
import com.milatro.listener.StatusListener;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.video.MilatroRoom;

import core.CallbackRegistry;
import protocol.Packet;

import org.json.JSONException;

public class RoomDisconnectHandler extends EventHandler {

    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                packet.parse();
                try {
                    // Without packet data the lookup uses request 0 and a null room id; a missing
                    // key throws JSONException, which is printed and ends the run before any room
                    // is touched.
                    int requestId = packet.data != null ? packet.data.getInt("requestId") : 0;
                    String roomId = packet.data != null ? packet.data.getString("roomId") : null;
                    StatusListener listener = CallbackRegistry.statusListeners.get(requestId);
                    if (listener != null) {
                        listener.onSuccess();
                    }
                    MilatroRoom room = client.rooms.get(roomId);
                    if (room != null) {
                        // The state is set before onDisconnected so the listener already sees the
                        // room as disconnected.
                        room.state = MilatroRoom.State.DISCONNECTED;
                        MilatroRoomListener roomListener = room.listener;
                        if (roomListener != null) {
                            roomListener.onDisconnected(room);
                        }
                    }
                    // Removal runs whether or not the room was found.
                    client.rooms.remove(roomId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
