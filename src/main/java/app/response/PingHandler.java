package app.response;

import com.milatro.MilatroClient;

import transport.Packet;
import transport.PacketType;

public class PingHandler extends EventHandler {

    @Override
    public void handle(MilatroClient client, Packet packet) {
        // Replies with a PING packet; nothing is sent while client.f is null.
        Packet packetPong = new Packet(PacketType.PING);
        if (client.f != null) {
            client.f.enqueue(packetPong);
        }
    }
}
