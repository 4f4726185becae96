/*
 * Holds one call's signalling state and the flags that decide when its peer connection takes
 * remote SDPs, and sends the call's control packets through the client. Each request goes out
 * through send(), which registers a StatusListener under a fresh requestId from CallbackRegistry
 * before client.sendRequest. answer() and hangup() run their work on client.executor, in turn with
 * the handlers there. answer() builds the CallPeer and replays the SDP and candidates kept in
 * client.pendingSdps and client.pendingCandidates under callId plus deviceId. end() releases the
 * call once, removing it from the client's maps and closing its peer.
 */
package com.milatro.call;

import com.milatro.MilatroClient;
import com.milatro.listener.StatusListener;
import com.milatro.video.MilatroVideo;

import app.response.CallStartTask;
import app.response.CallPeerEventListener;
import app.webrtc.IceServer;
import app.webrtc.SdpPayload;
import core.RequestSender;
import core.CallbackRegistry;
import protocol.Packet;
import protocol.PacketType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaStream;

import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A call carried by its own peer connection, to or from another app user or a phone number. An
 * outgoing call is made with makeCall(); an incoming one reaches
 * MilatroConnectionListener.onIncomingCall and is taken with ringing() and answer(), or reject().
 */
public class MilatroCall {

    public enum SignalingState { CALLING, RINGING, ANSWERED, BUSY, ENDED }

    public enum MediaState { CONNECTED, DISCONNECTED }

    public interface MilatroCallListener {
        void onSignalingStateChange(MilatroCall call, SignalingState state, String status, int sipCode, String sipReason);

        void onHandledOnAnotherDevice(MilatroCall call, SignalingState state, String message);

        void onError(MilatroCall call, int code, String message);

        void onCallInfo(MilatroCall call, JSONObject info);

        void onMediaStateChange(MilatroCall call, MediaState state);

        void onRemoteStream(MilatroCall call);
    }

    public final MilatroClient client;
    /**
     * Null for an outgoing call until the server's reply supplies it; hangup() and end() both
     * check for null.
     */
    public volatile String callId;
    public final String from;
    public final String to;
    public String fromAlias = "";
    public String toAlias = "";
    public String customData = "";
    public boolean peerToPeer;
    /** An outgoing call to a phone number. */
    public boolean toExternal;
    /** An incoming call from a phone number (not from another app user). */
    public boolean incomingCall;
    /** The call is over on this device; SDPs for it are dropped. */
    public volatile boolean ended;
    /** The last SIP code (100, 180, 183, 200, 486, 487, ...), or 1000 once the media is up. */
    public volatile int signalingCode;
    public volatile SignalingState signalingState;
    public volatile MilatroCallListener listener;
    /** The other side's device. */
    public volatile String deviceId;
    /**
     * Null until a CallPeer is built for the call, e.g. in answer(); readers copy it into a local
     * before the null check.
     */
    public volatile CallPeer peer;
    /**
     * Both this and candidatesReady are set true by CallPeer.start.
     */
    public volatile boolean connectionReady;
    public volatile boolean candidatesReady;
    /** The call takes the other side's SDPs as they come (else they are kept until it is answered). */
    public volatile boolean sdpReady;
    /** The negotiation has its offer (ours, or the other side's being answered). */
    public volatile boolean offerPending;
    /** The negotiation has its answer (the other side's, or ours being made). */
    public volatile boolean answerPending;
    public volatile MediaStream remoteStream;
    private volatile boolean videoCall;
    private volatile boolean mute;
    /**
     * Checked and set under this call's lock in end(), so the release runs only once even when
     * reject and hangup both reach it.
     */
    private boolean released;

    /** An outgoing call from one of our numbers or our userId to an app user or a phone number. */
    public MilatroCall(MilatroClient client, String from, String to) {
        // No callId yet, so the call is not in client.calls; makeCall registers it by requestId
        // instead.
        this(client, null, from, to);
    }

    /** An incoming call; it is registered under callId so the server's events find it. */
    public MilatroCall(MilatroClient client, String callId, String from, String to) {
        this.client = client;
        this.callId = callId;
        this.from = from;
        this.to = to;
        // Only a known callId is registered; an outgoing call passes null here.
        if (callId != null) {
            client.calls.put(callId, this);
        }
    }

    public int getCallStatus() {
        // The signalling code as it stands; 0 before any state is set.
        return signalingCode;
    }

    public boolean isP2P() {
        return peerToPeer;
    }

    public boolean isAppToPhoneCall() {
        return toExternal;
    }

    public boolean isPhoneToAppCall() {
        return incomingCall;
    }

    public boolean isVideoCall() {
        return videoCall;
    }

    public void setVideoCall(boolean videoCall) {
        this.videoCall = videoCall;
    }

    public boolean isMute() {
        return mute;
    }

    public void setMute(boolean mute) {
        // The flag is kept even without a peer, so answer() can apply it to the peer it builds
        // later.
        this.mute = mute;
        CallPeer callPeer = peer;
        if (callPeer != null) {
            callPeer.setMute(mute);
        }
    }

    /** Sends CALL_START; the reply (CallStartTask) starts the call or reports onError. */
    public void makeCall() {
        // The reply finds the call by this requestId, since it has no callId yet.
        int requestId = CallbackRegistry.nextRequestId();
        client.callsByRequestId.put(requestId, this);
        send(PacketType.CALL_START, requestId, null, "fromNumber", from, "toNumber", to, "video", videoCall);
    }

    /** Tells the caller that this incoming call rings here (180). */
    public void ringing(StatusListener listener) {
        // The state is set at once, before sending; answer() instead waits for the executor.
        signalingCode = 180;
        signalingState = SignalingState.RINGING;
        sendState(180, listener);
    }

    /** Answers this incoming call (200) and connects its media. */
    public void answer(StatusListener listener) {
        // The 200 goes out at once; the state change and the peer follow on the executor.
        sendState(200, listener);
        // On the executor, so no SDP handler runs between the status change and the peer's start.
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                // A hangup or reject that lands between sending 200 and this task leaves the call
                // without a peer.
                if (ended) {
                    return;
                }
                signalingCode = 200;
                signalingState = SignalingState.ANSWERED;
                sdpReady = true;
                // The incoming call's packet gives both the caller's deviceId and its ICE servers;
                // without it deviceId becomes empty and the account's servers are used.
                Packet raw = client.incomingCallPackets.get(callId);
                if (deviceId == null) {
                    deviceId = raw != null && raw.data != null ? raw.data.optString("deviceId", "") : "";
                }
                // CallPeerEventListener only takes its task's client, to send through.
                peer = new CallPeer(MilatroCall.this, iceServers(raw),
                        new CallPeerEventListener(new CallStartTask(null, null, client), callId, MilatroCall.this));
                // start(false) waits for the caller's offer rather than making one.
                peer.start(false);
                // Applies a mute chosen before answering to the new track.
                peer.setMute(mute);
                // What the caller sent before the answer was kept under callId + its deviceId.
                String key = callId + deviceId;
                SdpPayload sdp = client.pendingSdps.remove(key);
                try {
                    if (sdp != null) {
                        // Applied after start so the peer's flags are set; an offer in it is
                        // answered by the peer.
                        peer.setRemoteSdp(MilatroCall.this, new JSONObject(sdp.data));
                    }
                    LinkedBlockingQueue<SdpPayload> candidates = client.pendingCandidates.remove(key);
                    // Replayed in arrival order after the SDP; each goes straight in or waits in
                    // the peer's own queue until the remote SDP is set.
                    while (candidates != null && !candidates.isEmpty()) {
                        peer.addIceCandidate(new JSONObject(candidates.poll().data));
                    }
                } catch (JSONException e) {
                    // A malformed kept SDP or candidate stops the replay of the rest; the peer
                    // stays up.
                    e.printStackTrace();
                }
            }
        });
    }

    /** Declines this incoming call (486: the caller hears BUSY). */
    public void reject(StatusListener listener) {
        signalingCode = 486;
        signalingState = SignalingState.BUSY;
        sendState(486, listener);
        // end(true) asks for a last stats sample, which CallPeer takes only if the media
        // connected.
        end(true);
    }

    /**
     * Ends the call here and on the server. Before the server's reply to makeCall the call is marked
     * 487 and ended at once; the reply then ends it on the server. The release runs on the executor,
     * in turn with that reply.
     */
    public void hangup() {
        signalingState = SignalingState.ENDED;
        if (callId == null) {
            // Without a callId the server has no call to end yet; 487 is SIP's Request Terminated.
            signalingCode = 487;
        }
        // Set at once, before the release runs, so SDP handlers already drop anything for this
        // call.
        ended = true;
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                // callId is read again on the executor, where the server's CALL_START reply may
                // have set it meanwhile.
                if (callId != null) {
                    RequestSender.endCall(client, callId);
                }
                end(true);
            }
        });
    }

    public void sendDTMF(String digits, StatusListener listener) {
        // Like the other requests below, registers the given listener only if it is non-null,
        // unlike sendState.
        send(PacketType.CALL_DTMF, CallbackRegistry.nextRequestId(), listener, "callId", callId, "dtmf", digits);
    }

    /** Sends info to the other side, which hears it in onCallInfo. */
    public void sendCallInfo(JSONObject info, StatusListener listener) {
        send(PacketType.CALL_INFO, CallbackRegistry.nextRequestId(), listener, "callId", callId, "info", info);
    }

    public void hold(boolean hold, StatusListener listener) {
        send(PacketType.HOLD, CallbackRegistry.nextRequestId(), listener, "callId", callId, "hold", hold);
    }

    /** Hands the call over to another app user. */
    public void transfer(String toUserId, StatusListener listener) {
        send(PacketType.TRANSFER_CALL, CallbackRegistry.nextRequestId(), listener, "callId", callId, "to", toUserId);
    }

    /** The call goes through the server (not peer to peer): its SDPs are taken as they come. */
    public void connect() {
        sdpReady = true;
    }

    /** The other side answered: from now on its SDPs are taken as they come. */
    public void onAnswered() {
        sdpReady = true;
    }

    /**
     * Releases the call on this device: it leaves client.calls, drops what was kept for it and closes
     * its peer connection, keeping a last statistics sample when saveStats is true (false when
     * another device answered it).
     */
    public void end(boolean saveStats) {
        // Check and set are atomic under this call's lock; whichever caller comes first decides
        // saveStats, and later calls return at once.
        synchronized (this) {
            if (released) {
                return;
            }
            released = true;
        }
        ended = true;
        if (callId != null) {
            client.calls.remove(callId);
            client.incomingCallPackets.remove(callId);
            // The same keys answer() uses, so a call that was never answered drops what its caller
            // sent.
            client.pendingSdps.remove(callId + deviceId);
            client.pendingCandidates.remove(callId + deviceId);
        }
        CallPeer callPeer = peer;
        if (callPeer != null) {
            callPeer.close(saveStats);
        }
    }

    private void sendState(int code, StatusListener listener) {
        // CallStateResponseHandler completes the listener under the requestId without checking for one.
        StatusListener registered = listener != null ? listener : new StatusListener() {
            @Override
            public void onSuccess() {
            }
        };
        send(PacketType.CALL_STATE, CallbackRegistry.nextRequestId(), registered, "callId", callId, "code", code);
    }

    /** Sends packet with requestId and the given key/value pairs, registering listener for the reply. */
    private void send(PacketType type, int requestId, StatusListener listener, Object... pairs) {
        // With no listener nothing is registered, and the reply to this requestId finds none.
        if (listener != null) {
            CallbackRegistry.statusListeners.put(requestId, listener);
        }
        // pairs alternate key and value, e.g. ("callId", id, "dtmf", "12") for sendDTMF.
        client.sendRequest(type, requestId, pairs);
    }

    /** The ICE servers the incoming call packet named, else the account's from the login reply. */
    private static LinkedList<IceServer> iceServers(Packet raw) {
        LinkedList<IceServer> servers = new LinkedList<>();
        // A packet with an iceServers array, even an empty one, uses only those servers; otherwise
        // the account's list is copied.
        JSONArray list = raw != null && raw.data != null ? raw.data.optJSONArray("iceServers") : null;
        if (list == null) {
            servers.addAll(MilatroVideo.iceServers);
            return servers;
        }
        for (int i = 0; i < list.length(); i++) {
            JSONObject server = list.optJSONObject(i);
            // A missing field becomes an empty string through optString.
            servers.add(new IceServer(server.optString("urls"), server.optString("username"), server.optString("credential")));
        }
        return servers;
    }
}
