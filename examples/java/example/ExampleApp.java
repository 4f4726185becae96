/*
 * Drives the example as a JUnit test under Robolectric. run points the connection config at HOST
 * and PORT, connects alice, hands her to ChatExample and then disconnects her. connect builds a
 * client on the Robolectric application, signs a token with KEY and blocks in waitFor until
 * client.connected is true. waitFor is the polling loop both example files use so that callbacks
 * posted to the main looper can run.
 */
package example;

import com.milatro.MilatroClient;
import com.milatro.common.SocketAddress;

import core.ConnectionConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubserver.Jwt;
import stubserver.StubServer;

import java.util.function.BooleanSupplier;

/**
 * The library used as an app would use it, against the server stand-in running on this machine
 * (-Dhost, -Dport and -Dkey override 127.0.0.1, 9443 and the stand-in's default key).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    static final String HOST = System.getProperty("host", "127.0.0.1");
    static final int PORT = Integer.getInteger("port", 9443);
    static final String KEY = System.getProperty("key", StubServer.DEFAULT_KEY);

    @Test
    public void run() {
        // Assigned before connect runs, so the address is in place before any client exists.
        ConnectionConfig.socketAddress = new SocketAddress(HOST, PORT, HOST);
        MilatroClient alice = connect("alice");
        ChatExample.run(alice);
        alice.disconnect();
        System.out.println("[example] done");
    }

    /** Connects userId and waits until its listener has heard the connection. */
    static MilatroClient connect(String userId) {
        MilatroClient client = new MilatroClient(RuntimeEnvironment.getApplication());
        client.connectionListener = new PrintingListener(userId);
        // An app gets its access token from its own backend; here it is minted with the stand-in's key.
        long exp = System.currentTimeMillis() / 1000 + 3600;
        client.connect(Jwt.token(KEY, userId, userId, false, exp));
        waitFor(userId + " to connect to " + HOST + ":" + PORT + " (is the server stand-in running?)", () -> client.connected);
        return client;
    }

    /** Lets the main looper run until condition holds; gives up after 10 s. */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            // Without idling the main looper here, callbacks posted to it would never run and the
            // condition could never turn true. The 10 ms sleep paces the loop between checks.
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
