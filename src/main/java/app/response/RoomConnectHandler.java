/*
 * Finishes a room connect. handle runs on client.executor and claims the pending MilatroRoom from
 * the static MilatroClient.roomsByRequestId. On success it copies the room id, the record flag and
 * the permissions, builds MilatroVideoTrack objects from the tracks array, groups them by user,
 * and wraps each listed user in a RemoteParticipant holding that user's tracks. The finished room
 * is registered in client.rooms by roomId before the listener's onConnected fires. A nonzero r
 * fires onError, while a JSON error fires nothing.
 */
package app.response;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.video.LocalParticipant;
import com.milatro.video.RemoteParticipant;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import protocol.Packet;

/**
 * Handles the reply to a room-connect request. It finds the pending room by requestId, fills in
 * its state, local participant, tracks and remote participants, and then notifies the room's
 * listener.
 */
public class RoomConnectHandler extends EventHandler {

    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        // The whole reply is handled on client.executor, so the room listener is called from that
        // executor.
        client.executor.execute(new Runnable() {

            @Override
            public void run() {
                packet.parse();
                MilatroRoom room = null;
                MilatroRoomListener listener = null;
                try {
                    // With no body, both r and requestId default to 0. r then counts as success,
                    // and the lookup under requestId 0 decides whether anything happens.
                    int r = packet.data != null ? packet.data.getInt("r") : 0;
                    // Example: r 0 and requestId 7 with an entry under 7 goes on to connect, while
                    // r 3 for the same request removes the entry and reports error code 3.
                    int requestId = packet.data != null ? packet.data.getInt("requestId") : 0;

                    // A reply whose requestId has no pending entry is dropped. A duplicate reply
                    // therefore does nothing once the first has removed the entry.
                    room = MilatroClient.roomsByRequestId.get(requestId);
                    if (room == null) return;

                    // The entry is removed before r is checked, so a failed connect is reported
                    // once and does not stay pending.
                    MilatroClient.roomsByRequestId.remove(requestId);
                    // The listener is read once from room.listener and serves both the error path
                    // and onConnected.
                    listener = room.listener;

                    // Any nonzero r is a failure, and r is passed on unchanged as the error code.
                    if (r != 0) {
                        if (listener != null) {
                            // The error text is fixed, and any message the server sent is not
                            // read.
                            listener.onError(room, new MilatroError(r, "Failed to connect the room"));
                        }
                        return;
                    }

                    // A missing required key throws a JSONException, which is caught at the end.
                    // The room is then never marked connected and no listener fires, and since the
                    // pending entry is already gone, no later reply for this requestId is handled.
                    String roomId = packet.data != null ? packet.data.getString("roomId") : null;
                    // The three permissions and record are required booleans, and each becomes a
                    // field on the local participant or on the room below.
                    boolean permissionControlRoom = packet.data != null ? packet.data.getBoolean("permissionControlRoom") : false;
                    boolean permissionPublish = packet.data != null ? packet.data.getBoolean("permissionPublish") : false;
                    boolean permissionSubscribe = packet.data != null ? packet.data.getBoolean("permissionSubscribe") : false;
                    boolean record = packet.data != null ? packet.data.getBoolean("record") : false;

                    JSONArray users = null;

                    // users and tracks are optional. A missing key is only logged and leaves the
                    // array null, so its loop below is skipped.
                    try {
                        users = (JSONArray) (packet.data != null ? packet.data.get("users") : null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    JSONArray tracks = null;

                    try {
                        tracks = (JSONArray) (packet.data != null ? packet.data.get("tracks") : null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Room state is set before participants are built, so it is complete when the
                    // listener runs.
                    room.roomId = roomId;
                    room.state = MilatroRoom.State.CONNECTED;
                    room.record = record;

                    // The local participant is always the signed-in client user, built fresh for
                    // this connect with the reply's permissions.
                    LocalParticipant localParticipant = new LocalParticipant(client.getUserId());
                    localParticipant.permissionControlRoom = permissionControlRoom;
                    localParticipant.permissionPublish = permissionPublish;
                    localParticipant.permissionSubscribe = permissionSubscribe;

                    room.localParticipant = localParticipant;

                    // Tracks grouped by the user who published them
                    Map<String, List<MilatroVideoTrack>> trackMap = new HashMap<>();
                    // Tracks are grouped first so each user in the next loop can collect its own.
                    // The two loops depend on this order.
                    if (tracks != null) {
                        for (int i = 0; i < tracks.length(); i++) {
                            JSONObject trackJson = tracks.getJSONObject(i);
                            // Each track is a new object tied to this client and to this roomId.
                            // serverId is stored in track.id and userPublish in track.userPublish.
                            MilatroVideoTrack track = new MilatroVideoTrack();
                            track.client = client;
                            track.id = trackJson.getString("serverId");
                            track.audio = trackJson.getBoolean("audio");
                            track.video = trackJson.getBoolean("video");
                            track.screen = trackJson.getBoolean("screen");
                            // isPlayer is the only optional track field and defaults to false.
                            // Every other key must be present.
                            track.player = trackJson.optBoolean("isPlayer", false);
                            track.userPublish = trackJson.getString("userPublish");
                            track.roomId = roomId;
                            // Example:
                            // {"serverId":"t1","audio":true,"video":true,"screen":false,"userPublish":"u2"}
                            // with no isPlayer gives a non-player track, whose trackType changes
                            // below only if isScreenCapture() returns true.
                            if (track.player) {
                                track.trackType = MilatroVideoTrack.TrackType.PLAYER;
                            }
                            // This check runs after the player check, so a track that is both ends
                            // up as SCREEN.
                            if (track.isScreenCapture()) {
                                track.trackType = MilatroVideoTrack.TrackType.SCREEN;
                            }
                            // A later track with the same getId() replaces the earlier one in
                            // room.tracks, though both stay in the per-user list.
                            room.tracks.put(track.getId(), track);

                            // The first track for a given getUserId() creates that user's list and
                            // later ones append to it, so each list keeps packet order.
                            List<MilatroVideoTrack> remoteTracks = trackMap.get(track.getUserId());
                            if (remoteTracks == null) {
                                remoteTracks = new ArrayList<>();
                                trackMap.put(track.getUserId(), remoteTracks);
                            }
                            // The same track object goes into both room.tracks and the per-user
                            // list, so both see any later change to it.
                            remoteTracks.add(track);
                        }
                    }

                    // A track whose publisher is not listed in users stays in room.tracks but
                    // belongs to no RemoteParticipant.
                    if (users != null) {
                        for (int i = 0; i < users.length(); i++) {
                            JSONObject userJson = users.getJSONObject(i);
                            // Each user entry needs a userId. A missing one throws and stops the
                            // loop, leaving the participants added so far on a room that is
                            // already marked CONNECTED but is never put in client.rooms or
                            // reported.
                            String userId = userJson.getString("userId");

                            // A user with no tracks still becomes a RemoteParticipant, just with
                            // no tracks added.
                            RemoteParticipant remoteParticipant = new RemoteParticipant(userId);

                            List<MilatroVideoTrack> remoteTracks = trackMap.get(userId);
                            if (remoteTracks != null && remoteTracks.size() > 0) {
                                for (int j = 0; j < remoteTracks.size(); j++) {
                                    MilatroVideoTrack track = remoteTracks.get(j);
                                    // Tracks are keyed by getId() within the participant, so a
                                    // duplicate id keeps only the last track.
                                    remoteParticipant.tracks.put(track.getId(), track);
                                }
                            }

                            // A repeated userId replaces the participant added earlier.
                            room.participants.put(userId, remoteParticipant);
                        }
                    }

                    // Registering under roomId is what lets later room messages and track removals
                    // find this room through client.rooms.
                    client.rooms.put(roomId, room);

                    if (listener != null) {
                        // onConnected fires last, once the room is fully populated and present in
                        // client.rooms.
                        listener.onConnected(room);
                    }
                } catch (JSONException e) {
                    // A JSONException here comes after the pending entry was removed, so the room
                    // gets no listener callback at all.
                    e.printStackTrace();
                }
            }
        });
    }

}
