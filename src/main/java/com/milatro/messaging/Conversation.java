/*
 * A plain data holder for one conversation. It covers three ids (local row, creator-given local
 * id, server id), the participants, a summary of the last message, the unread count, and live-chat
 * state. Fields are public and mostly written directly; the few accessors only read or write them.
 * ChannelType repeats ChatRequest's numeric mapping, including the NORMAL fallback.
 */
package com.milatro.messaging;

import java.util.ArrayList;
import java.util.List;

/**
 * A conversation as the local user (ownerUserId) sees it, as stored in the local conversations
 * table.
 */
public class Conversation {

    public enum Type {
        DEFAULT,
        SUPPORT
    }

    /** LEFT once the local user is no longer a participant. */
    public enum State {
        DEFAULT,
        LEFT
    }

    public enum ChannelType {
        NORMAL(0),
        LIVE_CHAT(1);

        public final int value;

        ChannelType(int value) {
            this.value = value;
        }

        /** The type with this value; NORMAL for an unknown one. */
        public static ChannelType getType(int value) {
            // This searches by value. getType(1) gives LIVE_CHAT, and any other number, such as 5,
            // gives NORMAL.
            for (ChannelType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return NORMAL;
        }
    }

    /** Local row id. */
    public int dbId;
    /** The id the creating client gave the conversation before the server named it. */
    public String localDbId;
    /** Server conversation id. */
    public String id;
    public String name;
    /**
     * The list starts empty, never null. getParticipants hands out this same list, so changes made
     * through it change the conversation.
     */
    public List<User> participants = new ArrayList<>();
    public boolean isDistinct;
    public boolean isGroup;
    public long lastUpdate;
    public long created;
    public String ownerUserId;
    public String lastMsgSender;
    public String lastMsgContent;
    /** Time of the last new message. */
    public long lastTimeNewMsg;
    /**
     * TEXT and SENT are the summary defaults for a conversation that has no stored last message
     * yet.
     */
    public Message.Type lastMsgType = Message.Type.TEXT;
    /** Unread message count. */
    public int unreadCount;
    public String creator;
    public Message.State lastMsgState = Message.State.SENT;
    public Type type = Type.DEFAULT;
    public State state = State.DEFAULT;
    public long lastSeq;
    public String lastMsgId;
    public String lastMsgData;
    public long lastMsgSeq;
    /** Pinned message id, "" when none. */
    public String pinMsgId = "";
    /**
     * NORMAL by default, so a conversation counts as a live chat only once this is set to
     * LIVE_CHAT.
     */
    public ChannelType channelType = ChannelType.NORMAL;
    /** True once a live chat has ended. */
    public boolean ended;
    public String oaId;
    public String customData;

    public void setName(String name) {
        this.name = name;
    }

    public String getLocalId() {
        return localDbId;
    }

    public long getUpdateAt() {
        return lastUpdate;
    }

    public Message.Type getLastMsgType() {
        return lastMsgType;
    }

    public long getLastTimeNewMsg() {
        return lastTimeNewMsg;
    }

    public List<User> getParticipants() {
        return participants;
    }

    public boolean isEnded() {
        return ended;
    }
}
