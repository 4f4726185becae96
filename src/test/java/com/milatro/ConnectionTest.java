/*
 * Runs the client against the stub server and checks connection handling: authentication, a
 * rejected signature, an expired token, a redirect, a frame split across reads, packets with
 * missing fields, and the heartbeat closing a silent socket. A listener records each event as a
 * string in heard, so tests can assert on order and content. For example, the first login is
 * "connected false", while a reconnect or a later AUTHEN reply is "connected true".
 */
package com.milatro;

import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;

import chat.data.MessageDatabase;
import core.CallbackRegistry;
import protocol.PacketType;
import stubserver.Jwt;
import stubserver.Session;
import stubserver.StubServer;
import transport.Connection;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class ConnectionTest extends ClientTestBase {

    /** What the connection listener heard, in order. */
    private final List<String> heard = new CopyOnWriteArrayList<>();

    private MilatroClient connectWith(String token) {
        MilatroClient client = newClient();
        client.connectionListener = new MilatroConnectionListener() {
            public void onConnectionConnected(MilatroClient c, boolean reconnect) {
                heard.add("connected " + reconnect);
            }

            public void onConnectionError(MilatroClient c, MilatroError error) {
                heard.add("error " + error.getCode() + " " + error.getMessage());
            }

            public void onRequestNewToken(MilatroClient c) {
                heard.add("new token");
            }

            public void onIncomingCall(MilatroCall call) {}

            public void onIncomingCall2(MilatroCall2 call) {}

            public void onCustomMessage(String fromUserId, JSONObject message) {}

            public void onTopicMessage(String userId, JSONObject message) {}
        };
        client.connect(token);
        return client;
    }

    private MilatroClient connected() {
        // Waits for "connected false", the first login, rather than for the client's connected
        // flag.
        MilatroClient client = connectWith(token("alice", false));
        await("connected", () -> heard.contains("connected false"));
        return client;
    }

    @Test
    public void connectAuthenticatesAndStoresTheUser() {
        MilatroClient client = connected();
        assertEquals("alice", client.getUserId());
        assertEquals(1, server.sessions("alice").size());
        assertNotNull(MessageDatabase.getInstance(RuntimeEnvironment.getApplication()).getUser("alice"));
    }

    @Test
    public void badSignatureIsReportedAndNotRetried() throws Exception {
        // An expiry of Long.MAX_VALUE / 2000 seconds lies far in the future, so only the wrong key
        // can fail the token.
        MilatroClient client = connectWith(Jwt.token("other-key", "alice", "alice", false, Long.MAX_VALUE / 2000));
        await("error", () -> !heard.isEmpty());
        Connection first = client.connection;
        await("closed", () -> !first.isOpen());
        // Gives any reconnect time to start; the asserts then show only the one error was heard
        // and the connection object is unchanged.
        Thread.sleep(1500);
        assertEquals(Collections.singletonList("error 10 Invalid signature."), heard);
        assertSame(first, client.connection);
    }

    @Test
    public void expiredTokenAsksForANewOne() {
        // Expiry set a minute in the past.
        connectWith(Jwt.token(KEY, "alice", "alice", false, System.currentTimeMillis() / 1000 - 60));
        await("new token", () -> heard.contains("new token"));
        // The error comes first; the request for a new token follows it.
        assertEquals("error 6 Access token is expired or invalid.", heard.get(0));
    }

    @Test
    public void redirectReachesTheSecondServer() throws Exception {
        StubServer second = new StubServer(0, KEY);
        second.start();
        try {
            // The first server answers with a redirect, so the session must appear only on the
            // second.
            server.redirectTo("tcp://127.0.0.1:" + second.getPort());
            connected();
            assertEquals(1, second.sessions("alice").size());
            assertTrue(server.sessions("alice").isEmpty());
        } finally {
            second.stop();
        }
    }

    @Test
    public void packetSplitOverTwoReadsIsDecodedWhole() throws Exception {
        connected();
        // A second AUTHEN reply for the same user, which the client reports as "connected true".
        byte[] frame = Session.frame(PacketType.AUTHEN, new JSONObject().put("r", 0).put("userId", "alice").put("connectionId", 7));
        Session session = server.sessions("alice").get(0);
        // Twelve bytes are the 8-byte header plus the first 4 payload bytes, so the client must
        // buffer a partial frame.
        session.write(Arrays.copyOf(frame, 12));
        // Pauses so the two halves most likely arrive in separate reads.
        Thread.sleep(300);
        session.write(Arrays.copyOfRange(frame, 12, frame.length));
        await("the reply", () -> heard.contains("connected true"));
    }

    @Test
    public void packetsLackingWhatTheirHandlerReadsAreDropped() throws Exception {
        connected();
        Session session = server.sessions("alice").get(0);
        for (PacketType type : new PacketType[]{PacketType.MSG_FROM_OTHER_DEVICE, PacketType.CHAT_TRANSFER_RESPONSE,
                PacketType.PUSH_DEVICE_TOKEN_REGISTER, PacketType.VIDEO_PUBLISH_TRACK}) {
            // A null body gives frames with no payload, so each handler finds none of the fields
            // it reads.
            session.write(Session.frame(type, null));
        }
        session.send(PacketType.MSG_FROM_OTHER_DEVICE, new JSONObject().put("type", "CALL_END"));
        session.send(PacketType.MSG_FROM_OTHER_DEVICE, new JSONObject().put("type", "CALL2_STATE"));
        // Bodies with some of the fields, but not all that their handlers read.
        session.send(PacketType.VIDEO_ENDPOINT_SDP_FROM_SERVER, new JSONObject().put("localTrackId", "t").put("roomId", "r").put("serverPeerConnectionId", "p"));
        // handled after the packets above; ClientTestBase fails the test if one of them threw
        session.send(PacketType.AUTHEN, new JSONObject().put("r", 0).put("userId", "alice").put("connectionId", 7));
        await("the reply after them", () -> heard.contains("connected true"));
    }

    @Test
    public void silentConnectionIsClosedAndTheClientReconnects() throws Exception {
        MilatroClient client = connected();
        Connection first = client.connection;
        // Saved so finally can restore it; the field is static and shared with later tests.
        long keepAlive = CallbackRegistry.keepAliveInterval;
        // HeartbeatThread closes after keepAliveInterval + 15 s of silence: here 0.5 s
        CallbackRegistry.keepAliveInterval = -14500;
        try {
            // Longer than the 500 ms threshold, so the next check sees silence.
            Thread.sleep(700);
            // wakes the heartbeat from its 15 s sleep for one check
            client.heartbeatThread.interrupt();
            await("reconnected", () -> heard.contains("connected true"));
        } finally {
            CallbackRegistry.keepAliveInterval = keepAlive;
        }
        assertFalse(first.isOpen());
        assertNotSame(first, client.connection);
        // The server drops the closed session, leaving only the new one.
        await("the old session gone", () -> server.sessions("alice").size() == 1);
    }
}
