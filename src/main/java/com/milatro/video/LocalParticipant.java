/*
 * The three permission flags start false until set; only userId is fixed at construction.
 */
package com.milatro.video;

/** This client's user in a room, with the permissions the server granted on join. */
public class LocalParticipant {

    public final String userId;
    public boolean permissionControlRoom;
    public boolean permissionPublish;
    public boolean permissionSubscribe;

    public LocalParticipant(String userId) {
        this.userId = userId;
    }
}
