package app.response;

import com.milatro.MilatroClient;

import protocol.Packet;
import protocol.PacketType;

public class PingHandler extends EventHandler {

    @Override
    public void handle(MilatroClient client, Packet packet) {
        // Replies with a PING packet; nothing is sent while client.sendThread is null.
        Packet packetPong = new Packet(PacketType.PING);
        if (client.sendThread != null) {
            client.sendThread.enqueue(packetPong);
        }
    }
}
