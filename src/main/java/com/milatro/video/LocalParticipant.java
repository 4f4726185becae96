package com.milatro.video;

/** This client's user in a room, with the permissions the server granted on join. */
public class LocalParticipant {

    public final String userId;
    /** permissionControlRoom */
    public boolean b;
    /** permissionPublish */
    public boolean c;
    /** permissionSubscribe */
    public boolean d;

    public LocalParticipant(String userId) {
        this.userId = userId;
    }
}
