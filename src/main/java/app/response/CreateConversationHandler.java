/*
 * Handles the server's reply to a create-or-update conversation request on the client's executor,
 * building a Conversation from the packet data and saving it in MessageDatabase. Only result codes
 * 0 and 2 are processed. Code 0 reads the last message, creator, name and participants from
 * "lastMsg". Code 2 reads them from an "info" object and also stores each member's received and
 * seen sequence numbers, from which it derives the last message's delivery state. Participants are
 * upserted as users before the conversation row is inserted or updated, and only then are the
 * request's callback and the client's change listener notified.
 */
package app.response;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;

import chat.data.MessageDatabase;
import protocol.Packet;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新增或者更新会话
 */
public class CreateConversationHandler extends EventHandler {

    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        // Parsing and database writes run on client.executor, so handle returns at once and the
        // result reaches the callback registered under the packet's requestId later.
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                packet.parse();
                try {
                    // getInt throws JSONException when "r" or "requestId" is missing, which ends
                    // the run in the catch below with no callback; when data is null both default
                    // to 0, so processing continues as a success.
                    int r = packet.data != null ? packet.data.getInt("r") : 0;
                    int requestId = packet.data != null ? packet.data.getInt("requestId") : 0;
                    String localDbId = "";
                    CallbackListener callback = client.callbackListeners.get(requestId);
                    // Any code other than 0 or 2 is reported as a failure; for example r = 1 calls
                    // onError with code 1 and nothing is stored.
                    if (r != 0 && r != 2) {
                        if (callback != null)
                            callback.onError(new MilatroError(r, "Failed to create a conversation"));
                        return;
                    }

                    MessageDatabase messageDb = MessageDatabase.getInstance(client.context);

                    // With r == 0 the conversation id comes from "convId", with r == 2 from
                    // "group"; optString yields an empty string when the key is absent.
                    String convId = r == 0 ? (packet.data != null ? packet.data.optString("convId") : "") : (packet.data != null ? packet.data.optString("group") : "");
                    localDbId = packet.data != null ? packet.data.optString("localDbId") : "";
                    // Reuses the conversation cached in client.localConversations under localDbId
                    // if there is one; otherwise a new one is created with that localDbId.
                    Conversation conv = client.localConversations.get(localDbId);
                    if (conv == null) {
                        conv = new Conversation();
                        conv.localDbId = localDbId;
                    }

                    // Defaults kept when "lastMsg" is absent: zero times and sequence, empty
                    // strings, SENT message state, and LEFT conversation state until the current
                    // user is found among the participants.
                    long lastUpdate = 0;
                    long created = 0;
                    JSONObject lastMsgObj = null;
                    // Initial type comes from the packet's "lastMsgType"; the r == 0 branch
                    // replaces it with the last message's own "type".
                    Message.Type lastMsgType = Message.Type.getType(packet.optInt("lastMsgType"));
                    String lastMsgSender = packet.data != null ? packet.data.optString("lastMsgSender") : "";
                    String lastMsgContent = "";
                    long lastMsgSeqId = 0;
                    String creator = "";
                    String name = "";
                    ArrayList<User> participants = new ArrayList<>();

                    JSONArray participantsAlltime = null;
                    String lastMsgId = null;
                    Message.State lastMsgState = Message.State.SENT;
                    Conversation.ChannelType channelType = Conversation.ChannelType.getType(packet.optInt("channelType"));
                    Conversation.State state = Conversation.State.LEFT;

                    String oaId = packet.data != null ? packet.data.optString("oaId") : "";
                    String customData = packet.data != null ? packet.data.optString("customData") : "";
                    boolean isGroup = packet.data != null && packet.data.optBoolean("isGroup");
                    boolean isDistinct = packet.data != null && packet.data.optBoolean("distinct");
                    lastMsgObj = packet.data != null ? packet.data.optJSONObject("lastMsg") : null;

                    String content = "";
                    // Participant, timestamp and last-message fields are filled only when
                    // "lastMsg" is present; without it the conversation is saved with the defaults
                    // above and an empty participant list.
                    if (lastMsgObj != null) {
                        if (r == 0) {
                            // The raw "content" value becomes lastMsgContent, and when it is a
                            // JSON object its serialized form becomes lastMsgData; otherwise
                            // lastMsgData stays empty.
                            lastMsgContent = lastMsgObj.optString("content");
                            JSONObject contentObj = lastMsgObj.optJSONObject("content");
                            content = contentObj != null ? contentObj.toString() : "";
                            lastMsgSeqId = lastMsgObj.optLong("seq");
                            lastMsgId = lastMsgObj.optString("id");
                            lastMsgType = Message.Type.getType(lastMsgObj.optInt("type"));
                            participantsAlltime = packet.data != null ? packet.data.optJSONArray("participants") : null;
                            lastUpdate = packet.data != null ? packet.data.optLong("lastUpdate") : 0;
                            // The created time is taken from the same "lastUpdate" value
                            created = lastUpdate;

                            // For r == 0 the creator and group name are read from the last
                            // message's content object, not from a separate info block.
                            JSONObject contentObj2 = lastMsgObj.optJSONObject("content");
                            if (contentObj2 != null) {
                                creator = contentObj2.optString("creator");
                                name = contentObj2.optString("groupName");
                            }

                            if (participantsAlltime != null && participantsAlltime.length() > 0) {
                                JSONObject user;
                                String userId;
                                String displayName;
                                String avatarUrl;
                                String role;
                                User participant;
                                for (int i = 0; i < participantsAlltime.length(); i++) {
                                    user = participantsAlltime.getJSONObject(i);
                                    userId = user.optString("user");
                                    // Finding the current user in the list moves the conversation
                                    // state from LEFT to DEFAULT.
                                    if (userId.equals(client.getUserId()))
                                        state = Conversation.State.DEFAULT;
                                    displayName = user.optString("displayName");
                                    avatarUrl = user.optString("avatarUrl");
                                    role = user.optString("role");

                                    // Each entry becomes a User from its "user", "displayName",
                                    // "avatarUrl" and "role" keys; missing keys give empty
                                    // strings.
                                    participant = new User(userId);
                                    participant.setName(displayName);
                                    participant.setAvatarUrl(avatarUrl);
                                    participant.setRole(User.Role.getRole(role));
                                    participants.add(participant);
                                    // Insert or update the user
                                    if (messageDb.getUser(userId) == null) {
                                        messageDb.insertUser(participant);
                                    } else {
                                        messageDb.updateUser(participant);
                                    }
                                }
                            }
                            // Called with the whole participant array for convId, including when
                            // that array is null or empty.
                            messageDb.saveParticipants(convId, participantsAlltime);
                        }

                        // For r == 2 the whole "lastMsg" object is kept as lastMsgData, while the
                        // id and sequence come from the top-level "lastMsgId" and "seq"; the null
                        // fallback leaves lastMsgId null when that key is absent.
                        if (r == 2) {
                            content = lastMsgObj.toString();
                            lastMsgId = packet.data != null ? packet.data.optString("lastMsgId", null) : null;
                            lastMsgSeqId = packet.data != null ? packet.data.optLong("seq") : 0;
                            JSONObject info = packet.data != null ? packet.data.optJSONObject("info") : null;
                            // Without "info", creator, name, times and participants keep their
                            // defaults and the message state stays SENT.
                            if (info != null) {
                                lastUpdate = info.optLong("lastUpdate");
                                creator = info.optString("creator");
                                created = info.optLong("created");
                                name = info.optString("name");
                                participantsAlltime = info.optJSONArray("participants");
                                isGroup = info.optBoolean("isGroup");

                                // Highest received and seen sequence numbers, tracked separately
                                // for the current user and for everyone else, decide the delivery
                                // state computed after the loop.
                                long maxUserSeen = 0;
                                long maxUserReceived = 0;
                                long maxOtherSeen = 0;
                                long maxOtherReceived = 0;

                                if (participantsAlltime != null && participantsAlltime.length() > 0) {
                                    JSONObject user;
                                    String userId;
                                    String displayName;
                                    String avatarUrl;
                                    String role;
                                    long lastMsgSeqReceived = 0;
                                    long lastMsgSeqSeen = 0;
                                    User participant;
                                    for (int i = 0; i < participantsAlltime.length(); i++) {
                                        user = participantsAlltime.getJSONObject(i);
                                        userId = user.optString("user");
                                        if (userId.equals(client.getUserId()))
                                            state = Conversation.State.DEFAULT;
                                        displayName = user.optString("displayName");
                                        avatarUrl = user.optString("avatarUrl");
                                        role = user.optString("role");
                                        // Read markers default to 0 when absent, so such a member
                                        // never counts toward marking a positive sequence number
                                        // as delivered or read.
                                        lastMsgSeqReceived = user.optLong("lastMsgSeqReceived");
                                        lastMsgSeqSeen = user.optLong("lastMsgSeqSeen");

                                        // Insert or update the conversation member
                                        if (messageDb.hasParticipant(convId, userId)) {
                                            messageDb.updateParticipant(convId, userId, lastMsgSeqReceived, lastMsgSeqSeen);
                                        } else {
                                            messageDb.insertParticipant(convId, userId, lastMsgSeqReceived, lastMsgSeqSeen, User.Role.getRole(role));
                                        }

                                        participant = new User(userId);
                                        participant.setName(displayName);
                                        participant.setAvatarUrl(avatarUrl);
                                        participant.setRole(User.Role.getRole(role));
                                        participants.add(participant);
                                        // Insert or update the user
                                        if (messageDb.getUser(userId) == null) {
                                            messageDb.insertUser(participant);
                                        } else {
                                            messageDb.updateUser(participant);
                                        }

                                        // Only the maximum across members matters, so one member
                                        // who has seen a message is enough to mark it as read.
                                        if (userId.equals(client.getUserId())) {
                                            if (lastMsgSeqReceived > maxUserReceived) {
                                                maxUserReceived = lastMsgSeqReceived;
                                            }
                                            if (lastMsgSeqSeen > maxUserSeen) {
                                                maxUserSeen = lastMsgSeqSeen;
                                            }
                                        } else {
                                            if (lastMsgSeqReceived > maxOtherReceived) {
                                                maxOtherReceived = lastMsgSeqReceived;
                                            }
                                            if (lastMsgSeqSeen > maxOtherSeen) {
                                                maxOtherSeen = lastMsgSeqSeen;
                                            }
                                        }
                                    }
                                }
                                // Example for the current user's own last message with
                                // lastMsgSeqId 10: if another member has received 12 but seen only
                                // 8, the state becomes DELIVERED; if any has seen 10 or more it
                                // becomes READ, because the seen check runs last.
                                if (lastMsgSender.equals(client.getUserId())) {
                                    if (lastMsgSeqId <= maxOtherReceived) {
                                        lastMsgState = Message.State.DELIVERED;
                                    }
                                    if (lastMsgSeqId <= maxOtherSeen) {
                                        lastMsgState = Message.State.READ;
                                    }
                                } else {
                                    // A message from someone else starts as DELIVERED and becomes
                                    // READ once the current user's seen sequence reaches it, e.g.
                                    // seen 10 against sequence 10.
                                    lastMsgState = Message.State.DELIVERED;
                                    if (lastMsgSeqId <= maxUserSeen) {
                                        lastMsgState = Message.State.READ;
                                    }
                                }
                            }
                        }
                    }

                    // Every field below is overwritten, so a cached conversation takes this
                    // packet's values in place of its old ones.
                    conv.id = convId;
                    conv.ownerUserId = client.getUserId();
                    conv.lastMsgType = lastMsgType;
                    conv.creator = creator;
                    conv.created = created;
                    conv.lastMsgContent = lastMsgContent;
                    conv.lastUpdate = lastUpdate;
                    conv.lastMsgSender = lastMsgSender;
                    conv.setName(name);
                    conv.isGroup = isGroup;
                    conv.isDistinct = isDistinct;
                    conv.participants = participants;
                    // lastSeq and lastMsgSeq both take the last message's sequence number.
                    conv.lastSeq = lastMsgSeqId;
                    conv.lastMsgId = lastMsgId;
                    conv.lastMsgData = content;
                    conv.lastMsgSeq = lastMsgSeqId;
                    conv.lastMsgState = lastMsgState;
                    conv.channelType = channelType;
                    // Any channel type other than NORMAL makes the conversation type SUPPORT.
                    conv.type = channelType != Conversation.ChannelType.NORMAL ? Conversation.Type.SUPPORT : Conversation.Type.DEFAULT;
                    conv.state = state;
                    conv.oaId = oaId;
                    conv.customData = customData;

                    // Insert or update the conversation
                    Conversation oldConversation = messageDb.getConversation(convId, client.getUserId());
                    // The stored row is looked up by convId and the current user; an existing row
                    // keeps its dbId so the update targets it, and a new row takes the id returned
                    // by insertConversation, cast to int.
                    if (oldConversation == null) {
                        conv.dbId = (int) messageDb.insertConversation(conv);
                    } else {
                        conv.dbId = oldConversation.dbId;
                        messageDb.updateConversation(conv);
                    }

                    // Listeners are told only after the database write; the change event is INSERT
                    // even when an existing row was updated.
                    if (callback != null)
                        callback.onSuccess(conv);
                    if (client.changeEventListener != null)
                        client.changeEventListener.onChangeEvent(new MilatroChange(MilatroChange.Type.INSERT, conv));
                } catch (JSONException e) {
                    // A missing required key or a participant entry that is not an object stops
                    // processing here, and the callback is not called.
                    e.printStackTrace();
                }
            }
        });
    }
}
