/*
 * Queues a TypingNotifyRunnable, built from this handler, the packet and the client, on the
 * client's executor, where all handling happens.
 */
package app.response;

import com.milatro.MilatroClient;

import protocol.Packet;

/**
 * Handles another participant's begin-typing notice.
 */
public class BeginTypingNotificationHandler extends EventHandler {

    @Override
    public void handle(MilatroClient client, Packet packet) {
        client.executor.execute(new TypingNotifyRunnable(this, packet, client));
    }
}
