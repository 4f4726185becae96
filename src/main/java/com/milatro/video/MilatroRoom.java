/*
 * Holds the client-side state of one joined video room and sends its track and room requests.
 * Every request is built by request(), which stamps requestId and roomId, adds the track's server
 * and local ids when a track is given, and files the StatusListener in CallbackRegistry under that
 * requestId. The packet then goes on client.sendThread. publish and subscribe give the track a
 * fresh random localTrackId. unpublish, unsubscribe and leave release peer connections locally
 * without waiting for the server's reply. The tracks and participants maps are shared with the
 * packet handlers that fill them.
 */
package com.milatro.video;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.listener.StatusListener;

import core.CallbackRegistry;
import protocol.Packet;
import protocol.PacketType;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A video room this client joins with a room token (see MilatroVideo.connect). The handlers fill
 * it from the server's replies and events.
 */
public class MilatroRoom {

    public enum State { CONNECTED, DISCONNECTED }

    public final MilatroClient client;
    public String roomId;
    /**
     * Starts DISCONNECTED. MilatroCall2.end leaves the room only when this reads CONNECTED.
     */
    public State state = State.DISCONNECTED;
    public boolean record;
    public LocalParticipant localParticipant;
    /** participants by userId */
    public final Map<String, RemoteParticipant> participants = new ConcurrentHashMap<>();
    public MilatroRoomListener listener;
    /**
     * Remote tracks by server id (by local id once subscribed); published tracks by local id. A
     * HashMap underneath, as VideoTrackRemovedHandler removes a null local id.
     */
    public final Map<String, MilatroVideoTrack> tracks = Collections.synchronizedMap(new HashMap<>());

    public MilatroRoom(MilatroClient client, MilatroRoomListener listener) {
        this.client = client;
        this.listener = listener;
    }

    public RemoteParticipant getParticipant(String userId) {
        return participants.get(userId);
    }

    /** The remote tracks, which a room call subscribes to. */
    public List<MilatroVideoTrack> getRemoteTracks() {
        // Works on the snapshot from getTracks, so tracks added afterwards are not in the returned
        // list.
        List<MilatroVideoTrack> remote = new ArrayList<>();
        for (MilatroVideoTrack track : getTracks()) {
            if (!track.isLocal()) {
                remote.add(track);
            }
        }
        return remote;
    }

    /** Every track of the room, local and remote. */
    public List<MilatroVideoTrack> getTracks() {
        // ArrayList copies through values().toArray, which the synchronized view performs under
        // its lock. Callers can iterate the copy while handlers change the map.
        return new ArrayList<>(tracks.values());
    }

    /** Publishes a local track; PublishTrackResponseHandler then starts its peer connection. */
    public void publish(MilatroVideoTrack track, StatusListener listener) {
        int requestId = CallbackRegistry.nextRequestId();
        // These are set before request() builds the packet, so the packet carries the new
        // localTrackId, and the track knows its client and room.
        track.client = client;
        track.roomId = roomId;
        track.localTrackId = UUID.randomUUID().toString();
        Packet packet = request(PacketType.VIDEO_PUBLISH_TRACK, requestId, listener, track);
        put(packet, "audio", track.audio);
        put(packet, "video", track.video);
        put(packet, "screen", track.screen);
        // The track goes into both maps before the packet is queued, so the reply handler finds it
        // by requestId however fast the reply comes.
        tracks.put(track.localTrackId, track);
        client.pendingPublishTracks.put(requestId, track);
        client.sendThread.enqueue(packet);
    }

    /** Stops publishing a local track and closes its peer connection. */
    public void unpublish(MilatroVideoTrack track, StatusListener listener) {
        Packet packet = request(PacketType.VIDEO_UNPUBLISH_TRACK, CallbackRegistry.nextRequestId(), listener, track);
        // The packet is built first, so it holds the track's ids as they were before the track is
        // removed and released.
        tracks.remove(track.localTrackId);
        track.release();
        client.sendThread.enqueue(packet);
    }

    /** Receives a remote track; SubscribeTrackHandler then starts its peer connection. */
    public void subscribe(MilatroVideoTrack track, MilatroVideoTrack.Options options, StatusListener listener) {
        // Each subscribe makes a new localTrackId. The map entry stays under the server id here;
        // unsubscribe later moves it back from the local id to track.id.
        track.localTrackId = UUID.randomUUID().toString();
        track.options = options;
        Packet packet = request(PacketType.VIDEO_SUBSCRIBE_TRACK, CallbackRegistry.nextRequestId(), listener, track);
        // options must not be null: its audio field is read here and would throw
        // NullPointerException.
        put(packet, "audio", options.audio);
        put(packet, "video", options.video);
        client.sendThread.enqueue(packet);
    }

    /** Stops receiving a remote track; it stays in the room under its server id. */
    public void unsubscribe(MilatroVideoTrack track, StatusListener listener) {
        Packet packet = request(PacketType.VIDEO_UNSUBSCRIBE_TRACK, CallbackRegistry.nextRequestId(), listener, track);
        tracks.remove(track.localTrackId);
        track.release();
        // The track is filed again under its server id, so the room still lists it and it can be
        // subscribed to again.
        tracks.put(track.id, track);
        client.sendThread.enqueue(packet);
    }

    /** Leaves the room; RoomDisconnectHandler reports it disconnected. releaseTracks closes every peer connection. */
    public void leave(boolean releaseTracks, StatusListener listener) {
        // With releaseTracks false, the peer connections stay open. In both cases the tracks map
        // keeps its entries.
        Packet packet = request(PacketType.VIDEO_LEFT_ROOM, CallbackRegistry.nextRequestId(), listener, null);
        if (releaseTracks) {
            for (MilatroVideoTrack track : getTracks()) {
                track.release();
            }
        }
        // The state changes before the packet is even queued, so end() and other checks treat the
        // room as left at once.
        state = State.DISCONNECTED;
        client.sendThread.enqueue(packet);
    }

    /** Sends a message to the room's other participants. */
    public void sendMessage(JSONObject msg, StatusListener listener) {
        Packet packet = request(PacketType.VIDEO_ROOM_SEND_MSG, CallbackRegistry.nextRequestId(), listener, null);
        put(packet, "msg", msg);
        client.sendThread.enqueue(packet);
    }

    private Packet request(PacketType type, int requestId, StatusListener listener, MilatroVideoTrack track) {
        Packet packet = new Packet(type);
        put(packet, "requestId", requestId);
        put(packet, "roomId", roomId);
        // Room-level requests pass null and carry no track ids.
        if (track != null) {
            put(packet, "serverTrackId", track.id);
            put(packet, "localTrackId", track.localTrackId);
        }
        if (listener != null) {
            // Every caller registers the listener here before queuing the packet, so a reply
            // cannot arrive ahead of the registration.
            CallbackRegistry.statusListeners.put(requestId, listener);
        }
        return packet;
    }

    static void put(Packet packet, String key, Object value) {
        try {
            packet.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
