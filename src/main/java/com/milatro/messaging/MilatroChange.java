/*
 * Pairs an insert, update or delete with the object it changed. The object is typed as Object so
 * one event can carry a Conversation or a Message, and listeners check its class before casting.
 */
package com.milatro.messaging;

/**
 * A change to a Conversation or Message, passed to the ChangeEventListener. The object may be null
 * when the changed conversation is not stored locally.
 */
public class MilatroChange {

    public enum Type {
        INSERT,
        UPDATE,
        DELETE
    }

    private final Type type;
    private final Object object;

    public MilatroChange(Type type, Object object) {
        this.type = type;
        this.object = object;
    }

    public Type getType() {
        return type;
    }

    public Object getObject() {
        return object;
    }
}
