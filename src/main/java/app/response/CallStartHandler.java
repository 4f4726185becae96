/*
 * Defers the reply to a call request to a CallStartTask on the client's executor, which does all
 * parsing and listener calls.
 */
package app.response;

import com.milatro.MilatroClient;

import protocol.Packet;

/**
 * Handles the server's reply to a call request (CALL_START) by running a CallStartTask on the
 * client's executor.
 */
public class CallStartHandler extends EventHandler {

    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.executor.execute(new CallStartTask(this, packet, client));
    }
}
