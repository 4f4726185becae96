/*
 * Turns application calls into request packets for one user's connection to the chat and call
 * server. Each request method draws a requestId from CallbackRegistry and parks its listener or
 * pending object in a map keyed by that id. It then queues a packet on the SendThread through
 * sendRequest. connect must run before any request, because it creates the send and heartbeat
 * threads that openConnection points at each new Connection. onConnectionOpen and
 * onConnectionClosed receive the Connection they concern and ignore any but the current one, which
 * keeps a stale socket from disturbing a newer one. The maps are ConcurrentHashMaps, so they can
 * be filled on the calling thread while other threads look them up.
 */
package com.milatro;

import android.content.Context;

import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;
import com.milatro.common.FileUploadTask;
import com.milatro.common.MediaUtils;
import com.milatro.common.SocketAddress;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListener;
import com.milatro.messaging.listeners.LiveChatEventListener;
import com.milatro.messaging.listeners.UserTypingEventListener;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import app.webrtc.SdpPayload;
import chat.data.MessageDatabase;
import core.RequestSender;
import core.CallbackRegistry;
import core.ConnectionConfig;
import core.LocalStorage;
import protocol.Packet;
import protocol.PacketType;
import transport.Connection;
import transport.HeartbeatThread;
import transport.PacketHandler;
import transport.SendThread;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The library's entry point: one connection to the chat and call server for one user.
 */
public class MilatroClient {

    /** Join-room requests waiting for their reply, by requestId. */
    public static final Map<Integer, MilatroRoom> roomsByRequestId = new ConcurrentHashMap<>();

    /**
     * Supplies the package name for push keys and the instance for LocalStorage and
     * MessageDatabase.
     */
    public final Context context;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    public MilatroConnectionListener connectionListener;
    public ChangeEventListener changeEventListener;
    public LiveChatEventListener liveChatEventListener;
    public UserTypingEventListener typingListener;

    // ---- connection state ----
    public Connection connection;
    /**
     * Stays null until connect runs, so a request sent before connect fails in sendRequest at
     * sendThread.enqueue.
     */
    public SendThread sendThread;
    /**
     * openConnection points it at each new Connection, and disconnect tells it to stop.
     */
    public HeartbeatThread heartbeatThread;
    /**
     * Kept so the AUTHEN packet sent on every reconnect reuses the same token.
     */
    public String token;
    public String userId;
    /**
     * Written into every push_unregister entry and unregister request; it is 0 unless assigned.
     */
    public int projectId;
    /**
     * Sent in every AUTHEN packet beside the token.
     */
    public String sdkVersion = "1.0";
    /**
     * True from connect until disconnect; onConnectionClosed and the reconnect thread both require
     * it before reconnecting.
     */
    public volatile boolean connecting;
    public volatile boolean connected;
    /**
     * Cleared on every close and on disconnect; isConnected reports this flag, not socket state.
     */
    public volatile boolean authenticated;
    /**
     * As assigned in this class: 0 after a close, 1 while a socket is opening, 2 once it is open.
     */
    public int state;
    /**
     * Reset by connect and by each successful open, and raised on each close; it sets the
     * reconnect delay.
     */
    public int attempts;

    // ---- chat: what the reply handlers look up ----
    public final Map<Integer, CallbackListener> callbackListeners = new ConcurrentHashMap<>();
    /**
     * Holds the Message behind a pending sendMessage, markRead, pinMessage or editMessage request.
     */
    public final Map<Integer, Message> messagesByRequestId = new ConcurrentHashMap<>();
    public final Map<String, ChatRequest> chatRequestsByConvId = new ConcurrentHashMap<>();
    /**
     * Keyed by the client-made localDbId from createConversation, so a reply carrying that id can
     * find its Conversation.
     */
    public final Map<String, Conversation> localConversations = new ConcurrentHashMap<>();

    // ---- calls ----
    public final Map<String, MilatroCall> calls = new ConcurrentHashMap<>();
    public final Map<Integer, MilatroCall> callsByRequestId = new ConcurrentHashMap<>();
    public final Map<String, Packet> incomingCallPackets = new ConcurrentHashMap<>();
    public final Map<String, SdpPayload> pendingSdps = new ConcurrentHashMap<>();
    /**
     * One queue per callId + deviceId key, keeping candidates in the order they arrived.
     */
    public final Map<String, LinkedBlockingQueue<SdpPayload>> pendingCandidates = new ConcurrentHashMap<>();

    // ---- video rooms and room calls ----
    public final Map<String, MilatroRoom> rooms = new ConcurrentHashMap<>();
    public final Map<String, MilatroCall2> call2Map = new ConcurrentHashMap<>();
    public final Map<Integer, MilatroCall2> call2sByRequestId = new ConcurrentHashMap<>();
    public final Map<Integer, MilatroVideoTrack> pendingPublishTracks = new ConcurrentHashMap<>();

    /**
     * Only stores the context; no socket or thread exists until connect.
     */
    public MilatroClient(Context context) {
        this.context = context;
    }

    public String getUserId() {
        return userId;
    }

    /** True once the server accepted the access token; SendThread lets queued packets out then. */
    public boolean isConnected() {
        // An open socket alone is not enough; this stays false until the token is accepted and
        // after any close.
        return authenticated;
    }

    // ---- connection ----

    /**
     * Connects to the server at ConnectionConfig.socketAddress and authenticates with the access
     * token once the socket is open; the listener hears onConnectionConnected or onConnectionError.
     */
    public void connect(String token) {
        // Set before openConnection so onConnectionOpen can put it in the AUTHEN packet.
        this.token = token;
        connecting = true;
        // Starting from zero makes the first reconnect pause 500 ms.
        attempts = 0;
        // Must exist before openConnection, which writes sendThread.connection.
        sendThread = new SendThread(this);
        // Daemon threads do not keep the process alive on their own.
        sendThread.setDaemon(true);
        heartbeatThread = new HeartbeatThread();
        heartbeatThread.setDaemon(true);
        // This one PacketHandler is reused on every reconnect, and its enabled flag decides
        // whether a reconnect happens.
        openConnection(new PacketHandler(this));
        // Started after the socket begins opening; packets queued meanwhile wait in the send
        // thread.
        sendThread.start();
    }

    /** Closes the connection and stops its threads; the client does not connect again. */
    public void disconnect() {
        // Cleared first so that the close callback caused by connection.close() below, and any
        // sleeping reconnect thread, give up instead of reopening.
        connecting = false;
        connected = false;
        authenticated = false;
        if (sendThread != null) {
            sendThread.running = false;
            // wakes the send thread, which parks the packet (not authenticated) and stops
            sendThread.enqueue(new Packet(PacketType.PING));
        }
        if (heartbeatThread != null) {
            // it stops when it next wakes
            heartbeatThread.running = false;
        }
        // Closed last, after every flag is down, so the resulting onConnectionClosed returns
        // early.
        if (connection != null) {
            connection.close();
        }
    }

    private void openConnection(PacketHandler packetHandler) {
        // Read on every open, so a new ConnectionConfig.socketAddress takes effect at the next
        // reconnect.
        SocketAddress address = ConnectionConfig.socketAddress;
        connection = new Connection(packetHandler, address.getIp(), address.getPort(), false, address.getSslAcceptedIP());
        // Both threads are repointed at each new Connection, so neither keeps writing to a closed
        // socket.
        sendThread.connection = connection;
        heartbeatThread.connection = connection;
        state = 1;
        connection.start();
    }

    /** The socket opened: AUTHEN goes out (one parked while no socket was open is dropped). */
    public void onConnectionOpen(Connection opened) {
        // A late open event from a socket already replaced by a reconnect is ignored.
        if (opened != connection) {
            return;
        }
        state = 2;
        // A successful open resets the backoff, so the next drop waits only 500 ms again.
        attempts = 0;
        // At most one AUTHEN then stays queued, carrying the current token for this socket.
        sendThread.pendingQueue.removeIf(p -> ((Packet) p).type == PacketType.AUTHEN.code);
        Packet authen = new Packet(PacketType.AUTHEN);
        // If a put fails, the error is printed and the AUTHEN still goes out without that field.
        try {
            authen.put("token", token);
            authen.put("sdkVersion", sdkVersion);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendThread.enqueue(authen);
    }

    /**
     * The socket closed. Unless the application disconnected, authentication failed or a redirect
     * replaced the connection, the client connects again after a short pause growing with attempts.
     */
    public void onConnectionClosed(final Connection closed) {
        // This returns on three conditions: a close from a replaced socket, a client that was
        // disconnected, or a handler that was disabled.
        if (closed != connection || !connecting || !closed.packetHandler.enabled) {
            return;
        }
        // With the flag cleared, the send thread holds queued packets until the next socket
        // authenticates.
        authenticated = false;
        state = 0;
        attempts++;
        // The pause is 500 ms per attempt, capped at 10 attempts: attempt 1 waits 500 ms, attempt
        // 3 waits 1500 ms, and attempt 10 or later waits 5000 ms.
        final long delay = Math.min(attempts, 10) * 500L;
        // Sleeping on its own thread keeps the thread that reported the close from being blocked.
        Thread reconnect = new Thread(() -> {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                // An interrupt during the pause cancels the reconnect.
                return;
            }
            // Rechecked after the sleep, because disconnect or a newer connection may have come in
            // meanwhile.
            if (closed == connection && connecting && closed.packetHandler.enabled) {
                openConnection(closed.packetHandler);
            }
        });
        reconnect.setDaemon(true);
        reconnect.start();
    }

    // ---- live chat requests ----

    /** A customer starts a live chat with an official account; the listener gets the new conversation. */
    public void joinOaConversation(String oaId, CallbackListener<Conversation> listener) {
        // The listener is registered before the packet is queued, so even a fast reply finds it.
        int requestId = CallbackRegistry.nextRequestId();
        callbackListeners.put(requestId, listener);
        sendRequest(PacketType.CHAT_JOIN_OA_CONVERSATION, requestId, "oaId", oaId);
    }

    /** An agent loads the chat requests waiting for them. */
    public void getChatRequests(CallbackListener<List<ChatRequest>> listener) {
        int requestId = CallbackRegistry.nextRequestId();
        callbackListeners.put(requestId, listener);
        sendRequest(PacketType.CHAT_REQUEST_LOAD, requestId);
    }

    /**
     * An agent accepts or declines a chat request. An accept brings the conversation to listener, a
     * decline reaches statusListener; an error reaches each one given.
     */
    public void answerChatRequest(ChatRequest request, boolean accept, CallbackListener<Conversation> listener, StatusListener statusListener) {
        // The same requestId sits in statusListeners and, if a listener is given, in
        // callbackListeners, so one reply can reach both.
        int requestId = statusRequest(statusListener);
        if (listener != null) {
            callbackListeners.put(requestId, listener);
        }
        sendRequest(PacketType.CHAT_AGENT_RESPONSE, requestId, "convId", request.conversationId, "answer", accept);
    }

    /** Ends a live chat; the other side hears of it. */
    public void endChat(String convId, StatusListener listener) {
        // A status-only request, where the listener (if any) waits under the requestId that
        // statusRequest returns.
        sendRequest(PacketType.END_CHAT, statusRequest(listener), "convId", convId);
    }

    /** An agent hands a live chat to another agent and leaves it. */
    public void transferChat(String convId, String toAgentId, StatusListener listener) {
        sendRequest(PacketType.CHAT_TRANSFER, statusRequest(listener), "convId", convId, "toUserId", toAgentId);
    }

    /** An agent accepts or declines a chat transferred to them. */
    public void answerTransferChat(ChatRequest request, boolean accept, StatusListener listener) {
        sendRequest(PacketType.CHAT_TRANSFER_RESPONSE, statusRequest(listener), "convId", request.conversationId, "answer", accept);
    }

    /** Asks the server to email the conversation's transcript. */
    public void sendChatTranscript(String convId, String email, StatusListener listener) {
        sendRequest(PacketType.CHAT_SEND_TRANSCRIPT, statusRequest(listener), "convId", convId, "email", email);
    }

    // ---- push and custom message requests ----

    /**
     * Registers this app's push token. It is stored as "push_register_<package>" and sent again on
     * each connect until the server confirms it.
     */
    public void registerPushToken(String pushToken, StatusListener listener) {
        String packageName = context.getPackageName();
        // Stored before the request goes out, so the registration is still there to resend if this
        // send never gets confirmed.
        LocalStorage.getInstance(context).put("push_register_" + packageName, pushToken, "unregistered");
        int requestId = statusRequest(listener);
        RequestSender.registerPush(this, pushToken, packageName, requestId);
    }

    /**
     * Unregisters a push token for this user. The request is kept in "push_unregister" and sent
     * again on each connect until the server confirms it.
     */
    public void unregisterPushToken(String pushToken, StatusListener listener) {
        LocalStorage storage = LocalStorage.getInstance(context);
        try {
            String stored = storage.get("push_unregister");
            // New entries are appended to any already stored. An earlier pending unregister plus
            // this one gives a two-entry array.
            JSONArray entries = stored != null ? new JSONArray(stored) : new JSONArray();
            // userId and projectId are captured now, so a later change of user does not alter this
            // record. If stored text is not a JSON array, the exception skips storing but the
            // request below is still sent.
            entries.put(new JSONObject().put("token", pushToken).put("user_id", userId).put("project_id", projectId));
            storage.put("push_unregister", entries.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        int requestId = statusRequest(listener);
        RequestSender.unregisterPush(this, pushToken, context.getPackageName(), userId, projectId, requestId);
    }

    /** Sends an application-defined message to every connected device of toUserId. */
    public void sendCustomMessage(String toUserId, JSONObject message, StatusListener listener) {
        sendRequest(PacketType.CUSTOM_MESSAGE, statusRequest(listener), "toUser", toUserId, "message", message);
    }

    // ---- call requests ----

    /** Keeps an SDP (type "sdp") or candidate received too early for a call, under callId + deviceId. */
    public void addPendingSdp(String key, SdpPayload payload) {
        // The match is case-insensitive ("SDP" counts), and any other type is queued as a
        // candidate.
        if (payload.type.equalsIgnoreCase("sdp")) {
            pendingSdps.put(key, payload);
        } else {
            // The queue is made on the first candidate for a key; an SDP under the same key is
            // stored separately and replaces any earlier one.
            LinkedBlockingQueue<SdpPayload> queue = pendingCandidates.get(key);
            if (queue == null) {
                queue = new LinkedBlockingQueue<>();
                pendingCandidates.put(key, queue);
            }
            queue.add(payload);
        }
    }

    // ---- chat requests ----

    /**
     * Creates a conversation of the current user with userIds. A distinct one that already exists
     * with the same participants is returned instead of a new one.
     */
    public void createConversation(List<String> userIds, String name, boolean isGroup, boolean isDistinct, CallbackListener<Conversation> listener) {
        int requestId = CallbackRegistry.nextRequestId();
        Conversation conversation = new Conversation();
        // A random id made on the client and sent with the request, so the reply can be matched to
        // the entry put in localConversations.
        conversation.localDbId = UUID.randomUUID().toString();
        conversation.setName(name);
        callbackListeners.put(requestId, listener);
        localConversations.put(conversation.localDbId, conversation);
        sendRequest(PacketType.CHAT_CREATE_CONVERSATION, requestId, "localDbId", conversation.localDbId,
                "participants", new JSONArray(userIds), "name", name, "isGroup", isGroup, "distinct", isDistinct);
    }

    /** Fetches one conversation from the server and stores it. */
    public void getConversationFromServer(String convId, CallbackListener listener) {
        int requestId = CallbackRegistry.nextRequestId();
        callbackListeners.put(requestId, listener);
        sendRequest(PacketType.GET_CONVERSATION, requestId, "convId", convId);
    }

    /** Loads the current user's conversations, newest update first, and stores them. */
    public void loadConversations(CallbackListener<List<Conversation>> listener) {
        int requestId = CallbackRegistry.nextRequestId();
        callbackListeners.put(requestId, listener);
        sendRequest(PacketType.CHAT_CONVERSATION_LOAD, requestId);
    }

    /** The conversation whose participants are exactly the current user and userIds; error -3 if none. */
    public void getConversationForUsers(List<String> userIds, CallbackListener<Conversation> listener) {
        int requestId = CallbackRegistry.nextRequestId();
        callbackListeners.put(requestId, listener);
        // The ids are sent as a JSON array; the current user is not in the list.
        sendRequest(PacketType.CHAT_CONVERSATION_FOR_USERS, requestId, "userIds", new JSONArray(userIds));
    }

    /** How many of the current user's conversations hold messages from others the user has not read. */
    public void getUnreadConversationCount(CallbackListener<Integer> listener) {
        int requestId = CallbackRegistry.nextRequestId();
        callbackListeners.put(requestId, listener);
        sendRequest(PacketType.CHAT_UNREAD_CONVERSATION_COUNT, requestId);
    }

    /**
     * Stores and sends a message. A photo, video or file message (its local file in getFilePath())
     * is uploaded first, photos and videos with a thumbnail.
     */
    public void sendMessage(Message message, StatusListener listener) {
        int requestId = CallbackRegistry.nextRequestId();
        // A fresh localId and the SEND type are set before the database insert, so the row exists
        // locally whatever happens to the send.
        message.localId = UUID.randomUUID().toString();
        message.senderId = userId;
        message.ownerUserId = userId;
        message.msgType = Message.MsgType.SEND;
        MessageDatabase.getInstance(context).insertMessage(message);
        messagesByRequestId.put(requestId, message);
        // The listener is registered directly here, not through statusRequest.
        CallbackRegistry.statusListeners.put(requestId, listener);
        Message.Type type = message.getType();
        if (type == Message.Type.PHOTO || type == Message.Type.VIDEO) {
            // The thumbnail is made on the calling thread, before any upload begins.
            message.setThumbnail(MediaUtils.createThumbnail(message.getFilePath(), type));
        }
        // Media and file messages go through FileUploadTask; every other type is sent at once.
        if (type == Message.Type.PHOTO || type == Message.Type.VIDEO || type == Message.Type.FILE) {
            new FileUploadTask(this, requestId, message).execute(message);
        } else {
            RequestSender.sendMessage(this, requestId, message);
        }
    }

    /** Loads a conversation's messages, oldest first, and stores them; error -3 if there are none. */
    public void getMessages(String convId, CallbackListener<List<Message>> listener) {
        int requestId = CallbackRegistry.nextRequestId();
        callbackListeners.put(requestId, listener);
        sendRequest(PacketType.CHAT_MESSAGE_LOAD, requestId, "convId", convId);
    }

    /** Reports the conversation read up to this received message; the sender sees it READ. */
    public void markRead(Message message, StatusListener listener) {
        int requestId = CallbackRegistry.nextRequestId();
        CallbackRegistry.statusListeners.put(requestId, listener);
        messagesByRequestId.put(requestId, message);
        // The Message is kept under requestId so the reply can update it.
        RequestSender.sendMessageReport(this, requestId, message, 2);
    }

    /** Fetches the users' names and avatars into the local store. */
    public void getUsersInfo(List<String> userIds) {
        // A requestId is drawn even though no listener waits for this reply.
        sendRequest(PacketType.GET_USER_INFO, CallbackRegistry.nextRequestId(), "userIds", new JSONArray(userIds));
    }

    /** Fetches the given messages of a conversation from the server and stores them. */
    public void getMessagesInfo(String convId, List<String> msgIds, CallbackListener<List<Message>> listener) {
        int requestId = CallbackRegistry.nextRequestId();
        callbackListeners.put(requestId, listener);
        sendRequest(PacketType.GET_MESSAGES_INFO, requestId, "convId", convId, "msgIds", new JSONArray(msgIds));
    }

    /** Sends a request of this type with its requestId and the given keys and values. */
    public void sendRequest(PacketType type, int requestId, Object... keysAndValues) {
        // The varargs are read as key, value pairs. For example, ("convId", "c1", "answer", true)
        // puts two fields after requestId, with i going 0 then 2.
        Packet packet = new Packet(type);
        try {
            packet.put("requestId", requestId);
            // An odd count throws ArrayIndexOutOfBoundsException on the last key, and a key that
            // is not a String throws ClassCastException.
            for (int i = 0; i < keysAndValues.length; i += 2) {
                packet.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            // On a JSONException nothing is queued, and any listener already registered under
            // requestId gets no reply from this call.
            e.printStackTrace();
            return;
        }
        // Needs connect to have run; otherwise sendThread is null here.
        sendThread.enqueue(packet);
    }

    // ---- chat management requests ----

    /** Adds users to a conversation; the listener gets them as stored. */
    public void addParticipants(String convId, List<String> userIds, CallbackListener<List<User>> listener) {
        int requestId = CallbackRegistry.nextRequestId();
        callbackListeners.put(requestId, listener);
        sendRequest(PacketType.ADD_PARTICIPANTS, requestId, "convId", convId, "participants", new JSONArray(userIds));
    }

    /** Removes users from a conversation; the current user removing itself leaves it (state LEFT). */
    public void removeParticipants(String convId, List<String> userIds, CallbackListener<List<User>> listener) {
        int requestId = CallbackRegistry.nextRequestId();
        callbackListeners.put(requestId, listener);
        sendRequest(PacketType.REMOVE_PARTICIPANTS, requestId, "convId", convId, "participants", new JSONArray(userIds));
    }

    /** Deletes messages for the current user only. */
    public void deleteMessages(String convId, List<String> msgIds, StatusListener listener) {
        sendRequest(PacketType.DELETE_MESSAGES, statusRequest(listener), "convId", convId, "messageIds", new JSONArray(msgIds));
    }

    /** Revokes messages for everyone in the conversation. */
    public void revokeMessages(String convId, List<String> msgIds, StatusListener listener) {
        sendRequest(PacketType.CHAT_REVOKE_MESSAGE, statusRequest(listener), "convId", convId, "msgIds", new JSONArray(msgIds));
    }

    /** Saves the conversation's new name on the server, then the conversation locally. */
    public void updateConversation(Conversation conversation, StatusListener listener) {
        int requestId = statusRequest(listener);
        // The Conversation waits under requestId so the reply handler can save it locally once the
        // server accepts.
        CallbackRegistry.requestObjects.put(requestId, conversation);
        sendRequest(PacketType.UPDATE_CONVERSATION, requestId, "convId", conversation.id, "name", conversation.name);
    }

    /** Leaves the conversation on the server and deletes it locally with its messages. */
    public void deleteConversation(String convId, StatusListener listener) {
        sendRequest(PacketType.CHAT_DELETE_CONVERSATION, statusRequest(listener), "convId", convId);
    }

    /** Pins the message in its conversation, or unpins it. */
    public void pinMessage(Message message, boolean pin, StatusListener listener) {
        int requestId = statusRequest(listener);
        // Kept under requestId so the reply can update this Message's pinned state.
        messagesByRequestId.put(requestId, message);
        sendRequest(PacketType.CHAT_PIN_MESSAGE, requestId, "convId", message.getConversationId(), "msgId", message.getId(), "isPin", pin);
    }

    /** Gives the message a new text; it is stored once the server accepts it. */
    public void editMessage(Message message, String text, StatusListener listener) {
        int requestId = statusRequest(listener);
        // The text changes on the caller's object at once, while the stored copy changes only
        // after the server accepts.
        message.text = text;
        messagesByRequestId.put(requestId, message);
        sendRequest(PacketType.CHAT_EDIT_MESSAGE, requestId, "convId", message.getConversationId(), "msgId", message.getId(), "content", text);
    }

    /** Tells the other participants that the current user is typing. */
    public void beginTyping(String convId, StatusListener listener) {
        sendRequest(PacketType.CHAT_USER_BEGIN_TYPING, statusRequest(listener), "convId", convId);
    }

    /** Tells the other participants that the current user stopped typing. */
    public void endTyping(String convId, StatusListener listener) {
        sendRequest(PacketType.CHAT_USER_END_TYPING, statusRequest(listener), "convId", convId);
    }

    /** Nothing from userId reaches the current user any more. */
    public void blockUser(String userId, StatusListener listener) {
        sendRequest(PacketType.CHAT_BLOCK_USER, statusRequest(listener), "userId", userId);
    }

    /** Sets a participant's role; the conversation is then fetched again. */
    public void setRole(String convId, String userId, User.Role role, StatusListener listener) {
        // The role goes over the wire as its value field.
        sendRequest(PacketType.CHAT_SET_ROLE, statusRequest(listener), "convId", convId, "userId", userId, "role", role.value);
    }

    /** Sets the current user's name and avatar as others see them. */
    public void updateUserInfo(String displayName, String avatarUrl, StatusListener listener) {
        sendRequest(PacketType.CHAT_USER_UPDATE_INFO, statusRequest(listener), "displayName", displayName, "avatarUrl", avatarUrl);
    }

    /** Sets one of the current user's attributes. */
    public void changeAttribute(String key, String value, StatusListener listener) {
        sendRequest(PacketType.CHANGE_ATTRIBUTE, statusRequest(listener), "key", key, "value", value);
    }

    /** A fresh requestId, with listener (if any) waiting for its reply in statusListeners. */
    private int statusRequest(StatusListener listener) {
        int requestId = CallbackRegistry.nextRequestId();
        // A null listener is skipped because ConcurrentHashMap rejects null values; the requestId
        // is still returned and used.
        if (listener != null) {
            CallbackRegistry.statusListeners.put(requestId, listener);
        }
        return requestId;
    }
}
