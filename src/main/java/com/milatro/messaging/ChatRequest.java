/*
 * Holds one live-chat request in public fields set directly. requestType tells a new request from
 * a transfer. ChannelType.getType turns a stored number back into a channel type.
 */
package com.milatro.messaging;

/**
 * A live chat waiting for an agent's answer: a new chat routed to the agent, or one transferred to
 * them by another agent.
 */
public class ChatRequest {

    /** Where the customer's chat comes from. */
    public enum ChannelType {
        NORMAL(0),
        LIVE_CHAT(1);

        public final int value;

        ChannelType(int value) {
            this.value = value;
        }

        /** The type with this value; NORMAL for an unknown one. */
        public static ChannelType getType(int value) {
            // This is a linear search over the values, with NORMAL as the fallback. For example,
            // getType(1) gives LIVE_CHAT, while getType(7) gives NORMAL, so an unknown channel
            // reads as a normal chat.
            for (ChannelType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return NORMAL;
        }
    }

    public enum RequestType {
        NORMAL,
        TRANSFER
    }

    /** Conversation id. */
    public String conversationId;
    /** The agent the request was sent to. */
    public String agentId;
    /** Customer name. */
    public String customerName;
    /** Customer id. */
    public String customerId;
    /**
     * Unlike requestType, this has no default and stays null until it is set.
     */
    public ChannelType channelType;
    public RequestType requestType = RequestType.NORMAL;
    /** True once nobody answered in time. */
    public boolean timedOut;

    public RequestType getRequestType() {
        return requestType;
    }
}
