/*
 * Drives MilatroCall between clients connected to the stub server, covering app-to-app and
 * app-to-phone calls, rejection, early hangup, queued SDP, DTMF, call info, hold, transfer,
 * statistics, multiple devices and upgrade to video. Callers get a Listener named "a"; callees get
 * one named after their user id, installed by user()'s incoming-call callback, which also stores
 * the call in received and may ring at once. Every callback writes a "who:event" string to events,
 * and has() waits for one exact string. Some tests inject server packets with sendTo, or put
 * entries into the client's request maps, to reach reply paths directly.
 */
package com.milatro.call;

import com.milatro.ClientTestBase;
import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.listener.StatusListener;

import core.CallbackRegistry;
import core.LocalStorage;
import protocol.PacketType;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CallTest extends ClientTestBase {

    private static final String PHONE = "+84901234567";
    /**
     * The %s is filled with "" for an audio-only offer, or with " video" to add a video stream to
     * the BUNDLE group.
     */
    private static final String SDP = "v=0\r\na=group:BUNDLE audio%s\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n";

    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Keyed by client object rather than user id, because two clients can both be "b" in the
     * multi-device test.
     */
    private final Map<MilatroClient, MilatroCall> received = new ConcurrentHashMap<>();
    /**
     * Written by the test and read in the incoming-call callback; false stops the callee from
     * sending ringing.
     */
    private volatile boolean ring = true;

    @Test
    public void callBetweenAppUsersIsAnsweredAndHungUp() {
        MilatroClient a = user("a");
        MilatroClient b = user("b");
        MilatroCall call = talk(a, b);
        MilatroCall in = received.get(b);
        // containsAll checks that each event happened, in any order.
        assertTrue(events.containsAll(List.of("a:RINGING", "a:ANSWERED", "a:stream", "b:stream")));
        assertEquals(call, a.calls.get(call.callId));
        in.hangup();
        has("a:ENDED");
        // The callee's hangup must end the caller's call and empty both clients' call maps.
        await("both released", () -> a.calls.isEmpty() && b.calls.isEmpty() && call.ended);
    }

    @Test
    public void callToPhoneNumberIsAnsweredByThePhone() {
        MilatroCall call = dial(user("a"), PHONE);
        has("a:media:CONNECTED");
        assertTrue(events.contains("a:RINGING") && events.contains("a:ANSWERED"));
        assertTrue(call.isAppToPhoneCall());
        // 1000 is the status the video test later waits for as its sign that media is up.
        assertEquals(1000, call.getCallStatus());
    }

    @Test
    public void rejectedCallEndsAfterCallerHearsBusy() {
        MilatroClient a = user("a");
        MilatroClient b = user("b");
        MilatroCall call = dial(a, "b");
        has("b:incoming");
        // The callee's reject reaches the caller as BUSY, and the caller's call then ends.
        received.get(b).reject(status("reject"));
        has("reject:ok");
        has("a:BUSY");
        await("call ended", () -> call.ended && a.calls.isEmpty());
    }

    @Test
    public void callHungUpBeforeServerAnswerEndsAtOnce() {
        MilatroClient a = user("a");
        user("b");
        // b does not ring, and hears the caller's cancel all the same.
        ring = false;
        // a's handlers wait, so the server's reply is handled after the hangup.
        Semaphore gate = new Semaphore(0);
        // The blocking task holds a's handlers until release, so the hangup runs before the
        // server's start reply is handled.
        a.executor.execute(gate::acquireUninterruptibly);
        MilatroCall call = dial(a, "b");
        call.hangup();
        gate.release();
        assertTrue(call.ended);
        // 487 is the status a call ends with when hung up before the server answered.
        assertEquals(487, call.getCallStatus());
        // The server's reply then ends it on the server, which tells the callee.
        has("b:ENDED");
        assertTrue(a.calls.isEmpty());
    }

    @Test
    public void startReplyWithoutIceServersStillStartsTheCall() throws Exception {
        MilatroClient a = user("a");
        MilatroCall call = new MilatroCall(a, "a", "b");
        call.listener = new Listener("a");
        // The call is registered under a fresh request id, so the hand-built CALL_START reply (r
        // 0, no ICE servers) is matched to it.
        int requestId = CallbackRegistry.nextRequestId();
        a.callsByRequestId.put(requestId, call);
        server.sendTo("a", PacketType.CALL_START, new JSONObject().put("r", 0).put("requestId", requestId)
                .put("callId", "c1").put("toType", "internal"));
        has("a:CALLING");
        assertEquals(call, a.calls.get("c1"));
    }

    @Test
    public void sdpBeforeAnswerIsQueuedAndAppliedOn200() throws Exception {
        MilatroClient a = user("a");
        user("b");
        MilatroCall call = dial(a, "b");
        has("a:RINGING");
        JSONObject sdp = new JSONObject().put("type", "answer").put("sdp", String.format(SDP, ""));
        JSONObject candidate = new JSONObject().put("sdpMid", "audio").put("sdpMLineIndex", 0).put("candidate", "candidate:1 1 udp 1 127.0.0.1 9 typ host");
        // The SDP and candidate for device "x" arrive before any 200, so they are queued under the
        // key callId + "x".
        server.sendTo("a", PacketType.CALL_SDP_CANDIDATE_FROM_SERVER, new JSONObject().put("callId", call.callId).put("deviceId", "x").put("type", "sdp").put("data", sdp.toString()));
        server.sendTo("a", PacketType.CALL_SDP_CANDIDATE_FROM_SERVER, new JSONObject().put("callId", call.callId).put("deviceId", "x").put("type", "candidate").put("data", candidate.toString()));
        await("queued", () -> a.pendingCandidates.containsKey(call.callId + "x"));
        assertTrue(a.pendingSdps.containsKey(call.callId + "x"));
        assertFalse(events.contains("a:media:CONNECTED"));
        // A 200 for device "x" applies the queued SDP and candidates, and only then does media
        // connect.
        server.sendTo("a", PacketType.CALL_STATE_FROM_SERVER, new JSONObject().put("callId", call.callId).put("code", 200).put("deviceId", "x"));
        has("a:media:CONNECTED");
        assertTrue(a.pendingSdps.isEmpty());
    }

    @Test
    public void dtmfReachesServerAndFailsForUnknownCall() {
        MilatroClient a = user("a");
        MilatroCall call = dial(a, PHONE);
        has("a:ANSWERED");
        call.sendDTMF("12#", status("dtmf"));
        has("dtmf:ok");
        call.hangup();
        await("released", () -> a.calls.isEmpty());
        // Once released, the call id is unknown to the server, so DTMF fails with code 1.
        call.sendDTMF("3", status("late"));
        has("late:error:1");
    }

    @Test
    public void callInfoReachesTheOtherSide() throws Exception {
        MilatroClient a = user("a");
        user("b");
        MilatroCall call = dial(a, "b");
        has("a:RINGING");
        call.sendCallInfo(new JSONObject().put("k", 1), status("info"));
        has("info:ok");
        // The callee's listener logs the info object as JSON text.
        has("b:info:{\"k\":1}");
    }

    @Test
    public void callIsHeldAndUnheld() {
        MilatroCall call = dial(user("a"), PHONE);
        has("a:ANSWERED");
        call.hold(true, status("hold"));
        has("hold:ok");
        call.hold(false, status("unhold"));
        has("unhold:ok");
    }

    @Test
    public void transferEndsOurLegAndRingsTheTarget() {
        MilatroClient a = user("a");
        MilatroClient c = user("c");
        MilatroCall call = dial(a, PHONE);
        has("a:ANSWERED");
        call.transfer("c", status("transfer"));
        has("transfer:ok");
        has("a:ENDED");
        has("c:incoming");
        // The transferred call shows the original phone number as its caller.
        assertEquals(PHONE, received.get(c).from);
        received.get(c).answer(status("answer"));
        has("c:media:CONNECTED");
        // A call built with the id "no-such-call" is refused with code 1 and "Call not found.";
        // only the "unknown" tag logs the message.
        new MilatroCall(a, "no-such-call", "a", "b").transfer("c", status("unknown"));
        has("unknown:error:1:Call not found.");
    }

    @Test
    public void mutedCallKeepsItsStatistics() throws Exception {
        MilatroClient a = user("a");
        MilatroCall call = talk(a, user("b"));
        call.setMute(true);
        call.hangup();
        // Statistics are stored after hangup; a sample with audioLevel 0 shows the muted period
        // was still recorded.
        await("stats", () -> LocalStorage.getInstance(a.context).get("stats") != null
                && LocalStorage.getInstance(a.context).get("stats").contains("\"audioLevel\":0}"));
        // The first stored entry maps the call id to its samples, and each sample holds one key
        // whose value is the stats report.
        JSONArray samples = new JSONArray(LocalStorage.getInstance(a.context).get("stats")).getJSONObject(0).getJSONArray(call.callId);
        JSONObject sample = samples.getJSONObject(0);
        JSONObject values = sample.getJSONObject(sample.keys().next());
        assertEquals("inbound-rtp", values.getJSONObject("IT-audio").getString("type"));
    }

    @Test
    public void answerOnOneDeviceIsHeardOnTheOther() {
        MilatroClient a = user("a");
        MilatroClient b1 = user("b");
        MilatroClient b2 = user("b");
        dial(a, "b");
        // Both "b" devices ring, so the caller hears RINGING twice.
        await("both devices rang", () -> received.containsKey(b1) && received.containsKey(b2) && events.stream().filter("a:RINGING"::equals).count() == 2);
        received.get(b1).answer(status("answer"));
        // b2 learns through onHandledOnAnotherDevice that b1 answered, and then releases its own
        // call.
        has("b:other:ANSWERED");
        await("released on b2", () -> b2.calls.isEmpty());
        has("a:media:CONNECTED");
    }

    @Test
    public void sdpNamingVideoTurnsAudioCallIntoVideoCall() throws Exception {
        MilatroClient a = user("a");
        MilatroCall call = dial(a, PHONE);
        await("media up", () -> call.getCallStatus() == 1000);
        assertFalse(call.isVideoCall());
        JSONObject offer = new JSONObject().put("type", "offer").put("sdp", String.format(SDP, " video"));
        // An offer from the phone side that names video in BUNDLE must switch the call to video.
        server.sendTo("a", PacketType.CALL_SDP_CANDIDATE_FROM_SERVER, new JSONObject().put("callId", call.callId).put("deviceId", "phone").put("type", "sdp").put("data", offer.toString()));
        await("video stream", () -> call.remoteStream != null && call.remoteStream.video);
        assertTrue(call.isVideoCall());
    }

    /** a calls b; b (auto-ringing) answers; both media connected. */
    private MilatroCall talk(MilatroClient a, MilatroClient b) {
        MilatroCall call = dial(a, b.userId);
        has("a:RINGING");
        received.get(b).answer(status("answer"));
        has("a:media:CONNECTED");
        has("b:media:CONNECTED");
        return call;
    }

    private MilatroCall dial(MilatroClient from, String to) {
        MilatroCall call = new MilatroCall(from, from.userId, to);
        // Every caller's listener is named "a", so caller events read "a:..." whoever dials.
        call.listener = new Listener("a");
        call.makeCall();
        return call;
    }

    /** A connected user whose incoming calls ring at once and report to a Listener named after the user. */
    private MilatroClient user(String id) {
        MilatroClient client = connect(id);
        client.connectionListener = new MilatroConnectionListener() {
            public void onConnectionConnected(MilatroClient c, boolean reconnecting) {}
            public void onConnectionError(MilatroClient c, MilatroError error) {}
            public void onRequestNewToken(MilatroClient c) {}
            public void onIncomingCall2(MilatroCall2 call) {}
            public void onCustomMessage(String fromUserId, JSONObject message) {}
            public void onTopicMessage(String userId, JSONObject message) {}

            public void onIncomingCall(MilatroCall call) {
                // Named after the user id, so both "b" devices log events as "b:...".
                call.listener = new Listener(id);
                received.put(client, call);
                if (ring) {
                    call.ringing(status(id + ":ring"));
                }
                events.add(id + ":incoming");
            }
        };
        return client;
    }

    private void has(String event) {
        await(event, () -> events.contains(event));
    }

    private StatusListener status(String tag) {
        return new StatusListener() {
            public void onSuccess() {
                events.add(tag + ":ok");
            }

            public void onError(MilatroError error) {
                // Only the "unknown" tag appends the error message; other tags log just the code.
                events.add(tag + ":error:" + error.getCode() + (tag.equals("unknown") ? ":" + error.getMessage() : ""));
            }
        };
    }

    /**
     * Each callback writes who, then the state, event or payload, so tests can wait on exact
     * strings.
     */
    private class Listener implements MilatroCall.MilatroCallListener {
        private final String who;

        Listener(String who) {
            this.who = who;
        }

        public void onSignalingStateChange(MilatroCall call, MilatroCall.SignalingState state, String status, int sipCode, String sipReason) {
            events.add(who + ":" + state);
        }

        public void onHandledOnAnotherDevice(MilatroCall call, MilatroCall.SignalingState state, String message) {
            events.add(who + ":other:" + state);
        }

        public void onError(MilatroCall call, int code, String message) {
            events.add(who + ":error:" + code);
        }

        public void onCallInfo(MilatroCall call, JSONObject info) {
            events.add(who + ":info:" + info);
        }

        public void onMediaStateChange(MilatroCall call, MilatroCall.MediaState state) {
            events.add(who + ":media:" + state);
        }

        public void onRemoteStream(MilatroCall call) {
            events.add(who + ":stream");
        }
    }
}
