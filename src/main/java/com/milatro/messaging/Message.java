/*
 * Models one chat message. Public fields hold identity, routing and ownership; private fields
 * behind getters and setters hold the payload of each kind: location, file, media, contact,
 * sticker and custom JSON. Each of the three enums carries an explicit int value. Type and State
 * turn a number back into a constant, falling back to the first constant for an unknown number.
 * The three-argument constructor builds a message to send, stamping only localCreatedAt and
 * leaving ids, sequence and createdAt to be filled in later.
 */
package com.milatro.messaging;

import org.json.JSONObject;

/**
 * A chat message, as stored in the local messages table. The public fields are set directly, by the
 * packet handlers and the local store; the getters below read them.
 */
public class Message {

    /** The message kinds, by the server's "type" value. */
    public enum Type {
        TEXT(0),
        PHOTO(1),
        VIDEO(2),
        AUDIO(3),
        FILE(4),
        LOCATION(5),
        CONTACT(6),
        STICKER(7),
        /**
         * The values jump from 7 to 100, so getType must search by value; ordinal() would not
         * match them.
         */
        NOTIFICATION(100),
        CREATE_CONVERSATION(101),
        RENAME_CONVERSATION(102),
        RATING(103);

        private final int value;

        Type(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /** The type with this value; TEXT for an unknown one. */
        public static Type getType(int value) {
            // getType(102) gives RENAME_CONVERSATION. getType(50) matches nothing and gives TEXT,
            // so an unknown kind shows up as a text message.
            for (Type type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return TEXT;
        }
    }

    /** Delivery states, in the order they move forward. */
    public enum State {
        INITIALIZE(0),
        SENT(1),
        DELIVERED(2),
        READ(3);

        private final int value;

        State(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * getState(3) gives READ, while an unknown value such as 9 falls back to INITIALIZE.
         */
        public static State getState(int value) {
            for (State state : values()) {
                if (state.value == value) {
                    return state;
                }
            }
            return INITIALIZE;
        }
    }

    /** Whether the owner sent or received the message. */
    public enum MsgType {
        /**
         * MsgType has no reverse lookup, only getValue, so reading a stored 0 or 1 back into a
         * constant happens outside this class.
         */
        SEND(0),
        RECEIVE(1);

        private final int value;

        MsgType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** Local row id. */
    public long dbId;
    /** Server message id. */
    public String id;
    /** Local id, sent with the message and echoed back by the server. */
    public String localId;
    /** Conversation id. */
    public String conversationId;
    /** Sender's user id. */
    public String senderId;
    /** Local creation time, used while the server time is 0. */
    public long localCreatedAt;
    /** Time of the last successful edit. */
    public long updatedAt;
    /** Sequence number in the conversation. */
    public long sequence;
    /**
     * With the no-argument constructor, a message starts as TEXT with empty text and as sent by
     * the owner (SEND).
     */
    public Type type = Type.TEXT;
    /** Text, or the whole content JSON for notifications. */
    public String text = "";
    public MsgType msgType = MsgType.SEND;
    /** The local user who owns this copy. */
    public String ownerUserId;
    /** Deleted (revoked) on the server. */
    public boolean deleted;

    /**
     * createdAt stays 0 until setCreatedAt is called, which is the case localCreatedAt covers.
     */
    private long createdAt;
    /**
     * Starts as INITIALIZE. setState stores any state as given; nothing here checks the forward
     * order.
     */
    private State state = State.INITIALIZE;
    private double latitude;
    private double longitude;
    /**
     * The string payload fields start as empty strings rather than null, so their getters never
     * return null unless a setter stores null.
     */
    private String fileUrl = "";
    private String thumbnailUrl = "";
    private String filePath = "";
    private String thumbnail = "";
    private int duration;
    /**
     * imageRatio, duration and fileLength stay 0 until set; getters cannot tell "unset" from a
     * real zero.
     */
    private float imageRatio;
    private String contact = "";
    private String fileName = "";
    private long fileLength;
    private String stickerCategory = "";
    private String stickerName = "";
    /**
     * This stays null until set. getCustomData returns this same object, so edits to it change the
     * message.
     */
    private JSONObject customData;

    public Message() {
    }

    /** A new message to send into a conversation. */
    public Message(String conversationId, Type type, String text) {
        // Only conversationId, type, text and localCreatedAt are set. localId, senderId and
        // ownerUserId stay null, and msgType stays SEND.
        this.conversationId = conversationId;
        this.type = type;
        this.text = text;
        // Epoch milliseconds from the device clock.
        this.localCreatedAt = System.currentTimeMillis();
    }

    public String getId() {
        return id;
    }

    public String getLocalId() {
        return localId;
    }

    public String getConversationId() {
        return conversationId;
    }

    public String getSenderId() {
        return senderId;
    }

    public long getSequence() {
        return sequence;
    }

    public Type getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public MsgType getMsgType() {
        return msgType;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    /** Local path of the file to upload. */
    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /** Local path of the thumbnail to upload (photos and videos). */
    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public float getImageRatio() {
        return imageRatio;
    }

    public void setImageRatio(float imageRatio) {
        this.imageRatio = imageRatio;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getFileLength() {
        return fileLength;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    public String getStickerCategory() {
        return stickerCategory;
    }

    public void setStickerCategory(String stickerCategory) {
        this.stickerCategory = stickerCategory;
    }

    public String getStickerName() {
        return stickerName;
    }

    public void setStickerName(String stickerName) {
        this.stickerName = stickerName;
    }

    public JSONObject getCustomData() {
        return customData;
    }

    public void setCustomData(JSONObject customData) {
        this.customData = customData;
    }
}
