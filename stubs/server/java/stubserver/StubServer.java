// Server stand-in: a working replacement of the chat and call server, for tests and the example.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import protocol.PacketType;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The server stand-in: a working replacement of the chat and call server for tests and the
 * example. It listens on loopback, speaks the client's frames, checks access tokens in AUTHEN,
 * pings its clients, and lets the area services (ChatService, CallService, ...) handle the rest.
 * All handlers run on one thread, so services need no locking.
 */
public class StubServer {

    public static final String DEFAULT_KEY = "stub-server-key";

    public interface RequestHandler {
        boolean handle(Session from, JSONObject data) throws Exception;
    }

    /** Area services by name, for cross-area lookups. */
    public final Map<String, Object> services = new ConcurrentHashMap<>();

    /** How often every client gets a PING. */
    public volatile long pingIntervalMillis = 20000;

    private final int port;
    private final String jwtKey;
    private final Map<Short, List<RequestHandler>> handlers = new ConcurrentHashMap<>();
    private final List<Session> all = new CopyOnWriteArrayList<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "stub-server-worker");
        thread.setDaemon(true);
        return thread;
    });
    private final AtomicInteger connectionIds = new AtomicInteger();
    private volatile String redirect;
    private volatile boolean running;
    private ServerSocket serverSocket;

    public StubServer(int port, String jwtKey) {
        this.port = port;
        this.jwtKey = jwtKey;
        handle(PacketType.AUTHEN, this::authen);
        handle(PacketType.PING, (from, data) -> true);
        ChatService.install(this);
        LiveChatService.install(this);
        CallService.install(this);
        RoomService.install(this);
        PushService.install(this);
    }

    public void start() throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        running = true;
        daemon("stub-server-accept", () -> {
            while (running) {
                try {
                    Socket socket = serverSocket.accept();
                    Session session = new Session(this, socket, connectionIds.incrementAndGet());
                    all.add(session);
                    session.start();
                } catch (IOException e) {
                    // stopped
                }
            }
        });
        daemon("stub-server-ping", () -> {
            while (running) {
                try {
                    Thread.sleep(pingIntervalMillis);
                } catch (InterruptedException e) {
                    return;
                }
                for (Session session : all) {
                    session.send(PacketType.PING, null);
                }
            }
        });
    }

    public void stop() {
        running = false;
        try {
            serverSocket.close();
        } catch (IOException e) {
            // already closed
        }
        for (Session session : all) {
            session.close();
        }
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Several handlers per type: tried in order until one returns true. */
    public void handle(PacketType type, RequestHandler handler) {
        handlers.computeIfAbsent(type.code, k -> new CopyOnWriteArrayList<>()).add(handler);
    }

    /** Authenticated sessions (devices) of a user. */
    public List<Session> sessions(String userId) {
        List<Session> result = new ArrayList<>();
        for (Session session : all) {
            if (session.authenticated && session.userId.equals(userId)) {
                result.add(session);
            }
        }
        return result;
    }

    public void sendTo(String userId, PacketType type, JSONObject data) {
        for (Session session : sessions(userId)) {
            session.send(type, data);
        }
    }

    /** From now on AUTHEN answers r 15, sending clients to url (e.g. tcp://127.0.0.1:PORT); null ends it. */
    public void redirectTo(String url) {
        redirect = url;
    }

    void received(Session from, short type, JSONObject data) {
        List<RequestHandler> list = handlers.get(type);
        if (list == null || (!from.authenticated && type != PacketType.AUTHEN.code)) {
            return;
        }
        worker.execute(() -> {
            for (RequestHandler handler : list) {
                try {
                    if (handler.handle(from, data)) {
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }
        });
    }

    void removed(Session session) {
        all.remove(session);
    }

    private boolean authen(Session from, JSONObject data) throws JSONException {
        if (redirect != null) {
            from.reply(PacketType.AUTHEN, data, 15, new JSONObject().put("change_to_server", redirect));
            return true;
        }
        JSONObject claims;
        try {
            claims = Jwt.verify(jwtKey, data.optString("token", null));
        } catch (Jwt.Invalid e) {
            from.reply(PacketType.AUTHEN, data, e.code, null);
            return true;
        }
        from.userId = claims.getString("userId");
        from.displayName = claims.optString("displayName");
        from.chatAgent = claims.optBoolean("chatAgent");
        from.projectId = claims.optInt("projectId", 1);
        from.deviceId = data.optString("deviceId", "device-" + from.connectionId);
        from.authenticated = true;
        JSONArray iceServers = new JSONArray().put(new JSONObject().put("urls", "stun:127.0.0.1:3478")
                .put("username", "stub").put("credential", "stub"));
        from.reply(PacketType.AUTHEN, data, 0, new JSONObject().put("userId", from.userId)
                .put("displayName", from.displayName).put("projectId", from.projectId)
                .put("connectionId", from.connectionId).put("ice_servers", iceServers)
                .put("chatAgent", from.chatAgent));
        return true;
    }

    private static void daemon(String name, Runnable body) {
        Thread thread = new Thread(body, name);
        thread.setDaemon(true);
        thread.start();
    }
}
