// Server stand-in: a working replacement of the chat and call server, for tests and the example.
package stubserver;

/**
 * Starts the server stand-in (a working replacement of the chat and call server for tests and the
 * example) on this machine: port 9443 and key StubServer.DEFAULT_KEY unless -Dport / -Dkey (or the
 * arguments port key) say otherwise, and its HTTP side on port 9080 (-DhttpPort). Prints a sample access token.
 * With -Dredirect=tcp://HOST:PORT it answers every AUTHEN with r 15, sending clients to that address.
 */
public class Main {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("port", "9443"));
        String key = args.length > 1 ? args[1] : System.getProperty("key", StubServer.DEFAULT_KEY);
        StubServer server = new StubServer(port, key);
        server.redirectTo(System.getProperty("redirect"));
        server.start();
        System.out.println("Server stand-in listening on 127.0.0.1:" + server.getPort());
        int httpPort = ((PushService) server.services.get("push")).startHttp(Integer.getInteger("httpPort", 9080), key);
        System.out.println("Its HTTP side (file upload, call trace log, topic publish, rooms) on 127.0.0.1:" + httpPort);
        long exp = System.currentTimeMillis() / 1000 + 24 * 3600;
        System.out.println("Sample access token (user alice, 24 h): " + Jwt.token(key, "alice", "Alice", false, exp));
        Thread.currentThread().join();
    }
}
