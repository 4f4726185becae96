/*
 * Processes the server's reply to a message-history request on the client's executor. The handler
 * reads the status and requestId, then turns each entry of the "msgs" array into a Message and
 * inserts or updates it in MessageDatabase. Each message's delivery state comes from the
 * participants table. The results are sorted by time, a receipt is sent for the newest incoming
 * message, and the list goes to the CallbackListener registered for the requestId. Errors found
 * before the list is built reach the same callback through onError.
 */
package app.response;

import android.database.Cursor;

import chat.data.MessageDatabase;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import core.RequestSender;
import protocol.Packet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagesLoadHandler extends EventHandler {

    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        // All parsing, database reads and writes run on client.executor, not on the thread that
        // delivered the packet.
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                int code, requestId;
                CallbackListener callback = null;
                // parse runs before any read of packet.data, which every check below depends on.
                packet.parse();
                try {
                    // With no packet data, code and requestId default to 0, so the reply is
                    // treated as a success for request 0; a missing key throws JSONException,
                    // which the outer catch handles.
                    code = packet.data != null ? packet.data.getInt("r") : 0;
                    requestId = packet.data != null ? packet.data.getInt("requestId") : 0;
                    // The callback is fetched before the code check so that both the error paths
                    // and the success path can report to it; a reply with no registered callback
                    // is still parsed and stored.
                    callback = client.callbackListeners.get(requestId);
                    // Any nonzero r is passed through as the error code, e.g. r = 5 yields
                    // MilatroError(5, "Failed to load messages").
                    if (code != 0) {
                        if (callback != null) {
                            callback.onError(new MilatroError(code, "Failed to load messages"));
                        }
                        return;
                    }
                    JSONArray messagesArr;
                    Object object;
                    try {
                        // A missing msgs key is caught here instead of failing the whole reply, so
                        // it falls into the empty case below and reports -3.
                        object = packet.data.get("msgs");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        object = null;
                    }
                    messagesArr = (JSONArray) object;
                    // An absent or empty array stops before the database is opened, so nothing is
                    // written.
                    if (messagesArr == null || messagesArr.length() <= 0) {
                        if (callback != null) {
                            callback.onError(new MilatroError(-3, "No message found."));
                        }
                        return;
                    }
                    // The database singleton is bound to client.context, and its raw database
                    // handle is queried directly for participant sequences below.
                    MessageDatabase db = MessageDatabase.getInstance(client.context);
                    List<Message> messages = new ArrayList<>();
                    // getString throws JSONException when convId is absent, which ends processing
                    // with error -1 through the outer catch.
                    String convId = packet.data.getString("convId");
                    Conversation conversation = db.getConversation(convId, client.getUserId());
                    // These stay 0 when the conversation is not stored locally, so own messages
                    // with a positive sequence stay SENT and received ones stay DELIVERED.
                    long othersReceivedSequence = 0,
                            othersReadSequence = 0,
                            ownReceivedSequence = 0,
                            ownReadSequence = 0;
                    if (conversation != null) {
                        // Highest sequences received and seen by the other participants
                        Cursor cursor = db.database.rawQuery("SELECT last_msg_received_seq FROM participants WHERE conversation_id = ? AND user_id <> ? ORDER BY last_msg_received_seq DESC",
                                new String[]{convId, client.getUserId()});
                        // DESC ordering puts the largest value first, so reading only the first
                        // row yields the maximum across the matching participants; no rows leaves
                        // the value at 0.
                        if (cursor != null && cursor.moveToFirst()) {
                            othersReceivedSequence = cursor.getLong(0);
                        }
                        cursor.close();
                        cursor = db.database.rawQuery("SELECT last_msg_seen_seq FROM participants WHERE conversation_id = ? AND user_id <> ? ORDER BY last_msg_seen_seq DESC",
                                new String[]{convId, client.getUserId()});
                        if (cursor != null && cursor.moveToFirst()) {
                            othersReadSequence = cursor.getLong(0);
                        }
                        cursor.close();

                        // Highest sequences received and seen by the current user
                        cursor = db.database.rawQuery("SELECT last_msg_received_seq FROM participants WHERE conversation_id = ? AND user_id = ? ORDER BY last_msg_received_seq DESC",
                                new String[]{convId, client.getUserId()});
                        // ownReceivedSequence is used only to decide whether to send a receipt at
                        // the end, while ownReadSequence decides READ for incoming messages.
                        if (cursor != null && cursor.moveToFirst()) {
                            ownReceivedSequence = cursor.getLong(0);
                        }
                        cursor.close();
                        cursor = db.database.rawQuery("SELECT last_msg_seen_seq FROM participants WHERE conversation_id = ? AND user_id = ? ORDER BY last_msg_seen_seq DESC",
                                new String[]{convId, client.getUserId()});
                        if (cursor != null && cursor.moveToFirst()) {
                            ownReadSequence = cursor.getLong(0);
                        }
                        cursor.close();
                    }
                    // Entries are handled in array order and each is written at once, so a
                    // JSONException partway through leaves earlier entries stored while the
                    // callback receives an error.
                    for (int i = 0; i < messagesArr.length(); i++) {
                        JSONObject messageInfo = messagesArr.getJSONObject(i);
                        // The opt getters return "" or 0 for missing fields instead of throwing,
                        // so incomplete entries are still stored.
                        String localDbId = messageInfo.optString("localDbId");
                        String msgId = messageInfo.optString("id");
                        long createdAt = messageInfo.optLong("created");
                        String senderId = messageInfo.optString("user");
                        long sequence = messageInfo.optLong("seq");
                        double latitude = 0;
                        double longitude = 0;
                        // These defaults cover fields a message type does not use, so every stored
                        // message has each attachment field set, empty or zero.
                        String fileUrl = "";
                        String fileName = "";
                        long fileLength = 0;
                        String thumbnailUrl = "";
                        int duration = 0;
                        float ratio = 0;
                        String contact = "";
                        String stickerCategory = "";
                        String stickerName = "";
                        List<User> participants = new ArrayList<>();
                        JSONObject content = messageInfo.optJSONObject("content");
                        // Entries without a content object are skipped: they are neither stored
                        // nor returned.
                        if (content != null) {
                            String text = content.optString("content");
                            // The body comes from content.content and falls back to content.text
                            // when the first is blank, e.g. {"content":"  ","text":"hi"} yields
                            // "hi".
                            if (text.equals("") || text.trim().length() == 0) {
                                text = content.optString("text");
                            }
                            // The type is read from the entry itself, not from content, and
                            // selects which nested object is read below.
                            int type = messageInfo.optInt("type");
                            Message.Type msgType = Message.Type.getType(type);
                            switch (msgType) {
                                case NOTIFICATION:
                                case RATING:
                                    // For these types the whole content object is stored as JSON
                                    // text, replacing any plain body.
                                    text = content.toString();
                                    break;
                                case CREATE_CONVERSATION:
                                case RENAME_CONVERSATION:
                                    // Creation and rename messages also keep the whole content
                                    // JSON as their text.
                                    JSONArray participantsArr = content.optJSONArray("participants");
                                    if (participantsArr != null && participantsArr.length() > 0) {
                                        for (int j = 0; j < participantsArr.length(); j++) {
                                            String userId = participantsArr.getString(j);
                                            participants.add(new User(userId));
                                        }
                                    }
                                    text = content.toString();
                                    break;
                                case LOCATION:
                                    JSONObject loc = content.optJSONObject("location");
                                    if (loc != null) {
                                        // optDouble returns NaN, not 0, when lat or lon is missing
                                        // from a location object that is present.
                                        latitude = loc.optDouble("lat");
                                        longitude = loc.optDouble("lon");
                                    }
                                    break;
                                case CONTACT:
                                    JSONObject contactInfo = content.optJSONObject("contact");
                                    if (contactInfo != null) {
                                        contact = contactInfo.optString("vcard");
                                    }
                                    break;
                                case FILE:
                                    JSONObject fileInfo = content.optJSONObject("file");
                                    if (fileInfo != null) {
                                        fileUrl = fileInfo.optString("filePath");
                                        fileName = fileInfo.optString("filename");
                                        fileLength = fileInfo.optLong("length");
                                    }
                                    break;
                                case PHOTO:
                                    JSONObject photoInfo = content.optJSONObject("photo");
                                    if (photoInfo != null) {
                                        // The ratio is narrowed to float; a missing ratio gives
                                        // NaN.
                                        ratio = (float) photoInfo.optDouble("ratio");
                                        fileUrl = photoInfo.optString("filePath");
                                        thumbnailUrl = photoInfo.optString("thumbnail");
                                    }
                                    break;
                                case VIDEO:
                                    JSONObject videoInfo = content.optJSONObject("video");
                                    if (videoInfo != null) {
                                        ratio = (float) videoInfo.optDouble("ratio");
                                        fileUrl = videoInfo.optString("filePath");
                                        duration = videoInfo.optInt("duration");
                                        thumbnailUrl = videoInfo.optString("thumbnail");
                                    }
                                    break;
                                case AUDIO:
                                    JSONObject audioInfo = content.optJSONObject("audio");
                                    if (audioInfo != null) {
                                        fileUrl = audioInfo.optString("filePath");
                                        duration = audioInfo.optInt("duration");
                                    }
                                    break;
                                case STICKER:
                                    JSONObject stickerObject = content.optJSONObject("sticker");
                                    if (stickerObject != null) {
                                        stickerCategory = stickerObject.optString("category");
                                        stickerName = stickerObject.optString("name");
                                    }
                                    break;
                            }
                            // Any nonzero deletedStatus marks the message deleted; the row is kept
                            // with the flag set instead of being removed.
                            boolean isRemoved = messageInfo.optInt("deletedStatus") != 0 ? true : false;
                            boolean isUpdate = false;
                            // Looking up by conversation and server id means reloading the same
                            // history updates existing rows instead of adding duplicates.
                            Message message = db.getMessage(convId, msgId, client.getUserId(), false);
                            if (message == null) {
                                message = new Message();
                            } else {
                                isUpdate = true;
                            }
                            // Every field is overwritten from the server entry, so a value the
                            // server omits, such as localDbId, replaces the stored one with an
                            // empty or zero default.
                            message.conversationId = convId;
                            message.localId = localDbId;
                            message.id = msgId;
                            message.setCreatedAt(createdAt);
                            message.senderId = senderId;
                            message.sequence = sequence;
                            message.text = text;
                            message.type = msgType;
                            message.setLatitude(latitude);
                            message.setLongitude(longitude);
                            message.setFileUrl(fileUrl);
                            message.setThumbnailUrl(thumbnailUrl);
                            message.setDuration(duration);
                            message.setImageRatio(ratio);
                            message.setContact(contact);
                            message.setFileName(fileName);
                            message.setFileLength(fileLength);
                            // ownerUserId ties the row to the signed-in user, matching the
                            // user-scoped lookup in getMessage.
                            message.ownerUserId = client.getUserId();
                            message.setStickerCategory(stickerCategory);
                            message.setStickerName(stickerName);
                            // States are applied in increasing order, so the last match wins: with
                            // othersReceivedSequence 10 and othersReadSequence 7, an own message
                            // with seq 8 ends DELIVERED and one with seq 5 ends READ.
                            if (senderId.equals(client.getUserId())) {
                                message.msgType = Message.MsgType.SEND;
                                message.setState(Message.State.SENT);
                                if (sequence <= othersReceivedSequence) {
                                    message.setState(Message.State.DELIVERED);
                                }
                                if (sequence <= othersReadSequence) {
                                    message.setState(Message.State.READ);
                                }
                            } else {
                                // Incoming messages are at least DELIVERED because they reached
                                // this device, and become READ once seq is at most the user's own
                                // last seen sequence.
                                message.msgType = Message.MsgType.RECEIVE;
                                message.setState(Message.State.DELIVERED);
                                if (sequence <= ownReadSequence) {
                                    message.setState(Message.State.READ);
                                }
                            }
                            // Metadata is set only when present, so an updated message keeps the
                            // custom data it already had if the server omits it.
                            JSONObject meta = content.optJSONObject("metadata");
                            if (meta != null) {
                                message.setCustomData(meta);
                            }
                            message.deleted = isRemoved;
                            if (isUpdate) {
                                db.updateMessage(message);
                            } else {
                                db.insertMessage(message);
                            }
                            messages.add(message);
                        }
                    }
                    // Sorts ascending by server creation time, using localCreatedAt when createdAt
                    // is 0; e.g. createdAt 300, 0 (local 200) and 100 sort as 100, 200, 300.
                    Collections.sort(messages, new Comparator() {
                        @Override
                        public int compare(Object o1, Object o2) {
                            Message msg1 = (Message) o1;
                            Message msg2 = (Message) o2;
                            long time1 = msg1.getCreatedAt();
                            if (time1 == 0) {
                                time1 = msg1.localCreatedAt;
                            }
                            long time2 = msg2.getCreatedAt();
                            if (time2 == 0) {
                                time2 = msg2.localCreatedAt;
                            }
                            return Long.compare(time1, time2);
                        }
                    });

                    // Report the newest received message if it is beyond what this user has already received
                    if (messages.size() > 0) {
                        Message msg = null;
                        // The scan runs from the end of the sorted list, so it picks the latest
                        // incoming message by time, not by sequence.
                        for (int j = messages.size() - 1; j >= 0; j--) {
                            if (messages.get(j).getMsgType() == Message.MsgType.RECEIVE) {
                                msg = messages.get(j);
                                break;
                            }
                        }
                        // A receipt is sent only when that message's sequence is beyond what this
                        // user has already received, e.g. seq 42 against ownReceivedSequence 40;
                        // it reuses the load's requestId.
                        if (msg != null && msg.getSequence() > ownReceivedSequence) {
                            RequestSender.sendMessageReport(client, requestId, msg, 1);
                        }
                    }

                    // The list is in sorted order and holds both newly inserted and updated
                    // messages.
                    if (callback != null) {
                        callback.onSuccess(messages);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onError(new MilatroError(-1, "Failed to load messages"));
                    }
                }
            }
        });
    }
}
