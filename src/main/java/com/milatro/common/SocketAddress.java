/*
 * An immutable server endpoint: an IP, a port and an sslAcceptedIP string, all fixed at
 * construction and read through getters.
 */
package com.milatro.common;

public class SocketAddress {

    private final String ip;
    private final int port;
    private final String sslAcceptedIP;

    public SocketAddress(String ip, int port, String sslAcceptedIP) {
        this.ip = ip;
        this.port = port;
        this.sslAcceptedIP = sslAcceptedIP;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public String getSslAcceptedIP() {
        return sslAcceptedIP;
    }
}
