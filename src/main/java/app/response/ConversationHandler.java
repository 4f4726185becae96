package app.response;

import com.milatro.MilatroClient;

import protocol.Packet;

/**
 * Handles another participant's end-typing notice.
 */
public class ConversationHandler extends EventHandler {

    @Override
    public void handle(MilatroClient client, Packet packet) {
        client.executor.execute(new ConversationFetchTask(this, packet, client));
    }
}
