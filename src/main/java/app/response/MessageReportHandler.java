/*
 * Answers a message report packet by queuing a MessageReceiptRunnable, built from this handler,
 * the packet and the client, on client.executor.
 */
package app.response;

import com.milatro.MilatroClient;

import protocol.Packet;

/**
 * Handles the reply to a message report (delivered or read).
 */
public class MessageReportHandler extends EventHandler {

    @Override
    public void handle(MilatroClient client, Packet packet) {
        client.executor.execute(new MessageReceiptRunnable(this, packet, client));
    }
}
