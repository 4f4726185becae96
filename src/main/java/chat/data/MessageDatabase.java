/*
 * Keeps chat data in one SQLite file through Android's SQLiteOpenHelper. The four tables
 * (messages, participants, conversations and users) are created together in onCreate. A single
 * instance from getInstance holds one writable database for its lifetime, and every read and write
 * goes through it. Conversations and messages are scoped by conversation id and owner user id,
 * participants by conversation and user, and users by user id alone. Rows become objects by column
 * name through the string and number helpers, and objects become rows through the *Values
 * builders.
 */
package chat.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The local chat store: conversations and messages per owner (the local user), participants with
 * how far each has received and seen, and known users.
 */
public class MessageDatabase extends SQLiteOpenHelper {

    /**
     * The shared instance, replaced in getInstance when the application context differs.
     */
    private static MessageDatabase instance;

    public final Context context;
    public final SQLiteDatabase database;

    /** One instance per application context. */
    public static synchronized MessageDatabase getInstance(Context context) {
        // Keying on the application context means an Activity passed in is never held, and calls
        // from anywhere in the same app share one instance.
        Context app = context.getApplicationContext();
        // This is a reference comparison: a different application context object builds a new
        // helper and a new database handle.
        if (instance == null || instance.context != app) {
            instance = new MessageDatabase(app);
        }
        return instance;
    }

    private MessageDatabase(Context context) {
        // The name and version 1 are fixed. SQLiteOpenHelper calls onCreate only when the file
        // does not exist yet.
        super(context, "milatro_chat.db", null, 1);
        this.context = context;
        // The database is opened in the constructor, so the first getInstance call touches disk
        // and may create the tables.
        this.database = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // messages holds both a server msg_id and a local_id. msg_type separates received from
        // sent, and deleted marks rows waiting for clearDeletedMessages.
        db.execSQL("CREATE TABLE messages (id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id TEXT, local_id TEXT,"
                + " conversation_id TEXT, user_id TEXT, sender TEXT, seq INTEGER, msg_type INTEGER, state INTEGER,"
                + " type INTEGER, text TEXT, created_at INTEGER, server_created_at INTEGER, updated_at INTEGER,"
                + " deleted INTEGER, latitude REAL, longitude REAL, file_url TEXT, file_path TEXT, file_name TEXT,"
                + " file_length INTEGER, thumbnail_url TEXT, thumbnail TEXT, duration INTEGER, image_ratio REAL,"
                + " contact TEXT, sticker_category TEXT, sticker_name TEXT, custom_data TEXT)");
        // The UNIQUE pair is what insertParticipant's ON CONFLICT target refers to; without a
        // matching unique constraint SQLite rejects that upsert.
        db.execSQL("CREATE TABLE participants (conversation_id TEXT, user_id TEXT, last_msg_received_seq INTEGER,"
                + " last_msg_seen_seq INTEGER, role TEXT, UNIQUE(conversation_id, user_id))");
        // Rows are found by conversation_id and user_id, while the autoincrement id is the value
        // copied into Conversation.dbId.
        db.execSQL("CREATE TABLE conversations (id INTEGER PRIMARY KEY AUTOINCREMENT, conversation_id TEXT,"
                + " user_id TEXT, local_id TEXT, name TEXT, is_group INTEGER, is_distinct INTEGER, last_update INTEGER,"
                + " created INTEGER, last_msg_sender TEXT, last_msg_content TEXT, last_time_new_msg INTEGER,"
                + " last_msg_type INTEGER, unread INTEGER, creator TEXT, last_msg_state INTEGER, type INTEGER,"
                + " state INTEGER, last_seq INTEGER, last_msg_id TEXT, last_msg_data TEXT, last_msg_seq INTEGER,"
                + " pin_msg_id TEXT, channel_type INTEGER, ended INTEGER, oa_id TEXT, custom_data TEXT)");
        // user_id as the primary key is what lets insertUser replace an existing user through
        // CONFLICT_REPLACE.
        db.execSQL("CREATE TABLE users (user_id TEXT PRIMARY KEY, name TEXT, avatar_url TEXT, role TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // ---- users ----

    public User getUser(String userId) {
        // Columns are read by position, so the SELECT order name, avatar_url, role must match the
        // getString indexes 0, 1 and 2.
        Cursor cursor = database.rawQuery("SELECT name, avatar_url, role FROM users WHERE user_id = ?", new String[]{userId});
        try {
            if (!cursor.moveToFirst()) {
                // null means this user_id has never been stored.
                return null;
            }
            User user = new User(userId);
            user.setName(cursor.getString(0));
            user.setAvatarUrl(cursor.getString(1));
            user.setRole(User.Role.getRole(cursor.getString(2)));
            return user;
        } finally {
            cursor.close();
        }
    }

    public void insertUser(User user) {
        // An existing row with the same user_id is replaced, so insertUser also serves as a full
        // update.
        database.insertWithOnConflict("users", null, userValues(user), SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void updateUser(User user) {
        // Nothing is written when the user was never inserted, because update does not add rows.
        database.update("users", userValues(user), "user_id = ?", new String[]{user.getUserId()});
    }

    private ContentValues userValues(User user) {
        ContentValues values = new ContentValues();
        values.put("user_id", user.getUserId());
        values.put("name", user.getName());
        values.put("avatar_url", user.getAvatarUrl());
        // getRole() must be non-null, since its value field is read here.
        values.put("role", user.getRole().value);
        return values;
    }

    // ---- participants ----

    public boolean hasParticipant(String convId, String userId) {
        Cursor cursor = database.rawQuery("SELECT 1 FROM participants WHERE conversation_id = ? AND user_id = ?", new String[]{convId, userId});
        try {
            // Only existence is checked; moveToFirst is true when at least one row matched.
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /** Adds the participant, or only sets the role of one already stored. */
    public void insertParticipant(String convId, String userId, long lastReceivedSeq, long lastSeenSeq, User.Role role) {
        // This is an upsert. A new pair stores both sequence numbers and the role, while an
        // existing pair keeps its received and seen numbers and takes only the new role. Example:
        // a participant stored at received 40, seen 38 and inserted again with 0, 0 stays at 40,
        // 38 with the new role.
        database.execSQL("INSERT INTO participants (conversation_id, user_id, last_msg_received_seq, last_msg_seen_seq, role)"
                        + " VALUES (?, ?, ?, ?, ?) ON CONFLICT(conversation_id, user_id) DO UPDATE SET role = excluded.role",
                new Object[]{convId, userId, lastReceivedSeq, lastSeenSeq, role.value});
    }

    public void updateParticipant(String convId, String userId, long lastReceivedSeq, long lastSeenSeq) {
        database.execSQL("UPDATE participants SET last_msg_received_seq = ?, last_msg_seen_seq = ? WHERE conversation_id = ? AND user_id = ?",
                new Object[]{lastReceivedSeq, lastSeenSeq, convId, userId});
    }

    /** Stores the {user, role} entries of a server participant list, which may be null. */
    public void saveParticipants(String convId, JSONArray participants) throws JSONException {
        for (int i = 0; participants != null && i < participants.length(); i++) {
            JSONObject participant = participants.getJSONObject(i);
            // Each entry goes in with sequence numbers 0. Through the upsert, a participant
            // already stored keeps its progress and only its role is refreshed.
            insertParticipant(convId, participant.optString("user"), 0, 0, User.Role.getRole(participant.optString("role")));
        }
    }

    public void removeParticipants(String convId, String[] userIds) {
        for (String userId : userIds) {
            // Each id is deleted with its own statement; an id not in the conversation changes
            // nothing.
            database.execSQL("DELETE FROM participants WHERE conversation_id = ? AND user_id = ?", new Object[]{convId, userId});
        }
    }

    /** Raises how far the user has received in the conversation; it never moves back. */
    public void updateLastMsgDeliveredSeq(String convId, String userId, long seq) {
        // The last_msg_received_seq < ? condition keeps the value from moving back: with 10
        // stored, seq 8 changes nothing and seq 12 writes 12. A participant row that does not
        // exist is not created.
        database.execSQL("UPDATE participants SET last_msg_received_seq = ? WHERE conversation_id = ? AND user_id = ? AND last_msg_received_seq < ?",
                new Object[]{seq, convId, userId, seq});
    }

    public void updateLastSeq(String convId, String userId, long seq) {
        // Delegates with the same arguments, so the same forward-only rule applies.
        updateLastMsgDeliveredSeq(convId, userId, seq);
    }

    // ---- conversations ----

    public Conversation getConversation(String convId, String ownerUserId) {
        Cursor cursor = database.rawQuery("SELECT * FROM conversations WHERE conversation_id = ? AND user_id = ?", new String[]{convId, ownerUserId});
        // The Conversation is built before the row is checked; when no row matches, null is
        // returned and the object is dropped.
        Conversation c = new Conversation();
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            c.dbId = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
            c.id = convId;
            c.ownerUserId = ownerUserId;
            c.localDbId = string(cursor, "local_id");
            c.setName(string(cursor, "name"));
            c.isGroup = number(cursor, "is_group") != 0;
            c.isDistinct = number(cursor, "is_distinct") != 0;
            c.lastUpdate = number(cursor, "last_update");
            c.created = number(cursor, "created");
            c.lastMsgSender = string(cursor, "last_msg_sender");
            c.lastMsgContent = string(cursor, "last_msg_content");
            c.lastTimeNewMsg = number(cursor, "last_time_new_msg");
            c.lastMsgType = Message.Type.getType((int) number(cursor, "last_msg_type"));
            c.unreadCount = (int) number(cursor, "unread");
            c.creator = string(cursor, "creator");
            c.lastMsgState = Message.State.getState((int) number(cursor, "last_msg_state"));
            // type and state are stored as enum ordinals, as in conversationValues, so reordering
            // those enums would change what stored rows read back as.
            c.type = Conversation.Type.values()[(int) number(cursor, "type")];
            c.state = Conversation.State.values()[(int) number(cursor, "state")];
            c.lastSeq = number(cursor, "last_seq");
            c.lastMsgId = string(cursor, "last_msg_id");
            c.lastMsgData = string(cursor, "last_msg_data");
            c.lastMsgSeq = number(cursor, "last_msg_seq");
            c.pinMsgId = string(cursor, "pin_msg_id");
            // channel_type is written from channelType.value and read back through getType, so the
            // two must agree on the same numbers.
            c.channelType = Conversation.ChannelType.getType((int) number(cursor, "channel_type"));
            c.ended = number(cursor, "ended") != 0;
            c.oaId = string(cursor, "oa_id");
            c.customData = string(cursor, "custom_data");
        } finally {
            cursor.close();
        }
        // Participants are read by conversation only, not by owner, and joined with users. Because
        // of the LEFT JOIN, a participant with no users row still comes back, with a null name and
        // avatar.
        cursor = database.rawQuery("SELECT p.user_id, u.name, u.avatar_url, p.role FROM participants p LEFT JOIN users u ON u.user_id = p.user_id"
                + " WHERE p.conversation_id = ?", new String[]{convId});
        try {
            while (cursor.moveToNext()) {
                User user = new User(cursor.getString(0));
                user.setName(cursor.getString(1));
                user.setAvatarUrl(cursor.getString(2));
                user.setRole(User.Role.getRole(cursor.getString(3)));
                c.participants.add(user);
            }
        } finally {
            cursor.close();
        }
        return c;
    }

    public long insertConversation(Conversation c) {
        // Returns the new row id, or -1 on error as SQLiteDatabase.insert does; the id is not
        // copied into the Conversation here.
        return database.insert("conversations", null, conversationValues(c));
    }

    public void updateConversation(Conversation c) {
        // Matches by conversation_id and user_id, and writes nothing when no such row exists.
        database.update("conversations", conversationValues(c), "conversation_id = ? AND user_id = ?", new String[]{c.id, c.ownerUserId});
    }

    private ContentValues conversationValues(Conversation c) {
        ContentValues values = new ContentValues();
        values.put("conversation_id", c.id);
        values.put("user_id", c.ownerUserId);
        values.put("local_id", c.localDbId);
        values.put("name", c.name);
        values.put("is_group", c.isGroup ? 1 : 0);
        values.put("is_distinct", c.isDistinct ? 1 : 0);
        values.put("last_update", c.lastUpdate);
        values.put("created", c.created);
        values.put("last_msg_sender", c.lastMsgSender);
        values.put("last_msg_content", c.lastMsgContent);
        values.put("last_time_new_msg", c.lastTimeNewMsg);
        values.put("last_msg_type", c.lastMsgType.getValue());
        values.put("unread", c.unreadCount);
        values.put("creator", c.creator);
        values.put("last_msg_state", c.lastMsgState.getValue());
        values.put("type", c.type.ordinal());
        values.put("state", c.state.ordinal());
        values.put("last_seq", c.lastSeq);
        values.put("last_msg_id", c.lastMsgId);
        values.put("last_msg_data", c.lastMsgData);
        values.put("last_msg_seq", c.lastMsgSeq);
        values.put("pin_msg_id", c.pinMsgId);
        values.put("channel_type", c.channelType.value);
        values.put("ended", c.ended ? 1 : 0);
        values.put("oa_id", c.oaId);
        values.put("custom_data", c.customData);
        return values;
    }

    /** Deletes the conversation row only. */
    public void removeConversation(String convId, String userId) {
        // Messages and participants stay behind; deleteConversation removes those as well.
        database.execSQL("DELETE FROM conversations WHERE conversation_id = ? AND user_id = ?", new Object[]{convId, userId});
    }

    /** Deletes the conversation with its messages and participants. */
    public void deleteConversation(String convId, String userId) {
        removeConversation(convId, userId);
        database.execSQL("DELETE FROM messages WHERE conversation_id = ? AND user_id = ?", new Object[]{convId, userId});
        // participants has no owner column, so these rows go for every owner of the conversation.
        // Messages are removed for this owner only.
        database.execSQL("DELETE FROM participants WHERE conversation_id = ?", new Object[]{convId});
    }

    public void replaceLocalId(String oldLocalId, String newLocalId) {
        // Every conversation row with the old local id takes the new one, for all owners.
        database.execSQL("UPDATE conversations SET local_id = ? WHERE local_id = ?", new Object[]{newLocalId, oldLocalId});
    }

    // ---- messages ----

    /** The message with this server id, or with this local id when byLocalId is set. */
    public Message getMessage(String convId, String msgId, String ownerUserId, boolean byLocalId) {
        // Only the column name is joined into the SQL, picked between two fixed names; the ids are
        // bound as ? arguments.
        return firstMessage("SELECT * FROM messages WHERE conversation_id = ? AND " + (byLocalId ? "local_id" : "msg_id") + " = ? AND user_id = ?",
                convId, msgId, ownerUserId);
    }

    public Message getMessage(String convId, String ownerUserId, long seq) {
        // seq is bound as text; when several rows match, the first in query order is returned.
        return firstMessage("SELECT * FROM messages WHERE conversation_id = ? AND user_id = ? AND seq = ?", convId, ownerUserId, String.valueOf(seq));
    }

    /** The newest message not marked deleted, by MessageCreatedAtComparator's order. */
    public Message getLastMessage(String convId, String ownerUserId) {
        // Every undeleted message of the conversation is loaded and sorted in memory rather than
        // ordered in SQL, so the work grows with the number of messages.
        List<Message> messages = messages("SELECT * FROM messages WHERE conversation_id = ? AND user_id = ? AND deleted = 0", convId, ownerUserId);
        Collections.sort(messages, new MessageCreatedAtComparator(this));
        // The sorted list is ascending, so its last element is the newest; a conversation with no
        // undeleted messages gives null.
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    public long insertMessage(Message message) {
        // The generated row id is stored back on the message, and updateMessage later uses it to
        // find the row. A failed insert stores -1 there.
        message.dbId = database.insert("messages", null, messageValues(message));
        return message.dbId;
    }

    public void updateMessage(Message message) {
        // Every column from messageValues is rewritten, so the message must carry its full current
        // state, not only the changed field.
        database.update("messages", messageValues(message), "id = ?", new String[]{String.valueOf(message.dbId)});
    }

    /**
     * Moves the owner's messages of msgType up to seq forward to DELIVERED (status 1) or READ
     * (status 2); a state already further on stays.
     */
    public void updateMessageState(int status, long seq, String convId, String ownerUserId, int msgType) {
        // Any status other than 2 maps to DELIVERED.
        int state = (status == 2 ? Message.State.READ : Message.State.DELIVERED).getValue();
        // state < ? stops states from moving backwards, which relies on READ having a larger value
        // than DELIVERED. Example: for DELIVERED with seq 20, a row at seq 15 in an earlier state
        // moves up, while a READ row at seq 15 stays READ.
        database.execSQL("UPDATE messages SET state = ? WHERE conversation_id = ? AND user_id = ? AND msg_type = ? AND seq <= ? AND state < ?",
                new Object[]{state, convId, ownerUserId, msgType, seq, state});
    }

    /**
     * Marks the messages deleted and returns the newest server time among them; clearDeletedMessages
     * then removes them.
     */
    public long deleteMessages(String convId, String ownerUserId, String[] msgIds) {
        // Starts at 0, so with no ids given or no rows found the result is 0.
        long deletedTime = 0;
        for (String msgId : msgIds) {
            String[] args = new String[]{convId, ownerUserId, msgId};
            // The row is marked first and then read back. Marked rows stay in the table until
            // clearDeletedMessages, so the read still finds them.
            database.execSQL("UPDATE messages SET deleted = 1 WHERE conversation_id = ? AND user_id = ? AND msg_id = ?", args);
            Message message = firstMessage("SELECT * FROM messages WHERE conversation_id = ? AND user_id = ? AND msg_id = ?", args);
            if (message != null) {
                // Example: deleting two messages with server times 1000 and 1500 returns 1500.
                deletedTime = Math.max(deletedTime, message.getCreatedAt());
            }
        }
        return deletedTime;
    }

    public void clearDeletedMessages(String convId, String ownerUserId, String[] msgIds) {
        for (String msgId : msgIds) {
            // The deleted = 1 condition limits removal to messages already marked by
            // deleteMessages.
            database.execSQL("DELETE FROM messages WHERE conversation_id = ? AND user_id = ? AND msg_id = ? AND deleted = 1",
                    new Object[]{convId, ownerUserId, msgId});
        }
    }

    /**
     * Loads every matching row and keeps the first, in the order SQLite returns them.
     */
    private Message firstMessage(String sql, String... args) {
        List<Message> messages = messages(sql, args);
        return messages.isEmpty() ? null : messages.get(0);
    }

    private List<Message> messages(String sql, String... args) {
        List<Message> messages = new ArrayList<>();
        Cursor cursor = database.rawQuery(sql, args);
        try {
            while (cursor.moveToNext()) {
                Message m = new Message();
                // Columns are read by name, so each name used here must exist in the query's
                // result, which SELECT * supplies.
                m.dbId = number(cursor, "id");
                m.id = string(cursor, "msg_id");
                m.localId = string(cursor, "local_id");
                m.conversationId = string(cursor, "conversation_id");
                m.ownerUserId = string(cursor, "user_id");
                m.senderId = string(cursor, "sender");
                m.sequence = number(cursor, "seq");
                // Only the RECEIVE value is recognised; any other stored number reads back as
                // SEND.
                m.msgType = number(cursor, "msg_type") == Message.MsgType.RECEIVE.getValue() ? Message.MsgType.RECEIVE : Message.MsgType.SEND;
                m.setState(Message.State.getState((int) number(cursor, "state")));
                m.type = Message.Type.getType((int) number(cursor, "type"));
                m.text = string(cursor, "text");
                // created_at holds the local creation time, while server_created_at is what
                // setCreatedAt takes on the next line.
                m.localCreatedAt = number(cursor, "created_at");
                m.setCreatedAt(number(cursor, "server_created_at"));
                m.updatedAt = number(cursor, "updated_at");
                m.deleted = number(cursor, "deleted") != 0;
                m.setLatitude(cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")));
                m.setLongitude(cursor.getDouble(cursor.getColumnIndexOrThrow("longitude")));
                m.setFileUrl(string(cursor, "file_url"));
                m.setFilePath(string(cursor, "file_path"));
                m.setFileName(string(cursor, "file_name"));
                m.setFileLength(number(cursor, "file_length"));
                m.setThumbnailUrl(string(cursor, "thumbnail_url"));
                m.setThumbnail(string(cursor, "thumbnail"));
                m.setDuration((int) number(cursor, "duration"));
                m.setImageRatio(cursor.getFloat(cursor.getColumnIndexOrThrow("image_ratio")));
                m.setContact(string(cursor, "contact"));
                m.setStickerCategory(string(cursor, "sticker_category"));
                m.setStickerName(string(cursor, "sticker_name"));
                String customData = string(cursor, "custom_data");
                // Stored text that fails to parse is printed, and the message is still returned
                // without custom data.
                if (customData != null) {
                    try {
                        m.setCustomData(new JSONObject(customData));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                messages.add(m);
            }
        } finally {
            cursor.close();
        }
        return messages;
    }

    private ContentValues messageValues(Message m) {
        ContentValues values = new ContentValues();
        values.put("msg_id", m.id);
        values.put("local_id", m.localId);
        values.put("conversation_id", m.conversationId);
        values.put("user_id", m.ownerUserId);
        values.put("sender", m.senderId);
        values.put("seq", m.sequence);
        values.put("msg_type", m.msgType.getValue());
        values.put("state", m.getState().getValue());
        values.put("type", m.type.getValue());
        values.put("text", m.text);
        values.put("created_at", m.localCreatedAt);
        values.put("server_created_at", m.getCreatedAt());
        values.put("updated_at", m.updatedAt);
        values.put("deleted", m.deleted ? 1 : 0);
        values.put("latitude", m.getLatitude());
        values.put("longitude", m.getLongitude());
        values.put("file_url", m.getFileUrl());
        values.put("file_path", m.getFilePath());
        values.put("file_name", m.getFileName());
        values.put("file_length", m.getFileLength());
        values.put("thumbnail_url", m.getThumbnailUrl());
        values.put("thumbnail", m.getThumbnail());
        values.put("duration", m.getDuration());
        values.put("image_ratio", m.getImageRatio());
        values.put("contact", m.getContact());
        values.put("sticker_category", m.getStickerCategory());
        values.put("sticker_name", m.getStickerName());
        // customData is kept as JSON text and parsed again when the row is read.
        values.put("custom_data", m.getCustomData() != null ? m.getCustomData().toString() : null);
        return values;
    }

    private static String string(Cursor cursor, String column) {
        // getColumnIndexOrThrow throws IllegalArgumentException for a column missing from the
        // result instead of returning -1.
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    private static long number(Cursor cursor, String column) {
        // Shares the by-name lookup with string, and is used for every integer column, including
        // flags and enum values narrowed by the callers.
        return cursor.getLong(cursor.getColumnIndexOrThrow(column));
    }
}
