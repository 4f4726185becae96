// Server stand-in: a working replacement of the chat and call server, for tests and the example.
package stubserver;

import org.json.JSONException;
import org.json.JSONObject;

import protocol.PacketType;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

/**
 * Part of the server stand-in (a working replacement of the chat and call server for tests and the
 * example): one client connection. Its thread reads frames and hands them to the server.
 */
public class Session extends Thread {

    public String userId, deviceId, displayName;
    public boolean chatAgent;
    public int projectId;
    public int connectionId;
    volatile boolean authenticated;

    private final StubServer server;
    private final Socket socket;
    private final OutputStream out;

    Session(StubServer server, Socket socket, int connectionId) throws IOException {
        super("stub-session-" + connectionId);
        setDaemon(true);
        this.server = server;
        this.socket = socket;
        this.connectionId = connectionId;
        this.out = socket.getOutputStream();
    }

    @Override
    public void run() {
        try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
            while (true) {
                in.readShort();
                int length = in.readInt();
                short type = in.readShort();
                byte[] payload = new byte[Math.max(length, 0)];
                in.readFully(payload);
                JSONObject data = length > 0 ? new JSONObject(new String(payload, StandardCharsets.UTF_8)) : new JSONObject();
                server.received(this, type, data);
            }
        } catch (IOException | JSONException e) {
            // the client went away or sent garbage: the session ends
        } finally {
            close();
        }
    }

    /** One frame to this client. */
    public void send(PacketType type, JSONObject data) {
        write(frame(type, data));
    }

    /** Replies {r, requestId (from request, if there), ...extra}. */
    public void reply(PacketType type, JSONObject request, int r, JSONObject extra) {
        try {
            JSONObject data = new JSONObject().put("r", r);
            if (request != null && request.has("requestId")) {
                data.put("requestId", request.get("requestId"));
            }
            if (extra != null) {
                for (Iterator<String> keys = extra.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    data.put(key, extra.get(key));
                }
            }
            send(type, data);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The bytes of one frame: 2 flag bytes, payload length, type code, JSON payload. */
    public static byte[] frame(PacketType type, JSONObject data) {
        byte[] payload = data != null ? data.toString().getBytes(StandardCharsets.UTF_8) : new byte[0];
        return ByteBuffer.allocate(8 + payload.length).putShort((short) 0).putInt(payload.length)
                .putShort(type.code).put(payload).array();
    }

    /** Writes raw bytes (a frame or part of one). */
    public void write(byte[] bytes) {
        synchronized (out) {
            try {
                out.write(bytes);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }
    }

    public void close() {
        server.removed(this);
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
