package app.response;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.video.RemoteParticipant;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import protocol.Packet;

/**
 * Removes the track whose id matches the packet's serverId from the room and its publisher,
 * releases it, and notifies the room's listener.
 */
public class RoomTrackRemoved extends EventHandler {

    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.executor.execute(new Runnable() {

            @Override
            public void run() {
                packet.parse();
                try {
                    // A missing roomId gives an empty string here instead of throwing.
                    String roomId = packet.data != null ? packet.data.optString("roomId") : "";
                    JSONObject track = null;

                    try {
                        track = (JSONObject) (packet.data != null ? packet.data.get("track") : null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    String trackId = track.getString("serverId");

                    final MilatroRoom room = client.rooms.get(roomId);
                    if (room != null) {
                        final MilatroRoom finalRoom1 = client.rooms.get(roomId);

                        if (finalRoom1 != null) {
                            // The search is over the list from room.b(), matching getId() against
                            // serverId.
                            ArrayList<MilatroVideoTrack> remoteTracks = (ArrayList<MilatroVideoTrack>) room.getTracks();

                            if (remoteTracks.size() > 0) {
                                for (int i = 0; i < remoteTracks.size(); i++) {
                                    MilatroVideoTrack track1 = remoteTracks.get(i);

                                    if (track1.getId() != null && track1.getId().equals(trackId)) {
                                        // Both keys are removed, so nothing is left in room.h
                                        // under the server id or under track1.i.
                                        room.tracks.remove(trackId);
                                        room.tracks.remove(track1.i);

                                        // If the publisher is no longer in the room, only the
                                        // room-level entries are removed.
                                        final RemoteParticipant remoteParticipant = finalRoom1.getParticipant(track1.getUserId());

                                        if(remoteParticipant!=null) {
                                            remoteParticipant.tracks.remove(track1.getId());
                                        }

                                        // The listener receives the track after release() has
                                        // already run.
                                        track1.release();

                                        MilatroRoomListener listener = finalRoom1.listener;
                                        if (listener != null) {
                                            listener.onVideoTrackRemoved(finalRoom1, track1);
                                        }

                                        // Only the first matching track is handled per event.
                                        break;
                                    }
                                }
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
