package com.milatro.video;

import com.milatro.ClientTestBase;
import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.listener.StatusListener;

import org.json.JSONObject;
import org.junit.Test;

import protocol.PacketType;
import stubserver.RoomService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Video rooms and room calls through real clients and the server stand-in. */
public class RoomTest extends ClientTestBase {

    /** Records room, call and connection events as short strings. */
    static class Rec implements MilatroRoomListener, MilatroCall2.MilatroCallListener, MilatroConnectionListener {
        /**
         * Listener callbacks add to this list while tests search it, hence a CopyOnWriteArrayList.
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        /**
         * Written by onIncomingCall2 on the client's side and polled by the test, so it is
         * volatile.
         */
        volatile MilatroCall2 incoming;

        boolean has(String event) {
            return events.contains(event);
        }

        public void onConnected(MilatroRoom room) {
            events.add("connected");
        }

        public void onError(MilatroRoom room, MilatroError error) {
            events.add("error " + error.getCode());
        }

        public void onDisconnected(MilatroRoom room) {
            events.add("disconnected");
        }

        public void onParticipantConnected(MilatroRoom room, RemoteParticipant p) {
            events.add("joined " + p.userId);
        }

        public void onParticipantDisconnected(MilatroRoom room, RemoteParticipant p) {
            events.add("left " + p.userId);
        }

        public void onVideoTrackAdded(MilatroRoom room, MilatroVideoTrack track) {
            events.add("added " + track.getId());
        }

        public void onVideoTrackRemoved(MilatroRoom room, MilatroVideoTrack track) {
            events.add("removed " + track.getId());
        }

        public void onMessage(MilatroRoom room, JSONObject msg, RemoteParticipant from) {
            events.add("msg " + msg.optString("text") + " " + from.userId);
        }

        public void onVideoTrackNotification(RemoteParticipant p, MilatroVideoTrack track) {
            // Gives entries such as "state alice false true" for audio off and video on.
            events.add("state " + p.userId + " " + track.audio + " " + track.video);
        }

        public void onSignalingStateChange(MilatroCall2 call, MilatroCall2.SignalingState state, String reason, int sipCode, String sipReason) {
            // Only the state name is kept, matching the awaited CALLING, RINGING, ANSWERED, BUSY
            // and ENDED.
            events.add(state.name());
        }

        public void onHandledOnAnotherDevice(MilatroCall2 call, MilatroCall2.SignalingState state, String description) {}

        public void onError(MilatroCall2 call, int code, String description) {}

        public void onCallInfo(MilatroCall2 call, JSONObject info) {}

        public void onRemoteStream(MilatroCall2 call) {
            events.add("remote stream");
        }

        public void onVideoTrackAdded(MilatroVideoTrack track) {}

        public void onMediaStateChange(MilatroCall2 call, MilatroCall2.MediaState state) {
            events.add("media " + state);
        }

        public void onConnectionConnected(MilatroClient client, boolean reconnect) {}

        public void onConnectionError(MilatroClient client, MilatroError error) {}

        public void onRequestNewToken(MilatroClient client) {}

        public void onIncomingCall(MilatroCall call) {}

        /**
         * Making this Rec the call's listener sends the callee's call events to the same events
         * list as its room events.
         */
        public void onIncomingCall2(MilatroCall2 call) {
            call.setListener(this);
            incoming = call;
        }

        public void onCustomMessage(String fromUserId, JSONObject message) {}

        public void onTopicMessage(String userId, JSONObject message) {}
    }

    /**
     * a records alice's side and b bob's; JUnit makes a new instance for each test method, so
     * every test starts with empty lists.
     */
    private final Rec a = new Rec();
    private final Rec b = new Rec();
    private MilatroClient alice;
    private MilatroClient bob;
    private MilatroRoom roomA;
    private MilatroRoom roomB;

    private RoomService rooms() {
        return (RoomService) server.services.get("room");
    }

    /**
     * Records the label on success and label plus code on failure, so an await on the bare label
     * never holds after an error.
     */
    private StatusListener ok(Rec rec, String what) {
        return new StatusListener() {
            public void onSuccess() {
                rec.events.add(what);
            }

            public void onError(MilatroError error) {
                rec.events.add(what + " error " + error.getCode());
            }
        };
    }

    /** alice, then bob, join room r1. */
    private void joinBoth() {
        // The room is created directly on the server, and both clients join with the token it
        // returns.
        String token = rooms().createRoom("r1");
        alice = connect("alice");
        bob = connect("bob");
        roomA = MilatroVideo.connect(alice, token, a);
        // alice must be in before bob joins, so the "joined bob" she records proves she heard a
        // later arrival.
        await("alice in", () -> a.has("connected"));
        roomB = MilatroVideo.connect(bob, token, b);
        await("bob in, alice hears it", () -> b.has("connected") && a.has("joined bob"));
    }

    /** alice publishes a camera track, which bob hears of. */
    private MilatroVideoTrack publish() {
        MilatroVideoTrack track = new MilatroVideoTrack(true, true, false);
        roomA.publish(track, ok(a, "published"));
        await("published", () -> a.has("published"));
        // The remote side finds the track under the same id the publisher gave it.
        await("bob hears the track", () -> b.has("added " + track.getId()));
        return track;
    }

    @Test
    public void joinHearParticipantsAndLeave() {
        joinBoth();
        assertEquals("r1", roomB.roomId);
        assertTrue(roomB.localParticipant.permissionPublish);
        assertEquals("alice", roomB.getParticipant("alice").userId);
        roomB.leave(true, ok(b, "left"));
        await("left", () -> b.has("left") && b.has("disconnected") && a.has("left bob"));
        assertEquals(MilatroRoom.State.DISCONNECTED, roomB.state);
        // Leaving removes the room from bob's client as well as from the room's state.
        assertTrue(bob.rooms.isEmpty());
    }

    @Test
    public void badRoomTokenReachesOnError() {
        alice = connect("alice");
        // An unknown token ends in onError with code 1, and no room is kept on the client.
        MilatroVideo.connect(alice, "bad", a);
        await("error", () -> a.has("error 1"));
        assertTrue(alice.rooms.isEmpty());
    }

    @Test
    public void publishedTrackConnectsAndReachesOthers() {
        joinBoth();
        MilatroVideoTrack track = publish();
        await("media up", () -> track.mediaState == MilatroVideoTrack.MediaState.CONNECTED);
        // The remote track is one object, held both in the participant's map and in the room's
        // map.
        MilatroVideoTrack remote = roomB.getParticipant("alice").tracks.get(track.getId());
        assertSame(remote, roomB.tracks.get(track.getId()));
        assertEquals("alice", remote.getUserId());
        assertFalse(remote.isLocal());
    }

    @Test
    public void subscribeAndUnsubscribe() {
        joinBoth();
        MilatroVideoTrack remote = roomB.tracks.get(publish().getId());
        remote.setListener(new MilatroVideoTrack.Listener() {
            public void onMediaAvailable() {
                b.events.add("available");
            }

            public void onMediaStateChange(MilatroVideoTrack.MediaState state) {
                b.events.add("media " + state);
            }
        });
        // Options().video(false) subscribes without video, so the remote description checked below
        // carries no m=video section.
        roomB.subscribe(remote, new MilatroVideoTrack.Options().video(false), ok(b, "subscribed"));
        await("media", () -> b.has("subscribed") && b.has("available") && b.has("media CONNECTED"));
        // While subscribed the track is also found under its localTrackId; after unsubscribing it
        // is still found under its published id.
        assertSame(remote, roomB.tracks.get(remote.localTrackId));
        assertFalse(remote.peerConnection.getRemoteDescription().description.contains("m=video"));
        roomB.unsubscribe(remote, ok(b, "unsubscribed"));
        await("unsubscribed", () -> b.has("unsubscribed") && b.has("media DISCONNECTED"));
        assertSame(remote, roomB.tracks.get(remote.getId()));
    }

    @Test
    public void unpublishedTrackIsGoneFromRoomAndPublisher() throws Exception {
        joinBoth();
        MilatroVideoTrack track = publish();
        roomA.unpublish(track, ok(a, "unpublished"));
        await("removed", () -> a.has("unpublished") && b.has("removed " + track.getId()));
        assertTrue(roomB.getTracks().isEmpty());
        assertTrue(roomB.getParticipant("alice").tracks.isEmpty());
        assertTrue(roomA.getTracks().isEmpty());
        // A candidate for the track that comes after it is gone is dropped; ClientTestBase fails
        // the test if it threw.
        server.sendTo("alice", PacketType.VIDEO_ENDPOINT_CANDIDATE_FROM_SERVER, new JSONObject().put("roomId", "r1").put("localTrackId", track.localTrackId)
                .put("data", new JSONObject().put("sdpMid", "0").put("sdpMLineIndex", 0).put("candidate", "candidate:1").toString()));
        // Awaiting this reply gives the candidate packet, sent earlier, time to be handled before
        // the test ends.
        roomA.sendMessage(new JSONObject(), ok(a, "handled after it"));
        await("handled after it", () -> a.has("handled after it"));
    }

    @Test
    public void roomMessage() throws Exception {
        joinBoth();
        roomA.sendMessage(new JSONObject().put("text", "hi"), ok(a, "sent"));
        await("message", () -> a.has("sent") && b.has("msg hi alice"));
    }

    @Test
    public void trackStateReachesSubscribers() {
        joinBoth();
        MilatroVideoTrack track = publish();
        MilatroVideoTrack remote = roomB.tracks.get(track.getId());
        roomB.subscribe(remote, new MilatroVideoTrack.Options(), ok(b, "subscribed"));
        await("subscribed", () -> b.has("subscribed"));
        // Bob's side sees audio false and video true, recorded as "state alice false true", and
        // remote.audio turns false.
        track.setEnabled(false, true);
        await("state", () -> b.has("state alice false true"));
        assertFalse(remote.audio);
    }

    @Test
    public void roomDeletedReportsDisconnected() throws Exception {
        joinBoth();
        // Deleting the room on the server disconnects both members with no leave call.
        rooms().deleteRoom("r1");
        await("disconnected", () -> a.has("disconnected") && b.has("disconnected"));
    }

    /** alice makes a video call to bob, who hears the invite; alice's side is in the call's room. */
    private MilatroCall2 call() {
        alice = connect("alice");
        bob = connect("bob");
        // bob's Rec becomes his connection listener, so onIncomingCall2 captures the invite.
        bob.connectionListener = b;
        MilatroCall2 call = new MilatroCall2(alice, "alice", "bob");
        call.setVideoCall(true);
        call.setListener(a);
        call.makeCall();
        // Besides the invite and CALLING, the wait requires the caller's call room to be connected
        // before anyone answers.
        await("invite", () -> b.incoming != null && a.has("CALLING")
                && call.room.state == MilatroRoom.State.CONNECTED);
        assertEquals(call.callId, b.incoming.getCallId());
        assertTrue(b.incoming.isVideoCall());
        return call;
    }

    private void answer(MilatroCall2 call) {
        // The caller records RINGING after ringing and ANSWERED after answer, in that order.
        b.incoming.ringing(null);
        await("ringing", () -> a.has("RINGING"));
        b.incoming.answer(ok(b, "answered"));
        await("answered", () -> b.has("answered") && a.has("ANSWERED"));
    }

    @Test
    public void answeredVideoCallGivesEachSideTheOthersStream() {
        MilatroCall2 call = call();
        answer(call);
        await("stream", () -> a.has("remote stream") && a.has("media CONNECTED"));
        // Each side's remoteTrack belongs to the other user, and the caller's carries video.
        assertEquals("bob", call.remoteTrack.getUserId());
        assertTrue(call.remoteTrack.video);
        await("callee's stream", () -> b.has("remote stream") && b.has("media CONNECTED"));
        assertEquals("alice", b.incoming.remoteTrack.getUserId());
    }

    @Test
    public void rejectedCallEndsCaller() {
        MilatroCall2 call = call();
        b.incoming.reject(null);
        // The call leaves its room, then is forgotten: both are awaited.
        await("busy", () -> a.has("BUSY") && call.room.state == MilatroRoom.State.DISCONNECTED && alice.call2Map.isEmpty());
        // bob's call is forgotten too, not just alice's.
        assertTrue(bob.call2Map.isEmpty());
    }

    @Test
    public void endedCallReachesOtherSide() {
        MilatroCall2 call = call();
        answer(call);
        call.hangup();
        // Bob's call is held in a local for the condition below.
        MilatroCall2 incoming = b.incoming;
        await("ended", () -> b.has("ENDED") && incoming.room.state == MilatroRoom.State.DISCONNECTED && bob.call2Map.isEmpty());
    }

    @Test
    public void cancelledInviteEndsCallee() {
        MilatroCall2 call = call();
        // Hanging up before an answer cancels the invite: bob's call never got a room and ends
        // with status 487.
        call.hangup();
        await("cancelled", () -> b.has("ENDED") && bob.call2Map.isEmpty());
        assertNull(b.incoming.room);
        assertEquals(487, b.incoming.getCallStatus());
    }
}
