/*
 * Turns a pushed new-message packet into stored data and change events, on the client's executor.
 * It first inserts or updates the sender in the local message database. It then makes sure the
 * sender and the current user are conversation participants, and moves the current user's sequence
 * forward for received messages. When the packet carries a message object, it builds a Message
 * from the fields for that type, reports received ones to the server with a fresh request id and
 * stores the message. Last, it asks the server for the conversation and raises conversation and
 * message change events through the client's change listener.
 */
package app.response;

import chat.data.MessageDatabase;
import com.milatro.MilatroClient;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListener;
import core.RequestSender;
import core.CallbackRegistry;
import protocol.Packet;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewMessageHandler extends EventHandler {
    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                packet.parse();
                try {
                    MessageDatabase db = MessageDatabase.getInstance(client.context);
                    // optString yields an empty string for an absent key, so every text field here
                    // is empty rather than null when data is missing or incomplete.
                    String from = packet.data != null ? packet.data.optString("from") : "";
                    String name = packet.data != null ? packet.data.optString("displayName") : "";
                    String avatarUrl = packet.data != null ? packet.data.optString("avatarUrl") : "";
                    String role = packet.data != null ? packet.data.optString("role") : "";
                    User sender = db.getUser(from);
                    // senderKnown records whether a user row already exists; it decides both which
                    // fields are overwritten and whether the row is inserted or updated.
                    boolean senderKnown = false;
                    if (sender == null) {
                        sender = new User(from);
                    } else {
                        senderKnown = true;
                    }
                    // A new sender takes whatever name arrived, even a blank one; a stored sender
                    // keeps its old name unless the packet brings a non-blank one, e.g. a
                    // displayName of "  " leaves the stored name untouched.
                    if (!senderKnown || name.trim().length() > 0) {
                        sender.setName(name);
                    }
                    if (!senderKnown || avatarUrl.trim().length() > 0) {
                        sender.setAvatarUrl(avatarUrl);
                    }
                    // A known sender is written back only when at least one of name or avatar was
                    // non-blank, since otherwise nothing changed; an unknown sender is always
                    // inserted.
                    if (senderKnown) {
                        if (name.trim().length() > 0 || avatarUrl.trim().length() > 0) {
                            db.updateUser(sender);
                        }
                    } else {
                        db.insertUser(sender);
                    }

                    String convId = packet.data != null ? packet.data.optString("convId") : "";
                    String msgId = packet.data != null ? packet.data.optString("msgId") : "";
                    // optLong returns 0 for missing keys, so an absent seq stores sequence 0 and
                    // passes 0 into the participant rows below.
                    long createdTime = packet.data != null ? packet.data.optLong("createdTime") : 0;
                    long seq = packet.data != null ? packet.data.optLong("seq") : 0;
                    JSONObject jsonMessage = packet.data != null ? packet.data.optJSONObject("message") : null;
                    // Messages whose sender is the signed-in user are treated as sent and all
                    // others as received; this choice sets the state, the sequence update and
                    // whether a report goes to the server.
                    Message.MsgType msgType = Message.MsgType.RECEIVE;
                    if (from.equals(client.getUserId())) {
                        msgType = Message.MsgType.SEND;
                    }
                    // The sender's participant row is created with this message's seq as both
                    // sequence arguments, so a sender first seen here starts at this message.
                    if (!db.hasParticipant(convId, from)) {
                        db.insertParticipant(convId, from, seq, seq, User.Role.MEMBER);
                    }
                    // The current user joins with 0 as the second sequence argument; an existing
                    // row has its last sequence moved to seq only for received messages, so the
                    // user's own messages coming back do not change it.
                    if (!db.hasParticipant(convId, client.getUserId())) {
                        db.insertParticipant(convId, client.getUserId(), seq, 0, User.Role.MEMBER);
                    } else {
                        if (msgType == Message.MsgType.RECEIVE) {
                            db.updateLastSeq(convId, client.getUserId(), seq);
                        }
                    }
                    // Without a message object only the user and participant rows are written; no
                    // message is stored and no event fires.
                    if (jsonMessage != null) {
                        String convName = packet.data != null ? packet.data.optString("convName") : "";
                        String content = jsonMessage.optString("content", "");
                        double lat = 0;
                        double lon = 0;
                        String filePath = "";
                        String fileName = "";
                        long fileLength = 0;
                        String thumbnail = "";
                        int duration = 0;
                        float ratio = 0;
                        String contact = "";
                        String stickerCategory = "";
                        String stickerName = "";
                        List<User> participants = new ArrayList<>();

                        // The type code is read from the packet itself, not from the message
                        // object; the defaults above stay in place for types with no case of their
                        // own, or when the expected section object is absent.
                        Message.Type type = Message.Type.getType(packet.optInt("type"));
                        switch (type) {
                            case CONTACT:
                                JSONObject jsonContact = jsonMessage.optJSONObject("contact");
                                if (jsonContact != null) {
                                    contact = jsonContact.optString("vcard");
                                }
                                break;
                            case LOCATION:
                                JSONObject jsonLocation = jsonMessage.optJSONObject("location");
                                if (jsonLocation != null) {
                                    // optDouble returns NaN rather than 0 when a key is missing,
                                    // so a location object without lat or lon yields NaN
                                    // coordinates; the same holds for ratio in photos and videos.
                                    lat = jsonLocation.optDouble("lat");
                                    lon = jsonLocation.optDouble("lon");
                                }
                                break;
                            case PHOTO:
                                JSONObject jsonImage = jsonMessage.optJSONObject("photo");
                                if (jsonImage != null) {
                                    ratio = (float) jsonImage.optDouble("ratio");
                                    filePath = jsonImage.optString("filePath");
                                    thumbnail = jsonImage.optString("thumbnail");
                                }
                                break;
                            case VIDEO:
                                JSONObject jsonVideo = jsonMessage.optJSONObject("video");
                                if (jsonVideo != null) {
                                    ratio = (float) jsonVideo.optDouble("ratio");
                                    filePath = jsonVideo.optString("filePath");
                                    duration = jsonVideo.optInt("duration");
                                    thumbnail = jsonVideo.optString("thumbnail");
                                }
                                break;
                            case AUDIO:
                                JSONObject jsonAudio = jsonMessage.optJSONObject("audio");
                                if (jsonAudio != null) {
                                    filePath = jsonAudio.optString("filePath");
                                    duration = jsonAudio.optInt("duration");
                                }
                                break;
                            case FILE:
                                JSONObject jsonFile = jsonMessage.optJSONObject("file");
                                if (jsonFile != null) {
                                    filePath = jsonFile.optString("filePath");
                                    fileName = jsonFile.optString("filename");
                                    fileLength = jsonFile.optLong("length");
                                }
                                break;
                            case STICKER:
                                JSONObject jsonSticker = jsonMessage.optJSONObject("sticker");
                                if (jsonSticker != null) {
                                    stickerCategory = jsonSticker.optString("category");
                                    stickerName = jsonSticker.optString("name");
                                }
                                break;
                            case CREATE_CONVERSATION:
                            case RENAME_CONVERSATION:
                                JSONArray jsonParticipants = jsonMessage.optJSONArray("participants");
                                if (jsonParticipants != null && jsonParticipants.length() > 0) {
                                    for (int i = 0; i < jsonParticipants.length(); i++) {
                                        // A JSONException here ends the whole handler through the
                                        // catch at the end, before the message is stored, while
                                        // the user and participant rows written above remain.
                                        String userId = jsonParticipants.getString(i);
                                        User participant = new User(userId);
                                        participants.add(participant);
                                    }
                                }
                                // For conversation-change, rating and notification types, the JSON
                                // text of the whole message object replaces content as the message
                                // text.
                                content = jsonMessage.toString();
                                break;
                            case RATING:
                            case NOTIFICATION:
                                content = jsonMessage.toString();
                                break;
                            default:
                                break;
                        }
                        // Every extracted field is copied onto the message whatever its type, so
                        // fields that don't apply keep their defaults, e.g. a text message gets
                        // duration 0 and an empty file path.
                        final Message msg = new Message();
                        msg.conversationId = convId;
                        msg.id = msgId;
                        msg.setCreatedAt(createdTime);
                        msg.senderId = from;
                        msg.sequence = seq;
                        msg.text = content;
                        msg.type = type;
                        msg.msgType = msgType;
                        // Received messages are stored as delivered and the current user's own
                        // messages as sent.
                        if (msgType == Message.MsgType.RECEIVE) {
                            msg.setState(Message.State.DELIVERED);
                        } else {
                            msg.setState(Message.State.SENT);
                        }
                        msg.setLatitude(lat);
                        msg.setLongitude(lon);
                        msg.setFileUrl(filePath);
                        msg.setThumbnailUrl(thumbnail);
                        msg.setDuration(duration);
                        msg.setImageRatio(ratio);
                        msg.setContact(contact);
                        msg.setFileName(fileName);
                        msg.setFileLength(fileLength);
                        msg.ownerUserId = client.getUserId();
                        msg.setStickerCategory(stickerCategory);
                        msg.setStickerName(stickerName);

                        // metadata is attached only when it is present as a JSON object; otherwise
                        // setCustomData is not called.
                        JSONObject customData = jsonMessage.optJSONObject("metadata");
                        if (customData != null) {
                            msg.setCustomData(customData);
                        }

                        // Only received messages are reported back, and the report goes out before
                        // the local insert, with 1 as its last argument.
                        if (msgType == Message.MsgType.RECEIVE) {
                            // Take the next request id under the shared lock
                            int requestId;
                            // Incrementing and reading inside the same block keeps handlers on
                            // different threads from taking the same id; reading the counter after
                            // leaving the lock could return a value another thread had already
                            // advanced.
                            synchronized (CallbackRegistry.lock) {
                                CallbackRegistry.requestCounter += 1;
                                requestId = CallbackRegistry.requestCounter;
                            }
                            RequestSender.sendMessageReport(client, requestId, msg, 1);
                        }

                        // The message is stored before any of the change-listener calls below are
                        // made.
                        MessageDatabase.getInstance(client.context).insertMessage(msg);

                        // The listener is read once into a final local, so both server callbacks
                        // and the message event use the instance that was set when this packet was
                        // handled.
                        final ChangeEventListener changeEventListener = client.changeEventListener;
                        // Whether the conversation already exists locally sets the change kind:
                        // UPDATE if it does, INSERT if not. In both cases the fresh copy comes
                        // from the server, and no event fires if the result is null or no listener
                        // is set.
                        if (db.getConversation(convId, client.getUserId()) != null) {
                            client.getConversationFromServer(convId, new CallbackListener() {
                                @Override
                                public void onSuccess(Object result) {
                                    final Conversation conversation = (Conversation) result;
                                    if (conversation != null && changeEventListener != null) {
                                        MilatroChange change = new MilatroChange(MilatroChange.Type.UPDATE, conversation);
                                        changeEventListener.onChangeEvent(change);
                                    }
                                }
                            });
                        } else {
                            client.getConversationFromServer(convId, new CallbackListener() {
                                @Override
                                public void onSuccess(Object result) {
                                    final Conversation conversation = (Conversation) result;
                                    if (conversation != null && changeEventListener != null) {
                                        MilatroChange change = new MilatroChange(MilatroChange.Type.INSERT, conversation);
                                        changeEventListener.onChangeEvent(change);
                                    }
                                }
                            });
                        }

                        // This message event does not wait for the conversation callbacks above to
                        // run.
                        if (changeEventListener != null) {
                            MilatroChange change = new MilatroChange(MilatroChange.Type.INSERT, msg);
                            changeEventListener.onChangeEvent(change);
                        }
                    }
                } catch (JSONException e) {
                    // A JSONException anywhere above is only printed; rows already written stay,
                    // and no listener learns of the failure.
                    e.printStackTrace();
                }
            }
        });
    }
}
