/*
 * Acts as a watchdog that wakes every 15 seconds and closes an open connection once nothing has
 * arrived for longer than 15 seconds plus the keep-alive interval. PacketHandler.dispatch
 * refreshes lastReceivedTime.
 */
package transport;

import core.CallbackRegistry;

public class HeartbeatThread extends Thread {

    public boolean running = false;
    public Connection connection;

    @Override
    public void run() {
        running = true;
        while (running) {
            if (connection != null && connection.isOpen()) {
                if (System.currentTimeMillis() - connection.lastReceivedTime > 15000 + CallbackRegistry.keepAliveInterval) {
                    connection.close();
                }
            }
            try {
                Thread.sleep(15000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
