/*
 * Sends packets queued with enqueue from its own thread. Until a connection exists and the client
 * reports itself connected, packets are moved to pendingQueue instead. Only an authentication
 * packet goes out early, and only if the connection is already open.
 */
package transport;

import com.milatro.MilatroClient;

import protocol.Packet;
import protocol.PacketType;

import java.util.concurrent.LinkedBlockingQueue;

public class SendThread extends Thread {

    public final LinkedBlockingQueue sendQueue = new LinkedBlockingQueue();
    public final LinkedBlockingQueue pendingQueue = new LinkedBlockingQueue();

    public MilatroClient client;
    public Connection connection;
    public boolean running = false;

    public SendThread(MilatroClient client) {
        this.client = client;
    }

    public void enqueue(Packet packet) {
        try {
            // The queue is created without a capacity, so put does not wait for space.
            sendQueue.put(packet);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        // A second call to run while it is already running returns at once.
        if (running) {
            return;
        }
        running = true;
        while (running) {
            try {
                // take() blocks until a packet is queued, so running is checked again only after
                // the next packet arrives.
                Packet packet = (Packet) sendQueue.take();
                if (connection == null
                        || !client.isConnected()) {
                    // only the authentication packet may go out before the client is connected
                    if (packet.type == PacketType.AUTHEN.code) {
                        if (connection != null && connection.isOpen()) {
                            connection.send(packet);
                        } else {
                            pendingQueue.put(packet);
                        }
                    } else {
                        pendingQueue.put(packet);
                    }
                } else {
                    connection.send(packet);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
