/*
 * Models one room track and drives its peer connection. publish or subscribe calls open, which
 * builds the connection with offer constraints and asks TrackSdpObserver for an offer. The
 * observer sets that offer locally and then calls sendOffer, which ships it to the server. Local
 * ICE candidates go out as they appear, and the server's candidates come in through
 * addIceCandidate. ICE changes become CONNECTED or DISCONNECTED through mediaState, which notifies
 * the listener only on a change. Every outgoing packet is stamped by packet with roomId,
 * localTrackId and serverPcId, so those must be set before anything is sent.
 */
package com.milatro.video;

import android.content.Context;

import com.milatro.MilatroClient;

import core.CallbackRegistry;
import media.TrackSdpObserver;
import protocol.Packet;
import protocol.PacketType;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

/**
 * One audio/video track of a room: a local one this client publishes, or a remote one it may
 * subscribe to. Each published or subscribed track has its own peer connection to the server.
 */
public class MilatroVideoTrack {

    public interface Listener {
        /** The remote media of a subscribed track arrived. */
        void onMediaAvailable();

        /**
         * Called only when mediaState really changes, with the new state, from the peer
         * connection's observer or from release.
         */
        void onMediaStateChange(MediaState state);
    }

    public enum MediaState { CONNECTED, DISCONNECTED }

    public enum TrackType { CAMERA, SCREEN, PLAYER }

    /** What a subscription receives. */
    public static class Options {
        /**
         * Both default to true, so a subscription receives everything. The setters return this so
         * calls chain, e.g. new Options().video(false) for audio only.
         */
        public boolean audio = true;
        public boolean video = true;

        public Options audio(boolean audio) {
            this.audio = audio;
            return this;
        }

        public Options video(boolean video) {
            this.video = video;
            return this;
        }
    }

    public MilatroClient client;
    /** The server's track id. */
    public String id;
    public boolean audio;
    public boolean video;
    public boolean screen;
    public boolean player;
    /** The publisher's userId. */
    public String userPublish;
    public String roomId;
    public String serverPcId;
    /** Local id of this track's peer connection (localTrackId in packets). */
    public String localTrackId;
    public TrackType trackType = TrackType.CAMERA;
    public PeerConnection peerConnection;
    /**
     * Volatile because the peer connection's observer writes it while other threads may read it.
     */
    public volatile MediaState mediaState = MediaState.DISCONNECTED;
    /**
     * Read by subscribe for its offer constraints; subscribe dereferences it, so it must be set
     * before subscribe is called.
     */
    Options options;
    /**
     * Fixed by the constructor used: the no-argument one makes a remote track, the three-flag one
     * a local track. onAddStream checks it.
     */
    private final boolean local;
    /**
     * Volatile, and copied to a local before use, so a listener swapped or cleared by another
     * thread is read only once per callback.
     */
    private volatile Listener listener;

    /** A remote track, as the server announces it. */
    public MilatroVideoTrack() {
        local = false;
    }

    /** A local track to publish in a room. */
    public MilatroVideoTrack(boolean audio, boolean video, boolean screen) {
        local = true;
        this.audio = audio;
        this.video = video;
        this.screen = screen;
        // A screen track is typed SCREEN; any other keeps the CAMERA default. PLAYER is never set
        // here.
        if (screen) {
            trackType = TrackType.SCREEN;
        }
    }

    public String getId() {
        return id;
    }

    public String getUserId() {
        return userPublish;
    }

    public boolean isLocal() {
        return local;
    }

    public boolean isScreenCapture() {
        return screen;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Starts the peer connection that sends this local track (after the server accepted it). */
    public void publish(Context context) {
        // Offers with the track's own audio and video flags; context is not used.
        open(audio, video);
    }

    /** Starts the peer connection that receives this remote track (after the server accepted it). */
    public void subscribe(Context context) {
        // Uses the subscription's options rather than the publisher's flags, so a subscriber can
        // take audio without video.
        open(options.audio, options.video);
    }

    /** Adds a candidate the server sent for this track's peer connection. */
    public void addIceCandidate(app.webrtc.IceCandidate candidate) {
        // Needs peerConnection, so it works only after publish or subscribe. The app-side
        // candidate is copied field by field into the WebRTC type.
        peerConnection.addIceCandidate(new IceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.candidate));
    }

    /** Turns this local track's audio and video on or off; the room's others hear of it. */
    public void setEnabled(boolean audio, boolean video) {
        // The flags change locally before the request goes out. No reply listener is registered
        // under the new requestId here.
        this.audio = audio;
        this.video = video;
        Packet packet = packet(PacketType.VIDEO_ROOM_ENABLE_DISABLE_AUDIO_VIDEO);
        MilatroRoom.put(packet, "requestId", CallbackRegistry.nextRequestId());
        MilatroRoom.put(packet, "serverTrackId", id);
        MilatroRoom.put(packet, "audio", audio);
        MilatroRoom.put(packet, "video", video);
        MilatroRoom.put(packet, "screen", screen);
        client.sendThread.enqueue(packet);
    }

    /** Closes the peer connection, if any. */
    public void release() {
        // With no peer connection nothing happens and no state is reported. Otherwise the close is
        // followed by DISCONNECTED, which notifies only if the state was CONNECTED.
        if (peerConnection != null) {
            peerConnection.close();
            mediaState(MediaState.DISCONNECTED);
        }
    }

    /** Sends this track's SDP offer to the server (TrackSdpObserver calls it once it is set). */
    public void sendOffer(SessionDescription offer) {
        JSONObject data = new JSONObject();
        try {
            // canonicalForm gives the lowercase SDP type, such as "offer". On a JSON error the
            // trace is printed and the packet is still sent with whatever was put.
            data.put("type", offer.type.canonicalForm());
            data.put("sdp", offer.description);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Packet packet = packet(PacketType.VIDEO_ENDPOINT_SDP);
        // Here data goes as a JSON object, while onIceCandidate sends its data as JSON text.
        MilatroRoom.put(packet, "data", data);
        client.sendThread.enqueue(packet);
    }

    private void open(boolean withAudio, boolean withVideo) {
        MediaConstraints constraints = new MediaConstraints();
        // The flags become "true" or "false" strings; e.g. options with video false offer to
        // receive audio only.
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", String.valueOf(withAudio)));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", String.valueOf(withVideo)));
        peerConnection = new PeerConnection(MilatroVideo.peerIceServers(), new PeerConnection.Observer() {
            @Override
            public void onIceCandidate(IceCandidate candidate) {
                JSONObject data = new JSONObject();
                try {
                    data.put("sdpMid", candidate.sdpMid);
                    data.put("sdpMLineIndex", candidate.sdpMLineIndex);
                    data.put("candidate", candidate.sdp);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Packet packet = packet(PacketType.VIDEO_ENDPOINT_CANDIDATE);
                MilatroRoom.put(packet, "data", data.toString());
                client.sendThread.enqueue(packet);
            }

            @Override
            public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
                // CHECKING is ignored, so the connecting phase reports nothing. Every state other
                // than CONNECTED and CHECKING reports DISCONNECTED.
                if (state == PeerConnection.IceConnectionState.CONNECTED) {
                    mediaState(MediaState.CONNECTED);
                } else if (state != PeerConnection.IceConnectionState.CHECKING) {
                    mediaState(MediaState.DISCONNECTED);
                }
            }

            @Override
            public void onAddStream(MediaStream stream) {
                Listener l = listener;
                // Only a subscribed (remote) track reports arriving media; a published track's
                // stream is ignored.
                if (!local && l != null) {
                    l.onMediaAvailable();
                }
            }
        });
        // true makes the observer send the offer to the server once it has been set locally.
        peerConnection.createOffer(new TrackSdpObserver(this, true), constraints);
    }

    private void mediaState(MediaState state) {
        Listener l = listener;
        // Repeats are dropped: two DISCONNECTED in a row notify once, so listeners see alternating
        // states.
        if (mediaState != state) {
            mediaState = state;
            if (l != null) {
                l.onMediaStateChange(state);
            }
        }
    }

    private Packet packet(PacketType type) {
        // The three ids let the server match the packet to this track's peer connection; the
        // caller adds the rest.
        Packet packet = new Packet(type);
        MilatroRoom.put(packet, "roomId", roomId);
        MilatroRoom.put(packet, "localTrackId", localTrackId);
        MilatroRoom.put(packet, "serverPcId", serverPcId);
        return packet;
    }
}
