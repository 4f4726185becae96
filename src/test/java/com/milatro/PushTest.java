/*
 * Tests push-token registration, custom and topic messages, call-stats upload and media upload
 * against the stub push service's HTTP endpoint. Before each test, the client's base URL and
 * call-trace-log URL are pointed at that endpoint, and the endpoint is stopped after the test. The
 * status and connection listeners built here write plain strings into heard. Each test then waits
 * for an exact string or checks the stub's recorded tokens, request counts, trace logs and upload
 * directory. Stored state is read back through LocalStorage, under the same keys the client uses.
 */
package com.milatro;

import android.graphics.Bitmap;

import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;
import com.milatro.common.MediaUtils;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Message;

import core.LocalStorage;
import core.ServerConfig;
import stubserver.ChatService;
import stubserver.PushService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PushTest extends ClientTestBase {

    private PushService push;
    /**
     * The entries take the forms "name ok", "name error code", "user custom from message" and
     * "user topic from message", and awaitHeard matches whole entries. A CopyOnWriteArrayList lets
     * callbacks append while await conditions read, with no locking.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();

    @Before
    public void startHttp() throws Exception {
        push = (PushService) server.services.get("push");
        // Port 0 is passed to startHttp, and the value it returns becomes the port in the base
        // URL.
        String base = "http://127.0.0.1:" + push.startHttp(0, KEY);
        ServerConfig.getInstance().baseUrl = base;
        // Stats uploads in the stats tests go to this path on the same stub, and the stub records
        // them in traceLogs.
        MediaUtils.callTraceLogUrl = base + "/v1/calltracelog";
    }

    @After
    public void stopHttp() {
        // Stopped after every test, so each test's startHttp starts the endpoint again and sets
        // the URLs afresh.
        push.stopHttp();
    }

    private static LocalStorage storage() {
        return LocalStorage.getInstance(RuntimeEnvironment.getApplication());
    }

    private static String registered() {
        // The key is "push_register_" plus the package name; tests look for "\"registered\"" or
        // "fail" in the stored value.
        return storage().get("push_register_" + RuntimeEnvironment.getApplication().getPackageName());
    }

    private StatusListener status(String name) {
        return new StatusListener() {
            public void onSuccess() {
                heard.add(name + " ok");
            }

            public void onError(MilatroError error) {
                // The code is appended, so an empty token refused with code 1 reads "empty error
                // 1".
                heard.add(name + " error " + error.getCode());
            }
        };
    }

    /** A connected client whose custom and topic messages go to heard. */
    private MilatroClient listening(String userId) {
        MilatroClient client = connect(userId);
        client.connectionListener = new MilatroConnectionListener() {
            public void onConnectionConnected(MilatroClient c, boolean reconnect) {}

            public void onConnectionError(MilatroClient c, MilatroError error) {}

            public void onRequestNewToken(MilatroClient c) {}

            public void onIncomingCall(MilatroCall call) {}

            public void onIncomingCall2(MilatroCall2 call) {}

            public void onCustomMessage(String fromUserId, JSONObject message) {
                heard.add(userId + " custom " + fromUserId + " " + message);
            }

            public void onTopicMessage(String fromUserId, JSONObject message) {
                // Only the nested "message" object is logged: publishing {"userId":"news"} yields
                // "bob topic news {\"userId\":\"news\"}".
                heard.add(userId + " topic " + fromUserId + " " + message.optJSONObject("message"));
            }
        };
        return client;
    }

    private void awaitHeard(String what) {
        // The whole entry must match, so "register ok" is not satisfied by "unregister ok".
        await(what, () -> heard.contains(what));
    }

    @Test
    public void registerStoresTheTokenAndAnEmptyOneIsRefused() throws Exception {
        MilatroClient alice = connect("alice");
        alice.registerPushToken("tok-1", status("register"));
        awaitHeard("register ok");
        assertEquals("alice", push.tokens.get("tok-1"));
        await("stored as registered", () -> registered().contains("\"registered\""));

        // An empty token is refused with code 1, and the stored request flips from registered to a
        // value containing "fail".
        alice.registerPushToken("", status("empty"));
        awaitHeard("empty error 1");
        await("stored as failed", () -> registered().contains("fail"));
    }

    @Test
    public void unconfirmedRegistrationIsSentOnEachConnectUntilRegistered() throws Exception {
        // A token stored as "fail" before connecting stands for an earlier failed registration;
        // connecting alone must send it.
        storage().put("push_register_" + RuntimeEnvironment.getApplication().getPackageName(), "tok-2", "fail");
        MilatroClient alice = connect("alice");
        await("registered", () -> registered().contains("\"registered\""));
        assertEquals("alice", push.tokens.get("tok-2"));
        alice.disconnect();

        connect("alice");
        // The second connect must not resend a registered token; the pause gives a resend time to
        // reach the stub, so registerRequests staying at 1 means.
        Thread.sleep(300);
        assertEquals(1, push.registerRequests.get());
    }

    @Test
    public void unregisterRemovesTheTokenAndTheStoredRequest() throws Exception {
        MilatroClient alice = connect("alice");
        alice.registerPushToken("tok-3", status("register"));
        awaitHeard("register ok");
        alice.unregisterPushToken("tok-3", status("unregister"));
        awaitHeard("unregister ok");
        assertNull(push.tokens.get("tok-3"));
        // Pending unregistrations are stored as a JSON array, and "[]" means none remain.
        await("stored request cleared", () -> storage().get("push_unregister").equals("[]"));
    }

    @Test
    public void customMessageReachesTheOtherUser() throws Exception {
        MilatroClient alice = listening("alice");
        listening("bob");
        alice.sendCustomMessage("bob", new JSONObject().put("k", "v"), status("send"));
        awaitHeard("bob custom alice {\"k\":\"v\"}");
        awaitHeard("send ok");

        // carol never connected, so the send is refused with code 1.
        alice.sendCustomMessage("carol", new JSONObject(), status("offline"));
        awaitHeard("offline error 1");
    }

    @Test
    public void topicMessageReachesTheNamedUsers() throws Exception {
        listening("bob");
        push.publish(new JSONArray().put("bob"), new JSONObject().put("userId", "news"));
        awaitHeard("bob topic news {\"userId\":\"news\"}");
    }

    private static JSONArray stats(int count) throws Exception {
        JSONArray entries = new JSONArray();
        for (int i = 0; i < count; i++) {
            // Each entry maps a key to {"rtt": i}; for example stats(2) is
            // [{"1000":{"rtt":0}},{"1001":{"rtt":1}}].
            entries.put(new JSONObject().put(String.valueOf(1000 + i), new JSONObject().put("rtt", i)));
        }
        return entries;
    }

    @Test
    public void storedStatsAreUploadedAfterConnectAndRemoved() throws Exception {
        // Stored stats are an array of objects, each mapping a call id to its entries: here c1
        // with 3 and c2 with 2.
        storage().put("stats", new JSONArray().put(new JSONObject().put("c1", stats(3)))
                .put(new JSONObject().put("c2", stats(2))).toString());
        connect("alice");
        await("both posted and pruned", () -> push.traceLogs.size() == 2 && storage().get("stats") == null);
        // The two posts may arrive in either order, so the c1 log is picked by its call_id.
        JSONObject log = push.traceLogs.get(push.traceLogs.get(0).getString("call_id").equals("c1") ? 0 : 1);
        assertEquals(3, log.getJSONObject("content").getJSONArray("stats").length());
    }

    @Test
    public void longStatsGoInBatchesAndEachPostedBatchIsPruned() throws Exception {
        // With at most 61 entries per post, 130 entries need at least three posts, since 2 × 61 =
        // 122 < 130.
        storage().put("stats", new JSONArray().put(new JSONObject().put("c1", stats(130))).toString());
        connect("alice");
        await("three posts", () -> push.traceLogs.size() == 3);
        int total = 0;
        for (JSONObject log : push.traceLogs) {
            int size = log.getJSONObject("content").getJSONArray("stats").length();
            total += size;
            assertTrue(size <= 61);
        }
        assertEquals(130, total);
        await("all pruned", () -> storage().get("stats") == null);
    }

    /** Sends an image file as a message of type from alice to bob and waits until its listener hears outcome. */
    private Message sendMedia(MilatroClient alice, Message.Type type, String outcome) throws Exception {
        // The conversation is created directly in the stub chat service, with alice and bob in it.
        String convId = ((ChatService) server.services.get("chat")).createConversation("alice", Collections.singletonList("bob"), "", false, false).id;
        File photo = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A real 40×30 PNG is written so the upload and thumbnail code have decodable image
            // data.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Message message = new Message(convId, type, "");
        message.setFilePath(photo.getPath());
        alice.sendMessage(message, status("media"));
        awaitHeard(outcome);
        return message;
    }

    @Test
    public void photoAndThumbnailAreUploadedBeforeTheMessageGoesOut() throws Exception {
        Message message = sendMedia(connect("alice"), Message.Type.PHOTO, "media ok");
        // The uploaded copy, at fileUrl under uploadDir, must match the source file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(message.getFilePath()).toPath()),
                Files.readAllBytes(new File(push.uploadDir, message.getFileUrl()).toPath()));
        assertTrue(new File(push.uploadDir, message.getThumbnailUrl()).isFile());
    }

    @Test
    public void videoWhoseFrameCannotBeReadGoesOutWithoutAThumbnail() throws Exception {
        // A PNG sent as VIDEO has no readable frame, so the message still goes out, with an empty
        // thumbnail URL.
        Message message = sendMedia(connect("alice"), Message.Type.VIDEO, "media ok");
        assertTrue(new File(push.uploadDir, message.getFileUrl()).isFile());
        assertEquals("", message.getThumbnailUrl());
    }

    @Test
    public void uploadRefusedByTheServerIsReportedAndNothingGoesOut() throws Exception {
        MilatroClient alice = connect("alice");
        // The invalid token makes the upload fail with code -1, and the stub conversation records
        // no message.
        alice.token = "not a token";
        Message message = sendMedia(alice, Message.Type.PHOTO, "media error -1");
        assertTrue(((ChatService) server.services.get("chat")).conversation(message.getConversationId()).messages.isEmpty());
    }
}
