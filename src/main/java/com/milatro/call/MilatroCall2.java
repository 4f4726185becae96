/*
 * Holds one call carried over a video room and sends its signaling requests. Outgoing calls start
 * in makeCall, which files the call in client.call2sByRequestId so the reply handler can find it.
 * Incoming calls are filed in client.call2Map by callId as soon as they are built. ringing, answer
 * and reject all report a status code through state(), which records the code in signalingCode and
 * sends a VIDEO_ROOM_CALL_STATE request. hangup and end do the teardown: they leave the room if it
 * is connected and drop the callId entry.
 */
package com.milatro.call;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideo;
import com.milatro.video.MilatroVideoTrack;

import core.RequestSender;
import core.CallbackRegistry;
import protocol.PacketType;

import org.json.JSONObject;

/**
 * A call carried by a video room: both sides join the call's room with their room token and
 * publish one track; the caller subscribes to the callee's tracks once the call is answered, the
 * callee to the caller's once it has joined.
 */
public class MilatroCall2 {

    public enum SignalingState { CALLING, RINGING, ANSWERED, BUSY, ENDED }

    public enum MediaState { CONNECTED, DISCONNECTED }

    public interface MilatroCallListener {
        void onSignalingStateChange(MilatroCall2 call, SignalingState state, String reason, int sipCode, String sipReason);

        void onHandledOnAnotherDevice(MilatroCall2 call, SignalingState state, String description);

        void onError(MilatroCall2 call, int code, String description);

        void onCallInfo(MilatroCall2 call, JSONObject info);

        /** The first remote camera track (remoteTrack) is available. */
        void onRemoteStream(MilatroCall2 call);

        void onVideoTrackAdded(MilatroVideoTrack track);

        void onMediaStateChange(MilatroCall2 call, MediaState state);
    }

    public final MilatroClient client;
    public final String from;
    public final String to;
    public String fromAlias;
    public String toAlias;
    public String customData;
    public String roomToken;
    public String callId;
    public MilatroCallListener listener;
    public SignalingState signalingState;
    /** The last status code (180, 200, 486, 487...). */
    public int signalingCode;
    /** Handled on another device. */
    public boolean handledOnAnotherDevice;
    /** The call's room, once joined. */
    public MilatroRoom room;
    /** The remote stream: the first remote track that is not a screen capture. */
    public MilatroVideoTrack remoteTrack;
    /** Outgoing call: subscribes to the callee's tracks when answered with 200. */
    public boolean outgoing;
    /**
     * Sent as "video" by makeCall, and passed into the track that joinCallRoom publishes. It must
     * therefore be set before makeCall or answer.
     */
    private boolean videoCall;

    /** An outgoing call; makeCall() starts it. */
    public MilatroCall2(MilatroClient client, String from, String to) {
        this.client = client;
        this.from = from;
        this.to = to;
        // Only this constructor sets outgoing. Incoming calls leave it false, so their room
        // listener subscribes to every remote track.
        this.outgoing = true;
    }

    /** An incoming call; it is registered under callId so the server's events find it. */
    public MilatroCall2(MilatroClient client, String callId, String from, String to) {
        this.client = client;
        this.callId = callId;
        this.from = from;
        this.to = to;
        // Incoming calls start at CALLING. The outgoing constructor leaves signalingState null
        // until makeCall sets it.
        this.signalingState = SignalingState.CALLING;
        client.call2Map.put(callId, this);
    }

    public void setListener(MilatroCallListener listener) {
        this.listener = listener;
    }

    public String getCallId() {
        return callId;
    }

    public int getCallStatus() {
        return signalingCode;
    }

    public boolean isVideoCall() {
        return videoCall;
    }

    public void setVideoCall(boolean videoCall) {
        this.videoCall = videoCall;
    }

    /** VIDEO_ROOM_MAKE_CALL; RoomMakeCallResponseHandler then joins the call's room. */
    public void makeCall() {
        // The call is filed under requestId before the request is sent, so even a fast reply finds
        // it.
        int requestId = CallbackRegistry.nextRequestId();
        signalingState = SignalingState.CALLING;
        client.call2sByRequestId.put(requestId, this);
        client.sendRequest(PacketType.VIDEO_ROOM_MAKE_CALL, requestId, "from", from, "to", to, "video", videoCall, "customData", customData);
    }

    public void ringing(StatusListener listener) {
        state(180, listener);
    }

    /** Joins the call's room, publishes this side's track, then tells the caller 200. */
    public void answer(final StatusListener listener) {
        // The 200 goes out only after the join and the publish of this side's track succeed, and
        // only then is the state set to ANSWERED. A failed join reaches the caller's listener
        // through onError instead.
        MilatroVideo.joinCallRoom(client, this, new StatusListener() {
            @Override
            public void onSuccess() {
                signalingState = SignalingState.ANSWERED;
                state(200, listener);
            }

            @Override
            public void onError(MilatroError error) {
                if (listener != null) {
                    listener.onError(error);
                }
            }
        });
    }

    public void reject(StatusListener listener) {
        state(486, listener);
        // end removes the callId entry right after the 486 goes out, so later server events for
        // this call no longer find it here.
        end();
    }

    /**
     * Ends the call, or cancels the invite before it is answered. Before the server gave a callId,
     * the status 487 makes RoomMakeCallResponseHandler end it.
     */
    public void hangup() {
        // The code is recorded first. Without a callId no request is sent and the room is not left
        // here; the stored 487 is the only cancel signal.
        signalingCode = 487;
        if (callId != null) {
            RequestSender.endCall(client, callId);
            end();
        }
    }

    /** Ends the call locally: it leaves the room if still in it and is forgotten. */
    public void end() {
        // room stays null until joinCallRoom runs. leave(true) also releases every track's peer
        // connection.
        if (room != null && room.state == MilatroRoom.State.CONNECTED) {
            room.leave(true, null);
        }
        if (callId != null) {
            client.call2Map.remove(callId);
        }
    }

    /** VIDEO_ROOM_CALL_STATE {callId, code}; VideoRoomCallStateHandler answers the listener. */
    private void state(int code, StatusListener listener) {
        int requestId = CallbackRegistry.nextRequestId();
        // signalingCode changes before the request is sent, so it already shows the new code even
        // if the server never answers.
        signalingCode = code;
        if (listener != null) {
            // The listener is filed under the same requestId as the packet, which lets the reply
            // handler match the two.
            CallbackRegistry.statusListeners.put(requestId, listener);
        }
        client.sendRequest(PacketType.VIDEO_ROOM_CALL_STATE, requestId, "callId", callId, "code", code);
    }
}
