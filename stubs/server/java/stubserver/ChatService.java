// Server stand-in: a working replacement of the chat and call server, for tests and the example.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import protocol.PacketType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Part of the server stand-in (a working replacement of the chat and call server for tests and the
 * example): conversations, their participants with how far each has received and seen, and their
 * messages numbered per conversation. Other services reach it as server.services.get("chat").
 */
public class ChatService {

    /** r for a conversation the server does not know. */
    public static final int UNKNOWN_CONVERSATION = 1;
    /** r for a user who is not a participant of the conversation. */
    public static final int NOT_PARTICIPANT = 3;

    /** Message type values, as com.milatro.messaging.Message.Type numbers them. */
    public static final int TYPE_NOTIFICATION = 100;
    public static final int TYPE_CREATE_CONVERSATION = 101;
    public static final int TYPE_RENAME_CONVERSATION = 102;

    public static class Participant {
        public final String userId;
        public String role = "member";
        /** Highest seq the participant has received, and seen. */
        public long received, seen;

        public Participant(String userId) {
            this.userId = userId;
        }
    }

    public static class Message {
        public String id, localDbId, from;
        public long seq, created;
        public int type;
        /** What the sender sent as "message": {content, photo, video, file, ...}. */
        public JSONObject content;
        public boolean deleted;
        /** Users who deleted the message for themselves. */
        public final Set<String> hiddenFor = ConcurrentHashMap.newKeySet();
    }

    public static class Conversation {
        public String id, localDbId, name, creator;
        public boolean isGroup, distinct, ended;
        public long created, lastUpdate;
        public int channelType;
        public String pinMsgId = "", oaId = "", customData = "";
        public final Map<String, Participant> participants = new LinkedHashMap<>();
        public final List<Message> messages = new ArrayList<>();

        public long lastSeq() {
            return messages.isEmpty() ? 0 : messages.get(messages.size() - 1).seq;
        }

        /** The newest message not deleted, or null. */
        public Message lastMessage() {
            for (int i = messages.size() - 1; i >= 0; i--) {
                if (!messages.get(i).deleted) {
                    return messages.get(i);
                }
            }
            return null;
        }
    }

    public final StubServer server;
    public final Map<String, Conversation> conversations = new ConcurrentHashMap<>();
    /** Display names of the users seen so far. */
    public final Map<String, String> names = new ConcurrentHashMap<>();
    /** Avatar URLs users set for themselves. */
    public final Map<String, String> avatars = new ConcurrentHashMap<>();
    /** The users each user blocked: nothing from them reaches that user. */
    public final Map<String, Set<String>> blocked = new ConcurrentHashMap<>();
    private int ids;

    private ChatService(StubServer server) {
        this.server = server;
    }

    public static void install(StubServer server) {
        ChatService chat = new ChatService(server);
        server.services.put("chat", chat);
        chat.on(PacketType.CHAT_CREATE_CONVERSATION, chat::create);
        chat.on(PacketType.GET_CONVERSATION, chat::getConversation);
        chat.on(PacketType.CHAT_CONVERSATION_LOAD, chat::loadConversations);
        chat.on(PacketType.CHAT_CONVERSATION_FOR_USERS, chat::conversationForUsers);
        chat.on(PacketType.CHAT_UNREAD_CONVERSATION_COUNT, chat::unreadCount);
        chat.on(PacketType.CHAT_MESSAGE, chat::message);
        chat.on(PacketType.CHAT_MESSAGE_LOAD, chat::loadMessages);
        chat.on(PacketType.GET_MESSAGES_INFO, chat::messagesInfo);
        chat.on(PacketType.CHAT_MESSAGE_REPORT, chat::report);
        chat.on(PacketType.GET_USER_INFO, chat::usersInfo);
        ChatManageService.install(chat);
    }

    /** Registers a handler that also remembers the sender's display name. */
    public void on(PacketType type, StubServer.RequestHandler handler) {
        server.handle(type, (from, data) -> {
            names.put(from.userId, from.displayName != null ? from.displayName : from.userId);
            return handler.handle(from, data);
        });
    }

    // ---- the store, for this and other services ----

    public Conversation conversation(String convId) {
        return convId != null ? conversations.get(convId) : null;
    }

    /** A new conversation of creator (its admin) with the other users. */
    public Conversation createConversation(String creator, List<String> userIds, String name, boolean isGroup, boolean distinct) {
        Conversation c = new Conversation();
        c.id = "conv-" + (++ids);
        c.name = name != null ? name : "";
        c.creator = creator;
        c.isGroup = isGroup;
        c.distinct = distinct;
        c.created = c.lastUpdate = System.currentTimeMillis();
        addParticipant(c, creator).role = "admin";
        for (String userId : userIds) {
            addParticipant(c, userId);
        }
        conversations.put(c.id, c);
        return c;
    }

    public Participant addParticipant(Conversation c, String userId) {
        Participant p = c.participants.get(userId);
        if (p == null) {
            p = new Participant(userId);
            p.received = p.seen = c.lastSeq();
            c.participants.put(userId, p);
        }
        return p;
    }

    /** Appends a message with the conversation's next seq; the sender has received and seen it. */
    public Message addMessage(Conversation c, String from, int type, JSONObject content, String localDbId) {
        Message m = new Message();
        m.id = "msg-" + (++ids);
        m.seq = c.lastSeq() + 1;
        m.from = from;
        m.type = type;
        m.content = content != null ? content : new JSONObject();
        m.localDbId = localDbId;
        m.created = c.lastUpdate = System.currentTimeMillis();
        c.messages.add(m);
        Participant p = c.participants.get(from);
        if (p != null) {
            p.received = p.seen = m.seq;
        }
        return m;
    }

    /**
     * Sends to every participant but exceptUserId (null: to all) on each of their connections,
     * leaving out those who blocked exceptUserId.
     */
    public void notifyParticipants(Conversation c, String exceptUserId, PacketType type, JSONObject data) {
        for (String userId : c.participants.keySet()) {
            if (!userId.equals(exceptUserId) && !blocked.getOrDefault(userId, Collections.emptySet()).contains(exceptUserId)) {
                server.sendTo(userId, type, data);
            }
        }
    }

    /**
     * Posts from's change to the conversation as one of its messages of type (NOTIFICATION or
     * RENAME_CONVERSATION), {action, user, participants (those it concerns), groupName}, to everyone
     * who was (before) or is now a participant.
     */
    public void postNotice(Conversation c, String from, int type, String action, Collection<String> userIds,
            Collection<String> before) throws JSONException {
        Message m = addMessage(c, from, type, new JSONObject().put("action", action).put("user", from)
                .put("participants", new JSONArray(userIds)).put("groupName", c.name), null);
        Set<String> to = new LinkedHashSet<>(before);
        to.addAll(c.participants.keySet());
        for (String userId : to) {
            server.sendTo(userId, PacketType.CHAT_MESSAGE_FROM_SERVER, delivery(c, m));
        }
    }

    /** The conversation the request names, if from is in it; otherwise replies r and returns null. */
    public Conversation member(Session from, JSONObject data, PacketType replyType) throws JSONException {
        Conversation c = conversation(data.optString("convId", null));
        int r = c == null ? UNKNOWN_CONVERSATION : !c.participants.containsKey(from.userId) ? NOT_PARTICIPANT : 0;
        if (r != 0) {
            from.reply(replyType, data, r, new JSONObject().put("message", r == UNKNOWN_CONVERSATION
                    ? "Conversation not found." : "Not a participant of the conversation."));
            return null;
        }
        return c;
    }

    public String displayName(String userId) {
        return names.containsKey(userId) ? names.get(userId) : userId;
    }

    /** {user, displayName, avatarUrl, role, lastMsgSeqReceived, lastMsgSeqSeen} per participant. */
    public JSONArray participantsJson(Conversation c) throws JSONException {
        JSONArray array = new JSONArray();
        for (Participant p : c.participants.values()) {
            array.put(new JSONObject().put("user", p.userId).put("displayName", displayName(p.userId)).put("avatarUrl", avatars.getOrDefault(p.userId, ""))
                    .put("role", p.role).put("lastMsgSeqReceived", p.received).put("lastMsgSeqSeen", p.seen));
        }
        return array;
    }

    /** A message as CHAT_MESSAGE_FROM_SERVER delivers it. */
    private JSONObject delivery(Conversation c, Message m) throws JSONException {
        return new JSONObject().put("from", m.from).put("displayName", displayName(m.from))
                .put("avatarUrl", avatars.getOrDefault(m.from, "")).put("convId", c.id).put("convName", c.name)
                .put("msgId", m.id).put("createdTime", m.created).put("seq", m.seq).put("type", m.type).put("message", m.content);
    }

    /** A message as a message load lists it. */
    public JSONObject messageJson(Message m) throws JSONException {
        return new JSONObject().put("id", m.id).put("localDbId", m.localDbId).put("created", m.created).put("user", m.from)
                .put("seq", m.seq).put("type", m.type).put("content", m.content);
    }

    /** A conversation as userId sees it, as a conversation-info reply lists it. */
    public JSONObject conversationJson(Conversation c, String userId) throws JSONException {
        Message last = c.lastMessage();
        JSONObject lastMsg = last == null ? null : messageJson(last).put("content", last.content.optString("content"));
        return new JSONObject().put("convId", c.id).put("localDbId", c.localDbId).put("convName", c.name)
                .put("creator", c.creator).put("created", c.created).put("lastUpdate", c.lastUpdate)
                .put("isGroup", c.isGroup).put("isDistinct", c.distinct)
                .put("lastTimeNewMsg", last != null ? last.created : 0).put("lastMsgType", last != null ? last.type : 0)
                .put("lastMsgSender", last != null ? last.from : "").put("lastMsgId", last != null ? last.id : "")
                .put("lastMsg", lastMsg).put("convLastSeq", c.lastSeq()).put("lastMsgSeqReceived", c.lastSeq())
                .put("unread", unread(c, userId)).put("pinMsgId", c.pinMsgId).put("channelType", c.channelType)
                .put("ended", c.ended).put("oaId", c.oaId).put("customData", c.customData)
                .put("participants", participantsJson(c));
    }

    /** Messages from others that userId has not seen. */
    public int unread(Conversation c, String userId) {
        Participant p = c.participants.get(userId);
        int count = 0;
        for (Message m : c.messages) {
            if (p != null && m.seq > p.seen && !m.deleted && !m.from.equals(userId)) {
                count++;
            }
        }
        return count;
    }

    // ---- requests ----

    /**
     * {localDbId, participants, name, isGroup, distinct}: r 0 with the new conversation, or r 2 with
     * the distinct conversation these users already have.
     */
    private boolean create(Session from, JSONObject data) throws JSONException {
        List<String> userIds = strings(data.optJSONArray("participants"));
        boolean distinct = data.optBoolean("distinct");
        Conversation existing = distinct ? withUsers(from.userId, userIds) : null;
        if (existing != null && existing.distinct) {
            Message last = existing.lastMessage();
            JSONObject info = new JSONObject().put("lastUpdate", existing.lastUpdate).put("creator", existing.creator)
                    .put("created", existing.created).put("name", existing.name).put("isGroup", existing.isGroup)
                    .put("participants", participantsJson(existing));
            from.reply(PacketType.CHAT_CREATE_CONVERSATION, data, 2, new JSONObject().put("group", existing.id)
                    .put("localDbId", data.optString("localDbId")).put("distinct", true).put("isGroup", existing.isGroup)
                    .put("lastMsgSender", last != null ? last.from : "").put("lastMsgId", last != null ? last.id : null)
                    .put("seq", existing.lastSeq()).put("lastMsgType", last != null ? last.type : 0)
                    .put("lastMsg", last != null ? messageJson(last) : new JSONObject()).put("info", info)
                    .put("channelType", existing.channelType));
            return true;
        }
        Conversation c = createConversation(from.userId, userIds, data.optString("name", ""), data.optBoolean("isGroup"), distinct);
        c.localDbId = data.optString("localDbId");
        JSONObject content = new JSONObject().put("creator", c.creator).put("groupName", c.name)
                .put("participants", new JSONArray(c.participants.keySet()));
        from.reply(PacketType.CHAT_CREATE_CONVERSATION, data, 0, new JSONObject().put("convId", c.id)
                .put("localDbId", c.localDbId).put("lastMsgSender", c.creator).put("isGroup", c.isGroup).put("distinct", c.distinct)
                .put("lastMsg", new JSONObject().put("content", content).put("seq", 0).put("id", "").put("type", TYPE_CREATE_CONVERSATION))
                .put("lastMsgType", TYPE_CREATE_CONVERSATION).put("participants", participantsJson(c)).put("lastUpdate", c.lastUpdate)
                .put("channelType", c.channelType));
        return true;
    }

    /** {convId}: the conversation in listConvs. */
    private boolean getConversation(Session from, JSONObject data) throws JSONException {
        Conversation c = member(from, data, PacketType.GET_CONVERSATION);
        if (c != null) {
            from.reply(PacketType.GET_CONVERSATION, data, 0, listConvs(from.userId, c));
        }
        return true;
    }

    /** All conversations of the user in listConvs. */
    private boolean loadConversations(Session from, JSONObject data) throws JSONException {
        List<Conversation> mine = new ArrayList<>();
        for (Conversation c : conversations.values()) {
            if (c.participants.containsKey(from.userId)) {
                mine.add(c);
            }
        }
        from.reply(PacketType.CHAT_CONVERSATION_LOAD, data, 0, listConvs(from.userId, mine.toArray(new Conversation[0])));
        return true;
    }

    /** {userIds}: the conversation of exactly the user and userIds in listConvs, or an empty list. */
    private boolean conversationForUsers(Session from, JSONObject data) throws JSONException {
        Conversation c = withUsers(from.userId, strings(data.optJSONArray("userIds")));
        from.reply(PacketType.CHAT_CONVERSATION_FOR_USERS, data, 0, c != null ? listConvs(from.userId, c) : listConvs(from.userId));
        return true;
    }

    /** {count}: the user's conversations with unread messages. */
    private boolean unreadCount(Session from, JSONObject data) throws JSONException {
        int count = 0;
        for (Conversation c : conversations.values()) {
            if (unread(c, from.userId) > 0) {
                count++;
            }
        }
        from.reply(PacketType.CHAT_UNREAD_CONVERSATION_COUNT, data, 0, new JSONObject().put("count", count));
        return true;
    }

    /** {convId, localDbId, type, message}: stores it, replies {msgId, seq, created} and delivers it. */
    private boolean message(Session from, JSONObject data) throws JSONException {
        Conversation c = member(from, data, PacketType.CHAT_MESSAGE);
        if (c == null) {
            return true;
        }
        Message m = addMessage(c, from.userId, data.optInt("type"), data.optJSONObject("message"), data.optString("localDbId"));
        from.reply(PacketType.CHAT_MESSAGE, data, 0, new JSONObject().put("convId", c.id).put("msgId", m.id)
                .put("seq", m.seq).put("created", m.created).put("localDbId", m.localDbId));
        notifyParticipants(c, from.userId, PacketType.CHAT_MESSAGE_FROM_SERVER, delivery(c, m));
        return true;
    }

    /** {convId}: the conversation's messages in msgs. */
    private boolean loadMessages(Session from, JSONObject data) throws JSONException {
        return messages(from, data, PacketType.CHAT_MESSAGE_LOAD, null);
    }

    /** {convId, msgIds}: those messages in msgs. */
    private boolean messagesInfo(Session from, JSONObject data) throws JSONException {
        return messages(from, data, PacketType.GET_MESSAGES_INFO, new HashSet<>(strings(data.optJSONArray("msgIds"))));
    }

    private boolean messages(Session from, JSONObject data, PacketType type, Set<String> ids) throws JSONException {
        Conversation c = member(from, data, type);
        if (c == null) {
            return true;
        }
        JSONArray msgs = new JSONArray();
        for (Message m : c.messages) {
            // a load lists revoked messages too, each with its deletedStatus
            if ((!m.deleted || ids == null) && !m.hiddenFor.contains(from.userId) && (ids == null || ids.contains(m.id))) {
                msgs.put(messageJson(m).put("deletedStatus", m.deleted ? 1 : 0));
            }
        }
        from.reply(type, data, 0, new JSONObject().put("convId", c.id).put("msgs", msgs));
        return true;
    }

    /**
     * {convId, seq, status}: the user has received (status 1) or seen (status 2) up to seq. The
     * others hear of it in CHAT_MESSAGE_REPORT_FROM_SERVER.
     */
    private boolean report(Session from, JSONObject data) throws JSONException {
        Conversation c = member(from, data, PacketType.CHAT_MESSAGE_REPORT);
        if (c == null) {
            return true;
        }
        long seq = data.optLong("seq");
        int status = data.optInt("status");
        Participant p = c.participants.get(from.userId);
        p.received = Math.max(p.received, seq);
        if (status == 2) {
            p.seen = Math.max(p.seen, seq);
        }
        from.reply(PacketType.CHAT_MESSAGE_REPORT, data, 0, null);
        notifyParticipants(c, from.userId, PacketType.CHAT_MESSAGE_REPORT_FROM_SERVER, new JSONObject().put("convId", c.id)
                .put("status", status).put("lastMsgSeq", seq).put("from", from.userId));
        return true;
    }

    /** {userIds}: {users: [{userId, displayName, avatarUrl}]}. */
    private boolean usersInfo(Session from, JSONObject data) throws JSONException {
        JSONArray users = new JSONArray();
        for (String userId : strings(data.optJSONArray("userIds"))) {
            users.put(new JSONObject().put("userId", userId).put("displayName", displayName(userId)).put("avatarUrl", avatars.getOrDefault(userId, "")));
        }
        from.reply(PacketType.GET_USER_INFO, data, 0, new JSONObject().put("users", users));
        return true;
    }

    // ---- helpers ----

    /** The conversation whose participants are exactly userId and others. */
    private Conversation withUsers(String userId, List<String> others) {
        Set<String> wanted = new HashSet<>(others);
        wanted.add(userId);
        for (Conversation c : conversations.values()) {
            if (c.participants.keySet().equals(wanted)) {
                return c;
            }
        }
        return null;
    }

    private JSONObject listConvs(String userId, Conversation... list) throws JSONException {
        JSONArray array = new JSONArray();
        for (Conversation c : list) {
            array.put(conversationJson(c, userId));
        }
        return new JSONObject().put("listConvs", array);
    }

    private static List<String> strings(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }
}
