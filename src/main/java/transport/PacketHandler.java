/*
 * Splits received bytes into packets and hands each to the EventHandler registered for its type.
 * decodePackets reads an 8-byte header (a 2-byte flag, a 4-byte payload length and a 2-byte type),
 * then the payload, and calls dispatch for each complete packet. dispatch stamps the connection's
 * receive time and runs the handler.
 */
package transport;

import app.response.EventHandler;

import core.CallbackRegistry;

import com.milatro.MilatroClient;

import protocol.Packet;

import java.nio.ByteBuffer;

public class PacketHandler {

    public MilatroClient client;

    public boolean enabled = true;
    public int threshold = 500;

    public PacketHandler(MilatroClient client) {
        this.client = client;
    }

    public void dispatch(Packet p, Connection c) {
        synchronized (CallbackRegistry.lock) {
            if (c == null) {
                return;
            }
        }

        // Every packet refreshes the receive time, even one with no handler, which keeps
        // HeartbeatThread from closing the connection.
        c.lastReceivedTime = System.currentTimeMillis();

        EventHandler handler = EventHandler.handlers.get(p.type);

        if (handler != null) {
            // Errors from one handler are caught, so decoding continues with the rest of the
            // buffer.
            try {
                handler.handle(client, p);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void decodePackets(Connection connection, ByteBuffer buffer) {
        int payloadLength;
        short packetType;
        while (buffer.remaining() > 0) {
            if (buffer.remaining() >= 8) //8 bytes header size
            {
                buffer.mark();

                byte packetFlag[] = new byte[2];
                buffer.get(packetFlag, 0, packetFlag.length);
                payloadLength = buffer.getInt();
                packetType = buffer.getShort();

                Packet packet = new Packet(packetType);

                // A length of zero or less gives a packet with no payload. For example, a header
                // with length 0 consumes exactly 8 bytes, and decoding moves on to the next
                // header.
                if (payloadLength > 0) {
                    //ensure the payload is full
                    if (buffer.remaining() < payloadLength) {
                        // Rewinding to the mark leaves the whole unfinished packet, header
                        // included, at the buffer's position when this returns.
                        buffer.reset();
                        break;
                    }

                    byte packetData[] = new byte[payloadLength];
                    if (payloadLength > 0) {
                        buffer.get(packetData, 0, payloadLength);
                    }
                    packet.payload = packetData;
                    packet.length = payloadLength;
                }

                dispatch(packet, connection);
            } else {
                // Fewer than 8 bytes cannot hold a header, so they are left unread.
                break;
            }
        }
    }
}
