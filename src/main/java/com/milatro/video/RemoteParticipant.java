/*
 * Holds another room user's id and a concurrent map of its tracks keyed by server track id, so
 * tracks can be added or removed on one thread while another reads.
 */
package com.milatro.video;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Another user in a room, with the tracks it publishes by server track id. */
public class RemoteParticipant {

    public final String userId;
    public final Map<String, MilatroVideoTrack> tracks = new ConcurrentHashMap<>();

    public RemoteParticipant(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
