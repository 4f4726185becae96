// Server stand-in: a working replacement of the chat and call server, for tests and the example.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import protocol.PacketType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Part of the server stand-in: managing conversations and messages on ChatService's store
 * (participants, deleting, revoking, pinning and editing messages, renaming and deleting
 * conversations, roles), typing notices, blocking, the user's own info and attributes. Participant
 * changes and renames are posted as notices of the conversation (ChatService.postNotice).
 */
public class ChatManageService {

    /** r for a message the conversation does not hold. */
    public static final int UNKNOWN_MESSAGE = 4;

    public final ChatService chat;
    /** Attributes each user set, by user id. */
    public final Map<String, Map<String, String>> attributes = new ConcurrentHashMap<>();

    private ChatManageService(ChatService chat) {
        this.chat = chat;
    }

    public static void install(ChatService chat) {
        ChatManageService manage = new ChatManageService(chat);
        chat.server.services.put("chatManage", manage);
        chat.on(PacketType.ADD_PARTICIPANTS, manage::addParticipants);
        chat.on(PacketType.REMOVE_PARTICIPANTS, manage::removeParticipants);
        chat.on(PacketType.DELETE_MESSAGES, manage::deleteMessages);
        chat.on(PacketType.CHAT_REVOKE_MESSAGE, manage::revokeMessages);
        chat.on(PacketType.UPDATE_CONVERSATION, manage::updateConversation);
        chat.on(PacketType.CHAT_DELETE_CONVERSATION, manage::deleteConversation);
        chat.on(PacketType.CHAT_PIN_MESSAGE, manage::pin);
        chat.on(PacketType.CHAT_EDIT_MESSAGE, manage::edit);
        chat.on(PacketType.CHAT_USER_BEGIN_TYPING, manage.typing(PacketType.CHAT_USER_BEGIN_TYPING, PacketType.CHAT_USER_BEGIN_TYPING_NOTIFICATION));
        chat.on(PacketType.CHAT_USER_END_TYPING, manage.typing(PacketType.CHAT_USER_END_TYPING, PacketType.CHAT_USER_END_TYPING_NOTIFICATION));
        chat.on(PacketType.CHAT_BLOCK_USER, manage::block);
        chat.on(PacketType.CHAT_SET_ROLE, manage::setRole);
        chat.on(PacketType.CHAT_USER_UPDATE_INFO, manage::updateUserInfo);
        chat.on(PacketType.CHANGE_ATTRIBUTE, manage::changeAttribute);
    }

    // ---- requests ----

    /** {convId, participants}: replies {convId, added: [{user, displayName, avatarUrl, role}]}. */
    private boolean addParticipants(Session from, JSONObject data) throws JSONException {
        ChatService.Conversation c = check(from, data, PacketType.ADD_PARTICIPANTS, null);
        if (c != null) {
            List<String> before = new ArrayList<>(c.participants.keySet());
            List<String> ids = new ArrayList<>();
            JSONArray added = new JSONArray();
            JSONArray userIds = data.optJSONArray("participants");
            for (int i = 0; userIds != null && i < userIds.length(); i++) {
                ChatService.Participant p = chat.addParticipant(c, userIds.getString(i));
                added.put(user(p.userId).put("role", p.role));
                ids.add(p.userId);
            }
            from.reply(PacketType.ADD_PARTICIPANTS, data, 0, new JSONObject().put("convId", c.id).put("added", added));
            chat.postNotice(c, from.userId, ChatService.TYPE_NOTIFICATION, "addParticipants", ids, before);
        }
        return true;
    }

    /** {convId, participants}: replies {convId, removed: [{user, displayName, avatarUrl}]} with those who were in it. */
    private boolean removeParticipants(Session from, JSONObject data) throws JSONException {
        ChatService.Conversation c = check(from, data, PacketType.REMOVE_PARTICIPANTS, null);
        if (c != null) {
            List<String> before = new ArrayList<>(c.participants.keySet());
            List<String> ids = new ArrayList<>();
            JSONArray removed = new JSONArray();
            JSONArray userIds = data.optJSONArray("participants");
            for (int i = 0; userIds != null && i < userIds.length(); i++) {
                if (c.participants.remove(userIds.getString(i)) != null) {
                    removed.put(user(userIds.getString(i)));
                    ids.add(userIds.getString(i));
                }
            }
            from.reply(PacketType.REMOVE_PARTICIPANTS, data, 0, new JSONObject().put("convId", c.id).put("removed", removed));
            chat.postNotice(c, from.userId, ChatService.TYPE_NOTIFICATION, "removeParticipants", ids, before);
        }
        return true;
    }

    /** {convId, messageIds}: the messages are gone for this user only; replies {convId, messageIds}. */
    private boolean deleteMessages(Session from, JSONObject data) throws JSONException {
        JSONArray ids = data.optJSONArray("messageIds");
        ChatService.Conversation c = check(from, data, PacketType.DELETE_MESSAGES, ids);
        if (c != null) {
            for (int i = 0; i < ids.length(); i++) {
                message(c, ids.getString(i)).hiddenFor.add(from.userId);
            }
            from.reply(PacketType.DELETE_MESSAGES, data, 0, new JSONObject().put("convId", c.id).put("messageIds", ids));
        }
        return true;
    }

    /** {convId, msgIds}: the messages are deleted for everyone; all participants' devices hear {convId, msgIds}. */
    private boolean revokeMessages(Session from, JSONObject data) throws JSONException {
        JSONArray ids = data.optJSONArray("msgIds");
        ChatService.Conversation c = check(from, data, PacketType.CHAT_REVOKE_MESSAGE, ids);
        if (c != null) {
            for (int i = 0; i < ids.length(); i++) {
                message(c, ids.getString(i)).deleted = true;
            }
            from.reply(PacketType.CHAT_REVOKE_MESSAGE, data, 0, null);
            JSONObject notice = new JSONObject().put("convId", c.id).put("msgIds", ids);
            chat.notifyParticipants(c, from.userId, PacketType.CHAT_REVOKE_MESSAGE_FROM_SERVER, notice);
            chat.server.sendTo(from.userId, PacketType.CHAT_REVOKE_MESSAGE_FROM_SERVER, notice);
        }
        return true;
    }

    /** {convId, name}: renames the conversation. */
    private boolean updateConversation(Session from, JSONObject data) throws JSONException {
        ChatService.Conversation c = check(from, data, PacketType.UPDATE_CONVERSATION, null);
        if (c != null) {
            c.name = data.optString("name", c.name);
            c.lastUpdate = System.currentTimeMillis();
            from.reply(PacketType.UPDATE_CONVERSATION, data, 0, null);
            chat.postNotice(c, from.userId, ChatService.TYPE_RENAME_CONVERSATION, "rename", c.participants.keySet(), c.participants.keySet());
        }
        return true;
    }

    /** {convId}: the user leaves the conversation, which goes when no one is left; replies {convId}. */
    private boolean deleteConversation(Session from, JSONObject data) throws JSONException {
        ChatService.Conversation c = check(from, data, PacketType.CHAT_DELETE_CONVERSATION, null);
        if (c != null) {
            List<String> before = new ArrayList<>(c.participants.keySet());
            c.participants.remove(from.userId);
            if (c.participants.isEmpty()) {
                chat.conversations.remove(c.id);
            }
            from.reply(PacketType.CHAT_DELETE_CONVERSATION, data, 0, new JSONObject().put("convId", c.id));
            chat.postNotice(c, from.userId, ChatService.TYPE_NOTIFICATION, "leave", List.of(from.userId), before);
        }
        return true;
    }

    /** {convId, msgId, isPin}: pins the message (or unpins it); replies {isPin}, the others hear {msgId, convId, isPin}. */
    private boolean pin(Session from, JSONObject data) throws JSONException {
        String msgId = data.optString("msgId");
        ChatService.Conversation c = check(from, data, PacketType.CHAT_PIN_MESSAGE, new JSONArray().put(msgId));
        if (c != null) {
            boolean isPin = data.optBoolean("isPin");
            c.pinMsgId = isPin ? msgId : "";
            from.reply(PacketType.CHAT_PIN_MESSAGE, data, 0, new JSONObject().put("isPin", isPin));
            chat.notifyParticipants(c, from.userId, PacketType.CHAT_PIN_MESSAGE_FROM_SERVER,
                    new JSONObject().put("msgId", msgId).put("convId", c.id).put("isPin", isPin));
        }
        return true;
    }

    /** {convId, msgId, content}: the message's new text; the others hear {convId, msgId, newContent: "{content}"}. */
    private boolean edit(Session from, JSONObject data) throws JSONException {
        String msgId = data.optString("msgId");
        ChatService.Conversation c = check(from, data, PacketType.CHAT_EDIT_MESSAGE, new JSONArray().put(msgId));
        if (c != null) {
            message(c, msgId).content.put("content", data.optString("content"));
            from.reply(PacketType.CHAT_EDIT_MESSAGE, data, 0, null);
            chat.notifyParticipants(c, from.userId, PacketType.CHAT_EDIT_MESSAGE_FROM_SERVER, new JSONObject().put("convId", c.id)
                    .put("msgId", msgId).put("newContent", new JSONObject().put("content", data.optString("content")).toString()));
        }
        return true;
    }

    /** {convId}: the others hear {convId, userId, displayName} as notice. */
    private StubServer.RequestHandler typing(PacketType type, PacketType notice) {
        return (from, data) -> {
            ChatService.Conversation c = check(from, data, type, null);
            if (c != null) {
                from.reply(type, data, 0, null);
                chat.notifyParticipants(c, from.userId, notice, new JSONObject().put("convId", c.id).put("userId", from.userId)
                        .put("displayName", chat.displayName(from.userId)));
            }
            return true;
        };
    }

    /** {userId}: nothing from that user reaches this one any more. */
    private boolean block(Session from, JSONObject data) throws JSONException {
        chat.blocked.computeIfAbsent(from.userId, k -> ConcurrentHashMap.newKeySet()).add(data.optString("userId"));
        from.reply(PacketType.CHAT_BLOCK_USER, data, 0, null);
        return true;
    }

    /** {convId, userId, role}: sets a participant's role; replies {convId}. */
    private boolean setRole(Session from, JSONObject data) throws JSONException {
        ChatService.Conversation c = check(from, data, PacketType.CHAT_SET_ROLE, null);
        if (c != null) {
            ChatService.Participant p = c.participants.get(data.optString("userId"));
            if (p == null) {
                from.reply(PacketType.CHAT_SET_ROLE, data, ChatService.NOT_PARTICIPANT, new JSONObject().put("message", "Not a participant of the conversation."));
                return true;
            }
            p.role = data.optString("role", p.role);
            from.reply(PacketType.CHAT_SET_ROLE, data, 0, new JSONObject().put("convId", c.id));
        }
        return true;
    }

    /** {displayName, avatarUrl}: the user's name and avatar as others see them from now on. */
    private boolean updateUserInfo(Session from, JSONObject data) throws JSONException {
        String name = data.optString("displayName", chat.displayName(from.userId));
        for (Session session : chat.server.sessions(from.userId)) {
            session.displayName = name;
        }
        chat.names.put(from.userId, name);
        chat.avatars.put(from.userId, data.optString("avatarUrl", ""));
        from.reply(PacketType.CHAT_USER_UPDATE_INFO, data, 0, null);
        return true;
    }

    /** {key, value}: sets one of the user's attributes. */
    private boolean changeAttribute(Session from, JSONObject data) throws JSONException {
        attributes.computeIfAbsent(from.userId, k -> new ConcurrentHashMap<>()).put(data.optString("key"), data.optString("value"));
        from.reply(PacketType.CHANGE_ATTRIBUTE, data, 0, null);
        return true;
    }

    // ---- helpers ----

    /**
     * The conversation the request names, if from is in it and it holds each of msgIds (may be
     * null); otherwise replies r with a message (and the request's convId and isPin, which the
     * reply handlers read first) and returns null.
     */
    private ChatService.Conversation check(Session from, JSONObject data, PacketType type, JSONArray msgIds) throws JSONException {
        ChatService.Conversation c = chat.conversation(data.optString("convId", null));
        int r = c == null ? ChatService.UNKNOWN_CONVERSATION : !c.participants.containsKey(from.userId) ? ChatService.NOT_PARTICIPANT : 0;
        for (int i = 0; r == 0 && msgIds != null && i < msgIds.length(); i++) {
            if (message(c, msgIds.getString(i)) == null) {
                r = UNKNOWN_MESSAGE;
            }
        }
        if (r != 0) {
            String message = r == ChatService.UNKNOWN_CONVERSATION ? "Conversation not found."
                    : r == ChatService.NOT_PARTICIPANT ? "Not a participant of the conversation." : "Message not found.";
            from.reply(type, data, r, new JSONObject().put("message", message).putOpt("convId", data.opt("convId"))
                    .putOpt("isPin", data.opt("isPin")));
            return null;
        }
        return c;
    }

    /** The conversation's message with this id, unless revoked. */
    private static ChatService.Message message(ChatService.Conversation c, String msgId) {
        for (ChatService.Message m : c.messages) {
            if (m.id.equals(msgId) && !m.deleted) {
                return m;
            }
        }
        return null;
    }

    private JSONObject user(String userId) throws JSONException {
        return new JSONObject().put("user", userId).put("displayName", chat.displayName(userId))
                .put("avatarUrl", chat.avatars.getOrDefault(userId, ""));
    }
}
