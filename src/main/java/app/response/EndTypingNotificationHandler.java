/*
 * Hands end-typing packets to an EndTypingNotifyRunnable on client.executor, so parsing and the
 * fetch run off the calling thread.
 */
package app.response;

import com.milatro.MilatroClient;

import protocol.Packet;

/**
 * Handles another participant's end-typing notice.
 */
public class EndTypingNotificationHandler extends EventHandler {

    @Override
    public void handle(MilatroClient client, Packet packet) {
        client.executor.execute(new EndTypingNotifyRunnable(this, packet, client));
    }
}
