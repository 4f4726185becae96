/*
 * Static state shared across the client for matching replies to requests: a counter that mints
 * request ids, and two concurrent maps from those ids to status listeners or stored request data,
 * plus the keep-alive interval.
 */
package core;

import com.milatro.listener.StatusListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** What the reply handlers look up by requestId, and the counter that mints those ids. */
public class CallbackRegistry {

    public static final Object lock = new Object();

    /** Shared by all outgoing requests; incremented under lock. */
    public static int requestCounter = 0;

    public static final Map<Integer, StatusListener> statusListeners = new ConcurrentHashMap<>();

    public static final Map<Integer, Object> requestObjects = new ConcurrentHashMap<>();

    /** Milliseconds of silence, plus 15 s, after which HeartbeatThread closes the connection. */
    public static long keepAliveInterval = 30000;

    public static int nextRequestId() {
        synchronized (lock) {
            // Pre-increment under the shared lock gives each caller a distinct id, the first being
            // 1.
            return ++requestCounter;
        }
    }
}
