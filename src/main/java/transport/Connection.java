/*
 * Runs one TCP or TLS socket per instance on a daemon thread. run connects with a 10 s timeout and
 * notifies the client. It then loops, reading chunks into a growable buffer that
 * packetHandler.decodePackets consumes frame by frame. send writes framed packets from any thread,
 * serialized on the instance's monitor. close may be called from either side; run always ends by
 * closing and telling the client, which owns any reconnect.
 */
package transport;

import protocol.Packet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLSocketFactory;

/**
 * One socket to the server. The thread connects, tells the client the socket is open (the client
 * then sends AUTHEN), and hands every received byte to the packet handler; an incomplete packet
 * stays in the buffer until the next read. When the socket closes the client is told, and it
 * decides whether to connect again.
 */
public class Connection extends Thread {

    public final PacketHandler packetHandler;
    public final String ip;
    public final int port;
    public final boolean secure;
    public final String sslAcceptedIP;

    /** When the last packet arrived (or the socket opened); HeartbeatThread reads it. */
    public volatile long lastReceivedTime;

    private volatile Socket socket;
    private volatile boolean closed;
    /**
     * Written under the monitor in run and read under it in send, so send sees the stream once the
     * socket is published.
     */
    private OutputStream out;

    public Connection(PacketHandler packetHandler, String ip, int port, boolean secure, String sslAcceptedIP) {
        super("milatro-connection");
        setDaemon(true);
        this.packetHandler = packetHandler;
        this.ip = ip;
        this.port = port;
        this.secure = secure;
        this.sslAcceptedIP = sslAcceptedIP;
    }

    @Override
    public void run() {
        try {
            Socket s = secure ? SSLSocketFactory.getDefault().createSocket() : new Socket();
            s.connect(new InetSocketAddress(ip, port), 10000);
            // Same monitor as send, so out is set before any send can pass isOpen.
            synchronized (this) {
                out = s.getOutputStream();
                socket = s;
            }
            // close may run before socket is set and find nothing to close. Checking closed after
            // the socket is published closes it here instead.
            if (closed) {
                s.close();
                return;
            }
            // Counts as a receipt, so the heartbeat does not fire before the first packet.
            lastReceivedTime = System.currentTimeMillis();
            packetHandler.client.onConnectionOpen(this);

            InputStream in = s.getInputStream();
            byte[] chunk = new byte[8192];
            ByteBuffer buffer = ByteBuffer.allocate(16384);
            int n;
            while ((n = in.read(chunk)) > 0) {
                if (buffer.remaining() < n) {
                    // Grows to twice what is needed: e.g. 16000 unread bytes plus an 8192-byte
                    // read gives (16000 + 8192) * 2 = 48384 bytes. flip then lets the unread bytes
                    // be copied across.
                    ByteBuffer bigger = ByteBuffer.allocate((buffer.position() + n) * 2);
                    buffer.flip();
                    bigger.put(buffer);
                    buffer = bigger;
                }
                buffer.put(chunk, 0, n);
                // Flipped to read mode so decodePackets sees every unread byte; whatever it leaves
                // is a partial frame.
                buffer.flip();
                if (packetHandler.enabled) {
                    packetHandler.decodePackets(this, buffer);
                } else {
                    // a disabled handler drops what arrives
                    buffer.position(buffer.limit());
                }
                // compact moves the unread bytes to the front and returns to write mode for the
                // next read.
                buffer.compact();
            }
        } catch (IOException e) {
            // An exception after close is expected and is not printed.
            if (!closed) {
                e.printStackTrace();
            }
        } finally {
            close();
            packetHandler.client.onConnectionClosed(this);
        }
    }

    public boolean isOpen() {
        Socket s = socket;
        return !closed && s != null && s.isConnected() && !s.isClosed();
    }

    /** Writes one frame: 2 flag bytes, payload length, type, payload (JSON text). */
    public synchronized void send(Packet packet) {
        // A closed or unconnected socket drops the packet silently.
        if (!isOpen()) {
            return;
        }
        byte[] payload = packet.toBytes();
        ByteBuffer frame = ByteBuffer.allocate(8 + payload.length);
        // The 8-byte big-endian header is two zero flag bytes, a 4-byte length and a 2-byte type;
        // e.g. payload "{}" makes a 10-byte frame.
        frame.putShort((short) 0);
        frame.putInt(payload.length);
        frame.putShort(packet.type);
        frame.put(payload);
        try {
            out.write(frame.array());
            out.flush();
        } catch (IOException e) {
            // A failed write closes the socket, which ends run's read loop and so tells the
            // client.
            close();
        }
    }

    public void close() {
        // Set first, so run treats the IOException it causes as expected.
        closed = true;
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
