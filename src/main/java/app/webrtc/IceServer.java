/*
 * Holder for one ICE server entry; urls, username and credential are final and set only in the
 * constructor.
 */
package app.webrtc;

/**
 * One STUN/TURN server as the server sends it: {urls, username, credential}.
 */
public class IceServer {
    public final String urls;
    public final String username;
    public final String credential;

    public IceServer(String urls, String username, String credential) {
        this.urls = urls;
        this.username = username;
        this.credential = credential;
    }
}
