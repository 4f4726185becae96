/*
 * A single static address read when connecting; tests replace it with their own server's port.
 */
package core;

import com.milatro.common.SocketAddress;

/** Where the client connects; set it before connect (the default is this machine). */
public class ConnectionConfig {

    public static SocketAddress socketAddress = new SocketAddress("127.0.0.1", 9443, "127.0.0.1");
}
