/*
 * Runs on client.executor when the server reports a removed video track. The track's serverId is
 * compared with the ids of the room's tracks. The first match is removed from room.tracks under
 * both its keys and from its publisher's RemoteParticipant.tracks, then released and passed to the
 * room listener's onVideoTrackRemoved. client.rooms is read twice: once for the search and once
 * for the participant and listener.
 */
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
public class VideoTrackRemovedHandler extends EventHandler {

    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.executor.execute(new Runnable() {

            @Override
            public void run() {
                packet.parse();
                try {
                    // A missing roomId gives an empty string here instead of throwing.
                    String roomId = packet.data != null ? packet.data.optString("roomId") : "";
                    JSONObject trackJson = null;

                    try {
                        // get returns the stored value, so the cast expects track to be a JSON
                        // object. The inner catch keeps a missing track from ending the handling
                        // at this point.
                        trackJson = (JSONObject) (packet.data != null ? packet.data.get("track") : null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // serverId must be present. Without it getString throws and the outer catch
                    // drops the event.
                    String trackId = trackJson.getString("serverId");

                    final MilatroRoom room = client.rooms.get(roomId);
                    if (room != null) {
                        // latestRoom is a second lookup of the same roomId. The participant and
                        // the listener come from it, while the track list and room.tracks come
                        // from room.
                        final MilatroRoom latestRoom = client.rooms.get(roomId);

                        if (latestRoom != null) {
                            // The search is over the list from room.getTracks(), matching getId()
                            // against serverId.
                            ArrayList<MilatroVideoTrack> tracks = (ArrayList<MilatroVideoTrack>) room.getTracks();

                            // When no track's id equals serverId, including when the list is
                            // empty, nothing is removed and no callback fires.
                            if (tracks.size() > 0) {
                                for (int i = 0; i < tracks.size(); i++) {
                                    MilatroVideoTrack track = tracks.get(i);

                                    if (track.getId() != null && track.getId().equals(trackId)) {
                                        // Both keys are removed, so nothing is left in
                                        // room.tracks under the server id or under track.localTrackId.
                                        room.tracks.remove(trackId);
                                        room.tracks.remove(track.localTrackId);

                                        // If the publisher is no longer in the room, only the
                                        // room-level entries are removed.
                                        final RemoteParticipant remoteParticipant = latestRoom.getParticipant(track.getUserId());

                                        if(remoteParticipant!=null) {
                                            // The participant's tracks are keyed by getId(), which
                                            // here equals trackId.
                                            remoteParticipant.tracks.remove(track.getId());
                                        }

                                        // The listener receives the track after release() has
                                        // already run.
                                        track.release();

                                        MilatroRoomListener listener = latestRoom.listener;
                                        if (listener != null) {
                                            listener.onVideoTrackRemoved(latestRoom, track);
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
