/*
 * Runs on client.executor and builds one Conversation from the first entry of listConvs. It
 * upserts each participant's user record and read positions, and works out the state of the last
 * message from the highest received and seen sequence numbers. Using those numbers, it then marks
 * the user's own sent messages as received or seen. Last, it inserts or updates the conversation
 * row, merging in newer local timing, and only after that calls onSuccess. A non-zero r or an
 * empty listConvs goes to onError instead.
 */
package app.response;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import chat.data.MessageDatabase;
import protocol.Packet;

/**
 * Handles a conversation-info reply. It builds a Conversation from listConvs, stores its
 * participants and message states locally, and passes it to the CallbackListener held in
 * client.callbackListeners under requestId.
 */
public class GetConversationInfoHandler extends EventHandler {

    @Override
    public void handle(MilatroClient client, final Packet packet) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                packet.parse();
                try {
                    Integer r = packet.data != null ? packet.data.getInt("r") : null;
                    Integer requestId = packet.data != null ? packet.data.getInt("requestId") : null;
                    // This handler looks up the client's callbackListeners rather than
                    // CallbackRegistry.statusListeners, because its success result carries a
                    // Conversation.
                    CallbackListener listener = client.callbackListeners.get(requestId);
                    if (r == 0) {
                        MessageDatabase db = MessageDatabase.getInstance(client.context);
                        JSONArray listConvs = packet.data != null ? packet.data.optJSONArray("listConvs") : null;
                        // The -3 code is made up by this handler rather than taken from the reply.
                        // Only the entry at index 0 is read, and any further entries are ignored.
                        if (listConvs == null || listConvs.length() <= 0) {
                            if (listener != null) {
                                listener.onError(new MilatroError(-3, "No conversation found."));
                            }
                            return;
                        }
                        JSONObject convObj = listConvs.getJSONObject(0);
                        String convId = convObj.optString("convId");
                        String localDbId = convObj.optString("localDbId");
                        long lastTimeNewMsg = convObj.optLong("lastTimeNewMsg");
                        Message.Type type = Message.Type.getType(convObj.optInt("lastMsgType"));
                        int unread = convObj.optInt("unread");
                        long updateAt = convObj.optLong("lastUpdate");
                        JSONObject lastMsgJsonObject = convObj.optJSONObject("lastMsg");
                        String lastMessage = lastMsgJsonObject != null ? lastMsgJsonObject.optString("content") : "";
                        String creator = convObj.optString("creator");
                        long createdAt = convObj.optLong("created");
                        boolean isGroup = convObj.optBoolean("isGroup");
                        // A one-to-one conversation (isGroup false) is always distinct. A group is
                        // distinct unless the reply says otherwise, because a missing key defaults
                        // to true. For example, isGroup true with no isDistinct gives true, while
                        // isGroup true with isDistinct false gives false.
                        boolean isDistinct = !isGroup || convObj.optBoolean("isDistinct", true);
                        String lastSender = convObj.optString("lastMsgSender");
                        String name = convObj.optString("convName");
                        JSONArray participants = convObj.optJSONArray("participants");
                        long convLastSeq = convObj.optLong("convLastSeq");
                        String lastMsgId = convObj.optString("lastMsgId");
                        long lastMsgSeqReceived = convObj.optLong("lastMsgSeqReceived");
                        // This is only a starting value. It is replaced after the participants are
                        // read, by comparing convLastSeq with the highest received and seen
                        // positions.
                        Message.State convLastState = Message.State.SENT;
                        String pinnedMsgId = convObj.optString("pinMsgId", "");
                        int channelType = convObj.optInt("channelType");
                        boolean isEnded = convObj.optBoolean("ended");
                        String oaId = convObj.optString("oaId");
                        String customData = convObj.optString("customData");
                        Conversation conv = new Conversation();
                        conv.id = convId;
                        conv.localDbId = localDbId;
                        conv.lastTimeNewMsg = lastTimeNewMsg;
                        conv.lastMsgType = type;
                        conv.unreadCount = unread;
                        conv.lastUpdate = updateAt;
                        conv.lastMsgContent = lastMessage;
                        conv.isGroup = isGroup;
                        conv.isDistinct = isDistinct;
                        conv.lastMsgSender = lastSender;
                        conv.setName(name);
                        conv.lastSeq = convLastSeq;
                        conv.lastMsgId = lastMsgId;
                        conv.lastMsgSeq = lastMsgSeqReceived;
                        conv.pinMsgId = pinnedMsgId;
                        conv.channelType = Conversation.ChannelType.getType(channelType);
                        // A channelType of 0 maps to DEFAULT and every other value maps to
                        // SUPPORT. This is decided separately from the ChannelType set on the line
                        // above.
                        conv.type = channelType == 0 ? Conversation.Type.DEFAULT : Conversation.Type.SUPPORT;
                        conv.ended = isEnded;
                        conv.oaId = oaId;
                        conv.customData = customData;
                        List<User> users = new ArrayList<>();
                        // These four hold the highest received and seen sequence numbers, kept
                        // separately for the current user and for everyone else. They start at 0,
                        // so a reply with no participants leaves them all at 0.
                        long lastReceivedOthers = 0L;
                        long lastSeenOthers = 0L;
                        long lastReceivedSelf = 0L;
                        long lastSeenSelf = 0L;
                        // This stays LEFT unless the current user appears among the participants,
                        // so a conversation the user is not part of is stored with state LEFT.
                        Conversation.State userState = Conversation.State.LEFT;
                        if (participants != null && participants.length() > 0) {
                            for (int i = 0; i < participants.length(); i++) {
                                JSONObject obj = participants.getJSONObject(i);
                                String userId = obj.optString("user");
                                if (userId.equals(client.getUserId())) {
                                    userState = Conversation.State.DEFAULT;
                                }
                                long lastReceived = obj.optLong("lastMsgSeqReceived");
                                long lastSeen = obj.optLong("lastMsgSeqSeen");
                                // The maxima for others can come from different participants. For
                                // example, one participant at received 7 and seen 5 and another at
                                // received 9 and seen 4 give lastReceivedOthers 9 and
                                // lastSeenOthers 5.
                                if (!userId.equals(client.getUserId())) {
                                    if (lastReceived > lastReceivedOthers) {
                                        lastReceivedOthers = lastReceived;
                                    }
                                    if (lastSeen > lastSeenOthers) {
                                        lastSeenOthers = lastSeen;
                                    }
                                } else {
                                    if (lastReceived > lastReceivedSelf) {
                                        lastReceivedSelf = lastReceived;
                                    }
                                    if (lastSeen > lastSeenSelf) {
                                        lastSeenSelf = lastSeen;
                                    }
                                }
                                String displayName = obj.optString("displayName", "");
                                String avatarUrl = obj.optString("avatarUrl", "");
                                String role = obj.optString("role");
                                // An existing user row is overwritten with the reply's display
                                // name, avatar and role. An unknown user is created with those
                                // values and inserted instead.
                                User user = db.getUser(userId);
                                boolean existUser = true;
                                if (user == null) {
                                    existUser = false;
                                    user = new User(userId);
                                }
                                user.setName(displayName);
                                user.setAvatarUrl(avatarUrl);
                                user.setRole(User.Role.getRole(role));
                                if (existUser) {
                                    db.updateUser(user);
                                } else {
                                    db.insertUser(user);
                                }
                                if (db.hasParticipant(convId, userId)) {
                                    db.updateParticipant(convId, userId, lastReceived, lastSeen);
                                    db.insertParticipant(convId, userId, lastReceived, lastSeen, User.Role.getRole(role));
                                } else {
                                    db.insertParticipant(convId, userId, lastReceived, lastSeen, User.Role.getRole(role));
                                }
                                // The users list follows the order of the participants array, and
                                // it becomes conv.participants further down.
                                users.add(user);
                            }
                        }
                        // If someone else sent the last message, it is at least DELIVERED and
                        // becomes READ once the user's own seen position reaches convLastSeq. If
                        // the user sent it, it stays SENT until another participant's received
                        // position reaches convLastSeq, which makes it DELIVERED. It becomes READ
                        // when a seen position also reaches convLastSeq, since the second check
                        // overrides the first. For example, convLastSeq 10 with lastReceivedOthers
                        // 10 and lastSeenOthers 8 gives DELIVERED.
                        if (!lastSender.equals(client.getUserId())) {
                            convLastState = Message.State.DELIVERED;
                            if (convLastSeq <= lastSeenSelf) {
                                convLastState = Message.State.READ;
                            }
                        } else {
                            if (convLastSeq <= lastReceivedOthers) {
                                convLastState = Message.State.DELIVERED;
                            }
                            if (convLastSeq <= lastSeenOthers) {
                                convLastState = Message.State.READ;
                            }
                        }
                        // 1 marks sent messages as received, 2 as seen
                        db.updateMessageState(1, lastReceivedOthers, convId, client.getUserId(), Message.MsgType.SEND.getValue());
                        // Both updates use the other participants' highest positions, because they
                        // only touch messages of type SEND, which the current user sent.
                        db.updateMessageState(2, lastSeenOthers, convId, client.getUserId(), Message.MsgType.SEND.getValue());
                        conv.participants = users;
                        conv.creator = creator;
                        conv.created = createdAt;
                        // The row is owned by the signed-in user, which matches the (convId, user
                        // id) pair that getConversation is looked up by.
                        conv.ownerUserId = client.getUserId();
                        conv.lastMsgData = lastMsgJsonObject != null ? lastMsgJsonObject.toString() : "";
                        conv.lastMsgState = convLastState;
                        conv.state = userState;
                        // An existing local row keeps its id dbId. A new row takes the id returned by
                        // insertConversation, cast to int.
                        Conversation oldConversation = MessageDatabase.getInstance(client.context).getConversation(convId, client.getUserId());
                        if (oldConversation == null) {
                            conv.dbId = (int)MessageDatabase.getInstance(client.context).insertConversation(conv);
                        } else {
                            conv.dbId = oldConversation.dbId;
                            // When the stored row's update time is later than the reply's, the row
                            // keeps its lastUpdate, lastMsgType and lastTimeNewMsg, so an older
                            // reply cannot move these back. All other fields still come from the
                            // reply. For example, a stored time of 2000 and a reply time of 1500
                            // keeps 2000.
                            if (oldConversation.getUpdateAt() > conv.getUpdateAt()) {
                                conv.lastUpdate = oldConversation.getUpdateAt();
                                conv.lastMsgType = oldConversation.getLastMsgType();
                                conv.lastTimeNewMsg = oldConversation.getLastTimeNewMsg();
                            }
                            MessageDatabase.getInstance(client.context).updateConversation(conv);
                            String oldLocalDbId = oldConversation.getLocalId();
                            // When the stored local id differs from the reply's localDbId,
                            // replaceLocalId swaps the old id for the new one. A stored null skips
                            // this step.
                            if (oldLocalDbId != null && !localDbId.equals(oldLocalDbId)) {
                                MessageDatabase.getInstance(client.context).replaceLocalId(oldLocalDbId, localDbId);
                            }
                        }
                        // The listener receives the merged conv, carrying the dbId resolved above
                        // rather than a value from the reply.
                        if (listener != null) listener.onSuccess(conv);
                    } else {
                        if (listener != null) {
                            listener.onError(new MilatroError(r, "Fail to get the conversation info."));
                        }
                    }
                } catch (JSONException e) {
                    // A missing r or requestId, or a malformed listConvs or participants entry,
                    // ends up here. The error is only printed, and no listener is called.
                    e.printStackTrace();
                }
            }
        });
    }
}
