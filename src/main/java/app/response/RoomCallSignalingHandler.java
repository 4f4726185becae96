/*
 * Drives an active room call's signaling state from the status codes the server sends. handle runs
 * on client.executor. It maps the code to a state and a description, stores both on the call found
 * in client.call2Map, and tells the call's listener. On 200 for an outgoing call it calls
 * subscribe for each remote track, and on failure codes it ends the call. subscribe attaches a
 * track listener that forwards media arrival and media state to the call's listener, then asks the
 * room to subscribe with audio on and video matching the call.
 */
package app.response;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;
import com.milatro.listener.StatusListener;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import protocol.Packet;

import java.util.List;

import org.json.JSONException;

/**
 * Maps a status code from the server onto a call signaling state, notifies the call's listener,
 * and on 200 subscribes to the room's remote tracks.
 */
public class RoomCallSignalingHandler extends EventHandler {
    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        // Parsing, state changes and listener calls all happen on client.executor, not on the
        // thread that delivered the packet.
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                packet.parse();
                try {
                    // Without a body the code is 0, which leaves CALLING with an empty
                    // description. A missing key throws JSONException, which is logged and leaves
                    // the call unchanged.
                    String callId = packet.data != null ? packet.data.getString("callId") : null;
                    int status = packet.data != null ? packet.data.getInt("code") : 0;
                    String desc = "";
                    MilatroCall2.SignalingState callSignalingState = MilatroCall2.SignalingState.CALLING;
                    // Examples: 180 or 183 give RINGING with "Ringing", and 200 gives ANSWERED
                    // with "Starting". 404 falls to default and gives ENDED with "Ended", while
                    // 101 keeps CALLING with "".
                    switch (status) {
                        case 100:
                            desc = "Calling";
                            break;
                        case 180:
                        case 183:
                            desc = "Ringing";
                            callSignalingState = MilatroCall2.SignalingState.RINGING;
                            break;
                        case 200:
                            desc = "Starting";
                            callSignalingState = MilatroCall2.SignalingState.ANSWERED;
                            break;
                        case 486:
                        // 486 and 603 give BUSY, not ENDED, yet because they are at least 400 they
                        // still end the call below.
                        case 603:
                            desc = "Busy Here";
                            callSignalingState = MilatroCall2.SignalingState.BUSY;
                            break;
                        // Codes under 400 that are not listed above keep CALLING and an empty
                        // description.
                        default:
                            if (status >= 400) {
                                desc = "Ended";
                                callSignalingState = MilatroCall2.SignalingState.ENDED;
                            }
                            break;
                    }
                    // The mapping is computed even when no call matches callId, and is then
                    // discarded.
                    final MilatroCall2 call = client.call2Map.get(callId);
                    // Status and state are stored on the call before its listener hears of the
                    // change.
                    if (call != null) {
                        // signalingCode keeps the raw code, for example 603, while signalingState
                        // keeps the mapped value, for example BUSY.
                        call.signalingCode = status;
                        call.signalingState = callSignalingState;
                        // Captured once, so the track callbacks below use this same listener even
                        // when they fire later.
                        final MilatroCall2.MilatroCallListener listener = call.listener;
                        if (listener != null) {
                            listener.onSignalingStateChange(call, callSignalingState, desc, -1, "");
                        }
                        MilatroRoom room = call.room;
                        // Remote tracks are subscribed only when the call is answered with 200.
                        if (status == 200 && call.outgoing && room != null) {
                            List<MilatroVideoTrack> tracks = room.getRemoteTracks();
                            for (int i = 0; i < tracks.size(); i++) {
                                subscribe(call, room, tracks.get(i), listener);
                            }
                        }
                        // Any code of 400 or more, including 486 and 603, runs call.end() after the
                        // listener has been told the new state.
                        if (status == 486 || status == 603 || status >= 400) {
                            // end() runs on this executor thread after the listener call has
                            // returned.
                            call.end();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Subscribes a room call to one remote track of its room; the track's media reaches listener.
     * The caller subscribes on 200, the callee when it has joined the call's room.
     */
    public static void subscribe(final MilatroCall2 call, MilatroRoom room, final MilatroVideoTrack track,
            final MilatroCall2.MilatroCallListener listener) {
        // Player tracks are not subscribed.
        if (track.player) {
            // A player track gets neither a listener nor a subscription, so it never reaches the
            // call's listener through this method.
            return;
        }
        // The anonymous listener captures call, track and listener, which is why those parameters
        // are final.
        track.setListener(new MilatroVideoTrack.Listener() {
            @Override
            public void onMediaAvailable() {
                // The first track that is not a screen capture becomes
                // call.remoteTrack and is reported through onRemoteStream. Screen
                // captures and every later track go to onVideoTrackAdded.
                if (call.remoteTrack == null) {
                    // Example: with a screen track S followed by a camera track C, S goes to
                    // onVideoTrackAdded while remoteTrack is still null, and then C becomes
                    // remoteTrack and fires onRemoteStream.
                    if (track.isScreenCapture()) {
                        if (listener != null) {
                            listener.onVideoTrackAdded(track);
                        }
                    } else {
                        // Setting call.remoteTrack here is what sends every later track to
                        // onVideoTrackAdded.
                        call.remoteTrack = track;
                        if (listener != null) {
                            listener.onRemoteStream(call);
                        }
                    }
                } else {
                    if (listener != null) {
                        listener.onVideoTrackAdded(track);
                    }
                }
            }

            @Override
            public void onMediaStateChange(MilatroVideoTrack.MediaState state) {
                if (listener != null) {
                    MilatroCall2.MediaState mediaState;
                    // Every track state other than CONNECTED is reported
                    // as DISCONNECTED.
                    if (state == MilatroVideoTrack.MediaState.CONNECTED) {
                        mediaState = MilatroCall2.MediaState.CONNECTED;
                    } else {
                        mediaState = MilatroCall2.MediaState.DISCONNECTED;
                    }
                    listener.onMediaStateChange(call, mediaState);
                }
            }
        });

        // A fresh Options object is built for each track, so the audio and video choices apply to
        // this one subscription.
        MilatroVideoTrack.Options options = new MilatroVideoTrack.Options();
        options.audio(true);
        // Audio is always requested, video only for a video call.
        options.video(call.isVideoCall());

        // The outcome of the subscription is not observed, since onSuccess is empty.
        room.subscribe(track, options, new StatusListener() {
            @Override
            public void onSuccess() {

            }
        });
    }
}
