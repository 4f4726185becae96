/*
 * Starts room joins and connects a MilatroCall2 to its room. connect creates the room, parks it in
 * MilatroClient.roomsByRequestId under a new request id, and sends the join with the room token;
 * it returns the room at once, before the server answers. joinCallRoom uses connect with a
 * listener that publishes the call's own track once joined and, for incoming calls only,
 * subscribes to each remote track through RoomCallSignalingHandler. peerIceServers converts the
 * shared iceServers list into WebRTC's PeerConnection.IceServer form.
 */
package com.milatro.video;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.listener.StatusListener;

import app.response.RoomCallSignalingHandler;
import app.webrtc.IceServer;
import core.CallbackRegistry;
import protocol.PacketType;

import org.json.JSONObject;
import org.webrtc.PeerConnection;

import java.util.ArrayList;
import java.util.List;

/** Entry to video rooms: joining one with a room token, and the room of a room call. */
public class MilatroVideo {

    /** The ICE servers the server sent on connect; every track's peer connection uses them. */
    public static List<IceServer> iceServers = new ArrayList<>();

    /**
     * Joins the room a room token opens. The room waits in MilatroClient.roomsByRequestId until RoomConnectHandler
     * handles the reply and calls the listener's onConnected or onError.
     */
    public static MilatroRoom connect(MilatroClient client, String roomToken, MilatroRoomListener listener) {
        MilatroRoom room = new MilatroRoom(client, listener);
        int requestId = CallbackRegistry.nextRequestId();
        // The room is parked before the request is sent, so RoomConnectHandler finds it by
        // requestId even if the reply comes at once.
        MilatroClient.roomsByRequestId.put(requestId, room);
        client.sendRequest(PacketType.VIDEO_ENDPOINT_JOIN_ROOM, requestId, "roomToken", roomToken);
        return room;
    }

    /**
     * Joins the room of a room call with the call's room token and publishes the call's track. The
     * callee subscribes to the room's remote tracks, those there and those added later.
     */
    public static void joinCallRoom(MilatroClient client, MilatroCall2 call) {
        joinCallRoom(client, call, null);
    }

    /** As joinCallRoom(client, call); published hears when the call's track is published. */
    public static void joinCallRoom(MilatroClient client, final MilatroCall2 call, final StatusListener published) {
        // call.room is set right away, before the join succeeds. Until the room is CONNECTED,
        // end() will not send a leave for it.
        call.room = connect(client, call.roomToken, new MilatroRoomListener() {
            @Override
            public void onConnected(MilatroRoom room) {
                // published is the publish's status listener, so MilatroCall2.answer sends 200
                // only after this track is published.
                room.publish(new MilatroVideoTrack(true, call.isVideoCall(), false), published);
                // Tracks already in the room at join time go through the same path as later ones.
                // For an outgoing call each pass does nothing.
                for (MilatroVideoTrack track : room.getRemoteTracks()) {
                    onVideoTrackAdded(room, track);
                }
            }

            @Override
            public void onError(MilatroRoom room, MilatroError error) {
                // published is null when the two-argument joinCallRoom is used, and a join error
                // is then dropped.
                if (published != null) {
                    published.onError(error);
                }
            }

            // The call room ignores these room events; only onConnected, onError and
            // onVideoTrackAdded act.
            @Override
            public void onDisconnected(MilatroRoom room) {
            }

            @Override
            public void onParticipantConnected(MilatroRoom room, RemoteParticipant participant) {
            }

            @Override
            public void onParticipantDisconnected(MilatroRoom room, RemoteParticipant participant) {
            }

            @Override
            public void onVideoTrackAdded(MilatroRoom room, MilatroVideoTrack track) {
                if (!call.outgoing) {
                    RoomCallSignalingHandler.subscribe(call, room, track, call.listener);
                }
            }

            @Override
            public void onVideoTrackRemoved(MilatroRoom room, MilatroVideoTrack track) {
            }

            @Override
            public void onMessage(MilatroRoom room, JSONObject msg, RemoteParticipant from) {
            }

            @Override
            public void onVideoTrackNotification(RemoteParticipant participant, MilatroVideoTrack track) {
            }
        });
    }

    static List<PeerConnection.IceServer> peerIceServers() {
        List<PeerConnection.IceServer> servers = new ArrayList<>();
        for (IceServer server : iceServers) {
            // The order of iceServers is kept, and each server's urls, username and credential are
            // passed through unchanged.
            servers.add(new PeerConnection.IceServer(server.urls, server.username, server.credential));
        }
        return servers;
    }
}
