package com.milatro;

import android.content.Context;

import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListener;
import com.milatro.messaging.listeners.LiveChatEventListener;
import com.milatro.messaging.listeners.UserTypingEventListener;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import app.webrtc.SdpPayload;
import protocol.Packet;
import transport.Connection;
import transport.HeartbeatThread;
import transport.SendThread;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The library's entry point: one connection to the chat and call server for one user.
 */
public class MilatroClient {

    /** Join-room requests waiting for their reply, by requestId. */
    public static final Map<Integer, MilatroRoom> G = new ConcurrentHashMap<>();

    public final Context context;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    public MilatroConnectionListener connectionListener;
    public ChangeEventListener changeEventListener;
    public LiveChatEventListener liveChatEventListener;
    public UserTypingEventListener typingListener;

    // ---- connection state ----
    public Connection connection;
    public SendThread sendThread;
    public HeartbeatThread heartbeatThread;
    public String token;
    public String userId;
    public int projectId;
    public String sdkVersion = "1.0";
    public volatile boolean connecting;
    public volatile boolean connected;
    public volatile boolean authenticated;
    public int state;
    public int attempts;

    // ---- chat: what the reply handlers look up ----
    public final Map<Integer, CallbackListener> callbackListeners = new ConcurrentHashMap<>();
    public final Map<Integer, Message> C = new ConcurrentHashMap<>();
    public final Map<String, ChatRequest> F = new ConcurrentHashMap<>();
    public final Map<String, Conversation> localConversations = new ConcurrentHashMap<>();

    // ---- calls ----
    public final Map<String, MilatroCall> calls = new ConcurrentHashMap<>();
    public final Map<Integer, MilatroCall> callsByRequestId = new ConcurrentHashMap<>();
    public final Map<String, Packet> x = new ConcurrentHashMap<>();
    public final Map<String, SdpPayload> pendingSdps = new ConcurrentHashMap<>();
    public final Map<String, LinkedBlockingQueue<SdpPayload>> pendingCandidates = new ConcurrentHashMap<>();

    // ---- video rooms and room calls ----
    public final Map<String, MilatroRoom> rooms = new ConcurrentHashMap<>();
    public final Map<String, MilatroCall2> call2Map = new ConcurrentHashMap<>();
    public final Map<Integer, MilatroCall2> u = new ConcurrentHashMap<>();
    public final Map<Integer, MilatroVideoTrack> pendingPublishTracks = new ConcurrentHashMap<>();

    public MilatroClient(Context context) {
        this.context = context;
    }

    public String getUserId() {
        return userId;
    }

    /** True once the server accepted the access token; SendThread lets queued packets out then. */
    public boolean isConnected() {
        return authenticated;
    }
}
