/*
 * Declares what a room reports to its listener. This covers the join result, leaving, participants
 * arriving and going, tracks added and removed, room messages, and track on/off notifications.
 */
package com.milatro.listener;

import com.milatro.exception.MilatroError;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;
import com.milatro.video.RemoteParticipant;

import org.json.JSONObject;

/** Events of a video room. Callbacks come on the client's executor thread. */
public interface MilatroRoomListener {

    void onConnected(MilatroRoom room);

    /** The server refused the join; the error code is its r. */
    void onError(MilatroRoom room, MilatroError error);

    /**
     * Comes through RoomDisconnectHandler after MilatroRoom.leave, which has already set the
     * room's state to DISCONNECTED.
     */
    void onDisconnected(MilatroRoom room);

    void onParticipantConnected(MilatroRoom room, RemoteParticipant participant);

    void onParticipantDisconnected(MilatroRoom room, RemoteParticipant participant);

    /**
     * MilatroVideo.joinCallRoom relies on this for tracks added after the join. Tracks already
     * present at onConnected are passed to it by hand.
     */
    void onVideoTrackAdded(MilatroRoom room, MilatroVideoTrack track);

    void onVideoTrackRemoved(MilatroRoom room, MilatroVideoTrack track);

    void onMessage(MilatroRoom room, JSONObject msg, RemoteParticipant from);

    /** A remote participant turned a track's audio, video or screen on or off. */
    void onVideoTrackNotification(RemoteParticipant participant, MilatroVideoTrack track);
}
