/*
 * Holds a user's id, fixed at construction, plus a name, avatar URL and role that can change. The
 * role starts as MEMBER; Role.getRole reads the server's string form.
 */
package com.milatro.messaging;

/**
 * A chat user, as stored in the local users table.
 */
public class User {

    public enum Role {
        ADMIN("admin"),
        MEMBER("member");

        public final String value;

        Role(String value) {
            this.value = value;
        }

        /** The role named by the server's "role" string; MEMBER for any other. */
        public static Role getRole(String value) {
            // The constant is compared against the argument, so getRole(null) returns MEMBER
            // without throwing. The match is case-sensitive: "Admin" gives MEMBER.
            return ADMIN.value.equals(value) ? ADMIN : MEMBER;
        }
    }

    private final String userId;
    private String name;
    private String avatarUrl;
    /**
     * New users are members until setRole or getRole says otherwise. name and avatarUrl start
     * null.
     */
    private Role role = Role.MEMBER;

    public User(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public Role getRole() {
        return role;
    }

    public void setRole(Role role) {
        this.role = role;
    }
}
