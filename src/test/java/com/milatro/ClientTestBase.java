/*
 * Gives each test a stub server on a free loopback port and points ConnectionConfig at it. It
 * tracks every client it creates so teardown can disconnect them. It fails the test if any thread
 * died with an uncaught exception. await idles Robolectric's main looper while polling, so work
 * that client threads post to the main thread runs during the wait.
 */
package com.milatro;

import com.milatro.common.SocketAddress;

import core.ConnectionConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubserver.Jwt;
import stubserver.StubServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** Starts the server stand-in on a free loopback port for each test and connects clients to it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ClientTestBase {

    public static final String KEY = "test-key";

    protected StubServer server;

    private final List<MilatroClient> clients = new ArrayList<>();

    /** What ended a thread during the test, such as a client's handler task; none may. */
    private final List<Throwable> uncaught = new CopyOnWriteArrayList<>();

    @Before
    public void startServer() throws IOException {
        // Replaces the process default, so exceptions in client threads land in uncaught rather
        // than vanishing.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        // Port 0 lets the system pick a free port, read back with getPort.
        server = new StubServer(0, KEY);
        server.start();
        ConnectionConfig.socketAddress = new SocketAddress("127.0.0.1", server.getPort(), "127.0.0.1");
    }

    @After
    public void stopServer() {
        // Clients go first, so their sockets close before the server stops.
        for (MilatroClient client : clients) {
            client.disconnect();
        }
        server.stop();
        // Checked last, after shutdown, so exceptions thrown while closing also count.
        assertEquals("uncaught exceptions", Collections.emptyList(), uncaught);
    }

    protected MilatroClient connect(String userId) {
        return connect(userId, false);
    }

    /** A new client, connected and authenticated as userId; disconnected after the test. */
    protected MilatroClient connect(String userId, boolean chatAgent) {
        MilatroClient client = newClient();
        client.connect(token(userId, chatAgent));
        // connected is polled while the looper idles, so callbacks posted to the main thread can
        // run.
        await(userId + " connected", () -> client.connected);
        return client;
    }

    /** A new client, not connected yet; disconnected after the test. */
    protected MilatroClient newClient() {
        MilatroClient client = new MilatroClient(RuntimeEnvironment.getApplication());
        clients.add(client);
        return client;
    }

    /** A valid token for userId (an hour long). */
    protected static String token(String userId, boolean chatAgent) {
        // The expiry is in seconds since the epoch; userId is passed twice.
        return Jwt.token(KEY, userId, userId, chatAgent, System.currentTimeMillis() / 1000 + 3600);
    }

    /** Idles the main looper until condition holds; fails after 10 s. */
    protected static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // Runs what other threads posted to the main looper, since nothing else drives it
            // under Robolectric.
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
