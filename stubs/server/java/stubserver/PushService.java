// Server stand-in: a working replacement of the chat and call server, for tests and the example.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import protocol.PacketType;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Part of the server stand-in (a working replacement of the chat and call server for tests and the
 * example): push token registration, custom messages between users, and an HTTP side on loopback
 * (started with startHttp) for file uploads, call trace logs, publishing topic messages, and creating
 * and deleting video rooms.
 */
public class PushService {

    /** Registered push tokens: token to userId. */
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** How many register requests arrived. */
    public final AtomicInteger registerRequests = new AtomicInteger();
    /** Call trace logs received, as posted. */
    public final List<JSONObject> traceLogs = new CopyOnWriteArrayList<>();
    /** Where uploaded files are stored. */
    public File uploadDir;

    private final StubServer server;
    private final AtomicInteger uploads = new AtomicInteger();
    private HttpServer http;
    private String key;

    private PushService(StubServer server) {
        this.server = server;
    }

    public static void install(StubServer server) {
        PushService push = new PushService(server);
        server.services.put("push", push);
        server.handle(PacketType.PUSH_DEVICE_TOKEN_REGISTER, push::register);
        server.handle(PacketType.PUSH_DEVICE_TOKEN_UNREGISTER, push::unregister);
        server.handle(PacketType.CUSTOM_MESSAGE, push::customMessage);
    }

    private boolean register(Session from, JSONObject data) {
        registerRequests.incrementAndGet();
        String token = data.optString("token");
        if (!token.isEmpty()) {
            tokens.put(token, from.userId);
        }
        from.reply(PacketType.PUSH_DEVICE_TOKEN_REGISTER, data, token.isEmpty() ? 1 : 0, null);
        return true;
    }

    private boolean unregister(Session from, JSONObject data) {
        String token = data.optString("token");
        if (!token.isEmpty()) {
            tokens.remove(token);
        }
        from.reply(PacketType.PUSH_DEVICE_TOKEN_UNREGISTER, data, token.isEmpty() ? 1 : 0, null);
        return true;
    }

    /** Relays {toUser, message} to every device of toUser; r 1 when none is connected. */
    private boolean customMessage(Session from, JSONObject data) throws JSONException {
        String to = data.optString("toUser");
        boolean online = !server.sessions(to).isEmpty();
        server.sendTo(to, PacketType.CUSTOM_MESSAGE_FROM_SERVER,
                new JSONObject().put("fromUser", from.userId).put("message", data.opt("message")));
        from.reply(PacketType.CUSTOM_MESSAGE, data, online ? 0 : 1, null);
        return true;
    }

    /** Sends a topic message as SUBSCRIBE_FROM_SERVER {message} to the connected devices of userIds. */
    public void publish(JSONArray userIds, JSONObject message) throws JSONException {
        JSONObject data = new JSONObject().put("message", message);
        for (int i = 0; i < userIds.length(); i++) {
            server.sendTo(userIds.getString(i), PacketType.SUBSCRIBE_FROM_SERVER, data);
        }
    }

    /**
     * Starts the HTTP side on loopback (port 0 = any free port) and returns its port. Requests need
     * an X-MILATRO-AUTH access token that verifies with jwtKey. POST /v1/file/upload (multipart,
     * answers {r 0, filename}), POST /v1/calltracelog ({content, call_id, device_id}, answers r 0),
     * POST /v1/topic/publish ({userIds, message}), POST /v1/room/create ({roomId}, answers {r 0, roomToken}),
     * POST /v1/room/delete ({roomId}, answers r 0, or r 1 for an unknown room).
     */
    public int startHttp(int port, String jwtKey) throws IOException {
        key = jwtKey;
        uploadDir = Files.createTempDirectory("stub-uploads").toFile();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/v1/file/upload", exchange -> serve(exchange, this::upload));
        http.createContext("/v1/calltracelog", exchange -> serve(exchange, this::traceLog));
        http.createContext("/v1/topic/publish", exchange -> serve(exchange, this::publishRequest));
        http.createContext("/v1/room/create", exchange -> serve(exchange, this::createRoom));
        http.createContext("/v1/room/delete", exchange -> serve(exchange, this::deleteRoom));
        http.start();
        return http.getAddress().getPort();
    }

    public void stopHttp() {
        if (http != null) {
            http.stop(0);
        }
    }

    private interface Endpoint {
        JSONObject handle(HttpExchange exchange, byte[] body) throws Exception;
    }

    private void serve(HttpExchange exchange, Endpoint endpoint) throws IOException {
        int status;
        JSONObject reply;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            try {
                Jwt.verify(key, exchange.getRequestHeaders().getFirst("X-MILATRO-AUTH"));
                reply = endpoint.handle(exchange, body);
                status = reply != null ? 200 : 400;
            } catch (Jwt.Invalid e) {
                reply = null;
                status = 401;
            }
            if (reply == null) {
                reply = new JSONObject().put("r", status);
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            reply = new JSONObject();
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Stores the first file part; null (400) when there is none. */
    private JSONObject upload(HttpExchange exchange, byte[] body) throws Exception {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int b = type != null ? type.indexOf("boundary=") : -1;
        if (b < 0) {
            return null;
        }
        // ISO-8859-1 maps each byte to one char, so indexes are byte offsets
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = "--" + type.substring(b + 9).split(";")[0].replace("\"", "");
        int name = text.indexOf("filename=\"");
        int start = text.indexOf("\r\n\r\n", name);
        int end = text.indexOf("\r\n" + boundary, start);
        if (name < 0 || start < 0 || end < 0) {
            return null;
        }
        String original = text.substring(name + 10, text.indexOf('"', name + 10));
        String filename = uploads.incrementAndGet() + "-" + original;
        Files.write(new File(uploadDir, filename).toPath(), Arrays.copyOfRange(body, start + 4, end));
        return new JSONObject().put("r", 0).put("filename", filename);
    }

    private JSONObject traceLog(HttpExchange exchange, byte[] body) throws JSONException {
        JSONObject json = new JSONObject(new String(body, StandardCharsets.UTF_8));
        JSONObject content = json.optJSONObject("content");
        if (content == null || content.optJSONArray("stats") == null || json.optString("device_id").isEmpty()
                || !json.optString("call_id").equals(content.optString("callId"))) {
            return null;
        }
        traceLogs.add(json);
        return new JSONObject().put("r", 0);
    }

    private JSONObject publishRequest(HttpExchange exchange, byte[] body) throws JSONException {
        JSONObject json = new JSONObject(new String(body, StandardCharsets.UTF_8));
        publish(json.getJSONArray("userIds"), json.getJSONObject("message"));
        return new JSONObject().put("r", 0);
    }

    private JSONObject createRoom(HttpExchange exchange, byte[] body) throws JSONException {
        String roomId = new JSONObject(new String(body, StandardCharsets.UTF_8)).getString("roomId");
        return new JSONObject().put("r", 0).put("roomToken", ((RoomService) server.services.get("room")).createRoom(roomId));
    }

    private JSONObject deleteRoom(HttpExchange exchange, byte[] body) throws JSONException {
        String roomId = new JSONObject(new String(body, StandardCharsets.UTF_8)).getString("roomId");
        return new JSONObject().put("r", ((RoomService) server.services.get("room")).deleteRoom(roomId) ? 0 : 1);
    }
}
