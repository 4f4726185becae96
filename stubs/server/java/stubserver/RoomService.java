// Server stand-in: a working replacement of the chat and call server, for tests and the example.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

import protocol.PacketType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Part of the server stand-in (a working replacement of the chat and call server for tests and the
 * example): video rooms and the calls carried by them. A room keeps its participants (one session
 * each) and their tracks; every track a client publishes or subscribes to gets a server peer
 * connection (the org.webrtc stand-in) that answers the client's offer.
 */
public class RoomService {

    static class Room {
        final String id;
        final Map<String, Session> participants = new LinkedHashMap<>();
        final Map<String, Track> tracks = new LinkedHashMap<>();

        Room(String id) {
            this.id = id;
        }
    }

    static class Track {
        final String serverId;
        final String userId;
        boolean audio, video, screen;

        Track(String serverId, String userId) {
            this.serverId = serverId;
            this.userId = userId;
        }

        JSONObject json() throws JSONException {
            return new JSONObject().put("serverId", serverId).put("audio", audio).put("video", video)
                    .put("screen", screen).put("userPublish", userId);
        }
    }

    /** A call carried by a room. */
    static class Call {
        final String id;
        final Room room;
        final Session caller;
        final String callee;
        boolean answered;

        Call(String id, Room room, Session caller, String callee) {
            this.id = id;
            this.room = room;
            this.caller = caller;
            this.callee = callee;
        }
    }

    private final StubServer server;
    private final Map<String, Room> rooms = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Call> calls = new HashMap<>();
    /** Server peer connections by session + localTrackId. */
    private final Map<String, PeerConnection> peers = new HashMap<>();
    private int ids;

    RoomService(StubServer server) {
        this.server = server;
    }

    public static void install(StubServer server) {
        RoomService service = new RoomService(server);
        server.services.put("room", service);
        server.handle(PacketType.VIDEO_ENDPOINT_JOIN_ROOM, service::join);
        server.handle(PacketType.VIDEO_PUBLISH_TRACK, service::publish);
        server.handle(PacketType.VIDEO_SUBSCRIBE_TRACK, service::subscribe);
        server.handle(PacketType.VIDEO_UNPUBLISH_TRACK, service::unpublish);
        server.handle(PacketType.VIDEO_UNSUBSCRIBE_TRACK, service::unsubscribe);
        server.handle(PacketType.VIDEO_ENDPOINT_SDP, service::offer);
        server.handle(PacketType.VIDEO_ENDPOINT_CANDIDATE, service::candidate);
        server.handle(PacketType.VIDEO_LEFT_ROOM, service::leave);
        server.handle(PacketType.VIDEO_ROOM_SEND_MSG, service::message);
        server.handle(PacketType.VIDEO_ROOM_ENABLE_DISABLE_AUDIO_VIDEO, service::trackState);
        server.handle(PacketType.VIDEO_ROOM_MAKE_CALL, service::makeCall);
        server.handle(PacketType.VIDEO_ROOM_CALL_STATE, service::callState);
        server.handle(PacketType.CALL_STOP, service::endCall);
    }

    /** Creates a room and returns a token that lets a user join it. */
    public synchronized String createRoom(String roomId) {
        rooms.put(roomId, new Room(roomId));
        return token(roomId);
    }

    /** Deletes a room: every participant hears it left with reason ROOM_DELETED. False for an unknown room. */
    public synchronized boolean deleteRoom(String roomId) throws JSONException {
        Room room = rooms.remove(roomId);
        if (room == null) {
            return false;
        }
        for (Session session : room.participants.values()) {
            session.send(PacketType.VIDEO_ROOM_LEFT_FROM_SERVER, new JSONObject().put("roomId", roomId)
                    .put("reason", "ROOM_DELETED").put("user", new JSONObject().put("userId", session.userId)));
        }
        return true;
    }

    private String token(String roomId) {
        String token = "room-token-" + (++ids);
        tokens.put(token, roomId);
        return token;
    }

    private synchronized boolean join(Session from, JSONObject data) throws JSONException {
        Room room = rooms.get(tokens.get(data.optString("roomToken")));
        if (room == null) {
            from.reply(PacketType.VIDEO_ENDPOINT_JOIN_ROOM, data, 1, new JSONObject().put("message", "Invalid room token"));
            return true;
        }
        JSONArray users = new JSONArray();
        for (Session other : room.participants.values()) {
            users.put(new JSONObject().put("userId", other.userId));
        }
        JSONArray tracks = new JSONArray();
        for (Track track : room.tracks.values()) {
            tracks.put(track.json());
        }
        others(room, from, PacketType.VIDEO_ROOM_JOINED_FROM_SERVER, new JSONObject().put("roomId", room.id)
                .put("user", new JSONObject().put("userId", from.userId)));
        room.participants.put(from.userId, from);
        from.reply(PacketType.VIDEO_ENDPOINT_JOIN_ROOM, data, 0, new JSONObject().put("roomId", room.id)
                .put("permissionControlRoom", true).put("permissionPublish", true).put("permissionSubscribe", true)
                .put("record", false).put("users", users).put("tracks", tracks));
        return true;
    }

    private synchronized boolean publish(Session from, JSONObject data) throws JSONException {
        Room room = room(from, data);
        if (room == null) {
            from.reply(PacketType.VIDEO_PUBLISH_TRACK, data, 1, new JSONObject().put("message", "Not in the room"));
            return true;
        }
        Track track = new Track("track-" + (++ids), from.userId);
        track.audio = data.optBoolean("audio");
        track.video = data.optBoolean("video");
        track.screen = data.optBoolean("screen");
        room.tracks.put(track.serverId, track);
        from.reply(PacketType.VIDEO_PUBLISH_TRACK, data, 0, new JSONObject().put("serverTrackId", track.serverId)
                .put("roomId", room.id).put("serverPcId", "pc-" + (++ids)));
        others(room, from, PacketType.VIDEO_TRACK_ADDED_FROM_SERVER, new JSONObject().put("roomId", room.id)
                .put("track", track.json()));
        return true;
    }

    private synchronized boolean subscribe(Session from, JSONObject data) throws JSONException {
        Room room = room(from, data);
        String serverTrackId = data.optString("serverTrackId");
        if (room == null || !room.tracks.containsKey(serverTrackId)) {
            from.reply(PacketType.VIDEO_SUBSCRIBE_TRACK, data, 1, new JSONObject().put("message", "Track not found"));
            return true;
        }
        from.reply(PacketType.VIDEO_SUBSCRIBE_TRACK, data, 0, new JSONObject().put("serverTrackId", serverTrackId)
                .put("serverPcId", "pc-" + (++ids)).put("roomId", room.id));
        return true;
    }

    private synchronized boolean unpublish(Session from, JSONObject data) throws JSONException {
        Room room = room(from, data);
        Track track = room != null ? room.tracks.get(data.optString("serverTrackId")) : null;
        if (track == null || !track.userId.equals(from.userId)) {
            from.reply(PacketType.VIDEO_UNPUBLISH_TRACK, data, 1, new JSONObject().put("message", "Track not found"));
            return true;
        }
        closePeer(from, data);
        removeTrack(room, track);
        from.reply(PacketType.VIDEO_UNPUBLISH_TRACK, data, 0, null);
        return true;
    }

    private synchronized boolean unsubscribe(Session from, JSONObject data) {
        closePeer(from, data);
        from.reply(PacketType.VIDEO_UNSUBSCRIBE_TRACK, data, 0, null);
        return true;
    }

    /** A track's SDP offer: a server peer connection answers it and sends its candidates. */
    private synchronized boolean offer(final Session from, final JSONObject data) throws JSONException {
        final String localTrackId = data.getString("localTrackId");
        final String roomId = data.getString("roomId");
        final String serverPcId = data.optString("serverPcId");
        final PeerConnection pc = new PeerConnection(new ArrayList<>(), new PeerConnection.Observer() {
            @Override
            public void onIceCandidate(IceCandidate candidate) {
                try {
                    from.send(PacketType.VIDEO_ENDPOINT_CANDIDATE_FROM_SERVER, new JSONObject()
                            .put("localTrackId", localTrackId).put("roomId", roomId)
                            .put("data", new JSONObject().put("sdpMid", candidate.sdpMid)
                                    .put("sdpMLineIndex", candidate.sdpMLineIndex).put("candidate", candidate.sdp).toString()));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
            }

            @Override
            public void onAddStream(MediaStream stream) {
            }
        });
        peers.put(from.connectionId + "/" + localTrackId, pc);
        String offer = data.getJSONObject("data").getString("sdp");
        pc.setRemoteDescription(new CallService.Sdp() {
            @Override
            public void onSetSuccess() {
                pc.createAnswer(new CallService.Sdp() {
                    @Override
                    public void onCreateSuccess(SessionDescription answer) {
                        pc.setLocalDescription(new CallService.Sdp() {
                            @Override
                            public void onSetSuccess() {
                                try {
                                    from.send(PacketType.VIDEO_ENDPOINT_SDP_FROM_SERVER, new JSONObject()
                                            .put("localTrackId", localTrackId).put("roomId", roomId)
                                            .put("serverPeerConnectionId", serverPcId)
                                            .put("data", new JSONObject().put("type", "answer").put("sdp", answer.description)));
                                } catch (JSONException e) {
                                    throw new IllegalStateException(e);
                                }
                            }
                        }, answer);
                    }
                }, null);
            }
        }, new SessionDescription(SessionDescription.Type.OFFER, offer));
        return true;
    }

    private synchronized boolean candidate(Session from, JSONObject data) throws JSONException {
        PeerConnection pc = peers.get(from.connectionId + "/" + data.getString("localTrackId"));
        JSONObject candidate = new JSONObject(data.getString("data"));
        if (pc != null) {
            pc.addIceCandidate(new IceCandidate(candidate.getString("sdpMid"), candidate.getInt("sdpMLineIndex"),
                    candidate.getString("candidate")));
        }
        return true;
    }

    private synchronized boolean leave(Session from, JSONObject data) throws JSONException {
        Room room = room(from, data);
        if (room != null) {
            for (Track track : new ArrayList<>(room.tracks.values())) {
                if (track.userId.equals(from.userId)) {
                    removeTrack(room, track);
                }
            }
            room.participants.remove(from.userId);
            others(room, from, PacketType.VIDEO_ROOM_LEFT_FROM_SERVER, new JSONObject().put("roomId", room.id)
                    .put("user", new JSONObject().put("userId", from.userId)));
        }
        from.reply(PacketType.VIDEO_LEFT_ROOM, data, 0, new JSONObject().put("roomId", data.optString("roomId")));
        return true;
    }

    private synchronized boolean message(Session from, JSONObject data) throws JSONException {
        Room room = room(from, data);
        if (room == null) {
            from.reply(PacketType.VIDEO_ROOM_SEND_MSG, data, 1, new JSONObject().put("message", "Not in the room"));
            return true;
        }
        others(room, from, PacketType.VIDEO_ROOM_MSG_FROM_SERVER, new JSONObject().put("roomId", room.id)
                .put("msg", data.getJSONObject("msg")).put("fromUser", new JSONObject().put("userId", from.userId)));
        from.reply(PacketType.VIDEO_ROOM_SEND_MSG, data, 0, null);
        return true;
    }

    private synchronized boolean trackState(Session from, JSONObject data) throws JSONException {
        Room room = room(from, data);
        Track track = room != null ? room.tracks.get(data.optString("serverTrackId")) : null;
        if (track != null && track.userId.equals(from.userId)) {
            track.audio = data.optBoolean("audio");
            track.video = data.optBoolean("video");
            track.screen = data.optBoolean("screen");
            others(room, from, PacketType.VIDEO_ROOM_ENABLE_DISABLE_AUDIO_VIDEO_NOTIFICATION, new JSONObject()
                    .put("roomId", room.id).put("actorUserId", from.userId).put("track", track.json()));
        }
        return true;
    }

    /** A room call: a new room, the caller gets its token in the reply, the callee in the invite. */
    private synchronized boolean makeCall(Session from, JSONObject data) throws JSONException {
        Room room = new Room("room-" + (++ids));
        rooms.put(room.id, room);
        String to = data.getString("to");
        Call call = new Call("call-" + (++ids), room, from, to);
        calls.put(call.id, call);
        from.reply(PacketType.VIDEO_ROOM_MAKE_CALL, data, 0, new JSONObject().put("callId", call.id)
                .put("roomId", room.id).put("roomToken", token(room.id)));
        server.sendTo(to, PacketType.VIDEO_ROOM_CALL_INVITE, new JSONObject().put("callId", call.id)
                .put("fromNumber", from.userId).put("toNumber", to).put("fromAlias", from.displayName)
                .put("customDataFromYourServer", data.optString("customData"))
                .put("roomId", room.id).put("roomToken", token(room.id)).put("video", data.optBoolean("video")));
        return true;
    }

    /** The callee's ringing, answer or reject reaches the caller; 400 and above end the call. */
    private synchronized boolean callState(Session from, JSONObject data) throws JSONException {
        Call call = calls.get(data.optString("callId"));
        if (call == null) {
            from.reply(PacketType.VIDEO_ROOM_CALL_STATE, data, 1, null);
            return true;
        }
        int code = data.getInt("code");
        call.answered |= code == 200;
        if (code >= 400) {
            calls.remove(call.id);
        }
        from.reply(PacketType.VIDEO_ROOM_CALL_STATE, data, 0, null);
        call.caller.send(PacketType.VIDEO_ROOM_CALL_STATE_FROM_SERVER, new JSONObject().put("callId", call.id)
                .put("code", code));
        return true;
    }

    /** CALL_STOP of a room call: the other side hears the end, or the callee the cancelled invite. */
    private synchronized boolean endCall(Session from, JSONObject data) throws JSONException {
        Call call = calls.remove(data.optString("callId"));
        if (call == null) {
            return false;
        }
        JSONObject end = new JSONObject().put("callId", call.id).put("roomId", call.room.id);
        if (from == call.caller) {
            server.sendTo(call.callee, call.answered ? PacketType.VIDEO_ROOM_END_CALL_FROM_SERVER
                    : PacketType.VIDEO_ROOM_CALL_INVITE_CANCEL, end);
        } else {
            call.caller.send(PacketType.VIDEO_ROOM_END_CALL_FROM_SERVER, end);
        }
        from.reply(PacketType.CALL_STOP, data, 0, new JSONObject().put("callId", call.id));
        return true;
    }

    private Room room(Session from, JSONObject data) {
        Room room = rooms.get(data.optString("roomId"));
        return room != null && room.participants.get(from.userId) == from ? room : null;
    }

    private void removeTrack(Room room, Track track) throws JSONException {
        room.tracks.remove(track.serverId);
        for (Session other : room.participants.values()) {
            if (!other.userId.equals(track.userId)) {
                other.send(PacketType.VIDEO_TRACK_REMOVED_FROM_SERVER, new JSONObject().put("roomId", room.id)
                        .put("track", new JSONObject().put("serverId", track.serverId)));
            }
        }
    }

    private void closePeer(Session from, JSONObject data) {
        PeerConnection pc = peers.remove(from.connectionId + "/" + data.optString("localTrackId"));
        if (pc != null) {
            pc.close();
        }
    }

    private static void others(Room room, Session from, PacketType type, JSONObject data) {
        for (Session other : room.participants.values()) {
            if (other != from) {
                other.send(type, data);
            }
        }
    }
}
