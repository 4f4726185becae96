/*
 * Applies a remote participant's track state, meaning its audio, video and screen flags, to the
 * matching track in a joined room, then tells the room listener. Inside the executor task, the
 * room is resolved from roomId, the participant from actorUserId, and the track from the nested
 * "track" object's serverId.
 */
package app.response;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.video.RemoteParticipant;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import org.json.JSONException;
import org.json.JSONObject;

import protocol.Packet;

public class TrackStateHandler extends EventHandler {

    public TrackStateHandler() {
    }

    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        // Unlike StatusResponseSyncHandler, the parsing is wrapped in a Runnable and passed to
        // client.executor.execute instead of running inline.
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                packet.parse();
                try {
                    // A missing roomId or actorUserId throws JSONException here, before any
                    // lookup, so nothing changes.
                    String roomId = packet.data != null ? packet.data.getString("roomId") : null;
                    String actorUserId = packet.data != null ? packet.data.getString("actorUserId") : null;
                    Object trackObject = null;
                    try {
                        trackObject = packet.data.get("track");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    JSONObject jsonTrack = (JSONObject) trackObject;
                    // serverId keys the participant's own tracks map. It is not matched against
                    // room.tracks, which holds the local published tracks.
                    String serverId = jsonTrack.getString("serverId");
                    // All three flags are required booleans. If one is missing, JSONException is
                    // thrown before the track is touched, so a partial update never occurs.
                    boolean audioEnabled = jsonTrack.getBoolean("audio");
                    boolean videoEnabled = jsonTrack.getBoolean("video");
                    boolean screenEnabled = jsonTrack.getBoolean("screen");
                    // Nothing is changed or reported unless the room, the actor participant and
                    // the participant's track under serverId are all found.
                    MilatroRoom room = client.rooms.get(roomId);
                    if (room != null) {
                        RemoteParticipant participant = room.getParticipant(actorUserId);
                        MilatroVideoTrack track = participant != null ? participant.tracks.get(serverId) : null;

                        if (participant != null && track != null) {
                            // The flags are written onto the shared track object before the
                            // listener runs, so onVideoTrackNotification sees the new state. For
                            // example, "audio": false mutes it for every holder of that track.
                            track.audio = audioEnabled;
                            track.video = videoEnabled;
                            track.screen = screenEnabled;
                            MilatroRoomListener listener = room.listener;
                            if (listener != null) {
                                listener.onVideoTrackNotification(participant, track);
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
