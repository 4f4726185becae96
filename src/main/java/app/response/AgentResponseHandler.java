/*
 * Hands the reply packet to an AgentResponseTask on the client's executor, so parsing and listener
 * callbacks run there instead of on the caller's thread.
 */
package app.response;

import com.milatro.MilatroClient;

import protocol.Packet;

/**
 * Handles the reply to an agent's answer (accept or decline) to a chat request.
 */
public class AgentResponseHandler extends EventHandler {

    @Override
    public void handle(MilatroClient client, Packet packet) {
        client.executor.execute(new AgentResponseTask(this, packet, client));
    }
}
