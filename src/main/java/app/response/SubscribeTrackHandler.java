package app.response;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import core.CallbackRegistry;
import protocol.Packet;

import org.json.JSONException;

/**
 * Handles the reply to a track subscription. On success it re-keys the pending track in its room,
 * subscribes it, and then notifies the status listener registered under requestId.
 */
public class SubscribeTrackHandler extends EventHandler {

    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                packet.parse();
                try {
                    Integer r = packet.data != null ? packet.data.getInt("r") : null;
                    Integer requestId = packet.data != null ? packet.data.getInt("requestId") : null;
                    StatusListener listener = CallbackRegistry.statusListeners.get(requestId);
                    if (r == 0) {
                        String serverTrackId = packet.data != null ? packet.data.getString("serverTrackId") : null;
                        String serverPcId = packet.data != null ? packet.data.getString("serverPcId") : null;
                        String roomId = packet.data != null ? packet.data.getString("roomId") : null;
                        MilatroRoom room = client.rooms.get(roomId);
                        // A reply for a room no longer held in client.rooms is dropped, and the
                        // listener is never called.
                        if (room == null) return;
                        MilatroVideoTrack track = room.tracks.get(serverTrackId);
                        if (track != null) {
                            // re-key the track in the room's map once the server connection id is known
                            room.tracks.remove(serverTrackId);
                            // The old entry is removed before the put, so the track is not left
                            // under both serverTrackId and its new key track.localTrackId.
                            track.serverPcId = serverPcId;
                            room.tracks.put(track.localTrackId, track);
                            track.subscribe(client.context);
                        }
                        // onSuccess fires even when no track was stored under serverTrackId.
                        if (listener != null) listener.onSuccess();
                    } else {
                        if (listener != null) {
                            // Uses the server's message when one is given, otherwise a fixed
                            // fallback text.
                            MilatroError error = new MilatroError(r, packet.data != null ? packet.data.optString("message", "Failed to subscribe the video track") : "Failed to subscribe the video track");
                            listener.onError(error);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
