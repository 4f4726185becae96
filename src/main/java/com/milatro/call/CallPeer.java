/*
 * Wraps one WebRTC peer connection for a call and orders its negotiation. start() makes an offer
 * through the inner Observer, which sets each created local SDP and only then passes it to the
 * listener. handleSdp() applies the other side's SDP through setRemote(), which answers an offer
 * once it is set. The flags localSet and remoteSet, guarded by the instance lock, order the steps:
 * a remote answer waits in pendingRemote until our offer is set, and remote candidates wait in
 * pendingCandidates until the remote SDP is set. When ICE connects, a daemon timer samples
 * statistics every statsInterval ms into the shared "stats" LocalStorage entry until close()
 * cancels it.
 */
package com.milatro.call;

import app.webrtc.IceCandidate;
import app.webrtc.IceServer;
import core.LocalStorage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One call's peer connection. It makes the offer (caller) or answers the other side's offer, applies
 * the other side's SDPs and candidates, hands its own to its listener for sending, and, while the
 * media is connected, keeps the call's statistics under its callId in LocalStorage "stats".
 */
public class CallPeer {

    /**
     * Receives what the peer produces: each local SDP once it is set, each local candidate as it
     * is gathered, ICE connection changes keyed by the call's callId, and the remote stream.
     */
    public interface CallPeerListener {

        enum ConnectionState { CONNECTED, DISCONNECTED }

        void onSessionDescription(CallSessionDescription sdp);

        void onIceCandidate(IceCandidate candidate);

        void onConnectionState(String connectionId, ConnectionState connectionState);

        void onAddStream(MediaStream stream);
    }

    /** How often the statistics of a connected call are sampled, in ms. */
    public static long statsInterval = 1000;

    /**
     * Static, so every CallPeer in the process serializes its read-modify-write of the one "stats"
     * entry; a per-instance lock would let two calls overwrite each other's samples.
     */
    private static final Object STATS_LOCK = new Object();

    /** True once the peer connection has been restarted; a 200 then finds the media already up. */
    public boolean restarted;

    private final MilatroCall call;
    private final CallPeerListener listener;
    private final PeerConnection connection;
    private final AudioTrack audioTrack = new AudioTrack("audio0");
    /**
     * Remote candidates that arrived before the remote SDP was set, in arrival order; setRemote's
     * onSetSuccess drains them.
     */
    private final List<JSONObject> pendingCandidates = new ArrayList<>();
    /**
     * True once our own offer or answer is set locally; an incoming answer is applied only after
     * this.
     */
    private boolean localSet;
    private boolean remoteSet;
    /**
     * Holds at most one deferred remote answer; a second one that arrives before the local SDP is
     * set replaces the first.
     */
    private SessionDescription pendingRemote;
    /**
     * True from ICE CONNECTED until close(); close() takes a last sample only while it holds.
     */
    private boolean connected;
    /**
     * Created on the first CONNECTED only; a later CONNECTED reuses it rather than starting a
     * second timer.
     */
    private Timer statsTimer;

    /**
     * Converts the app's ICE server entries one to one into WebRTC's and creates the connection
     * with an observer that forwards candidates, ICE state and streams.
     */
    public CallPeer(MilatroCall call, LinkedList<IceServer> iceServers, CallPeerListener listener) {
        this.call = call;
        this.listener = listener;
        List<PeerConnection.IceServer> servers = new ArrayList<>();
        for (IceServer server : iceServers) {
            servers.add(new PeerConnection.IceServer(server.urls, server.username, server.credential));
        }
        connection = new PeerConnection(servers, new PeerConnection.Observer() {
            @Override
            public void onIceCandidate(org.webrtc.IceCandidate candidate) {
                // Copies the mid, line index and SDP string into the app's candidate type for the
                // listener to send.
                CallPeer.this.listener.onIceCandidate(new IceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp));
            }

            @Override
            public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
                // Only CONNECTED starts statistics; DISCONNECTED and FAILED both report
                // DISCONNECTED, and any other state reports nothing.
                if (state == PeerConnection.IceConnectionState.CONNECTED) {
                    onConnected();
                } else if (state == PeerConnection.IceConnectionState.DISCONNECTED
                        || state == PeerConnection.IceConnectionState.FAILED) {
                    CallPeer.this.listener.onConnectionState(CallPeer.this.call.callId, CallPeerListener.ConnectionState.DISCONNECTED);
                }
            }

            @Override
            public void onAddStream(MediaStream stream) {
                CallPeer.this.listener.onAddStream(stream);
            }
        });
        // Added in the constructor, before any createOffer or createAnswer, so the audio is part
        // of every SDP this peer negotiates.
        connection.addTrack(audioTrack);
    }

    /** Starts the peer; the caller (offer true) makes the offer, the callee waits for one. */
    public void start(boolean offer) {
        // Both flags are set for either role; only the caller also marks offerPending before
        // creating the offer.
        call.connectionReady = true;
        call.candidatesReady = true;
        if (offer) {
            call.offerPending = true;
            MediaConstraints constraints = new MediaConstraints();
            constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
            // Audio is always requested; video only when the call is a video call.
            constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", String.valueOf(call.isVideoCall())));
            connection.createOffer(new Observer(), constraints);
        }
    }

    /** Applies the other side's SDP {type, sdp}; an offer is answered. */
    public void handleSdp(MilatroCall call, JSONObject sdpJson) {
        // A missing type is read as an answer, and a missing sdp becomes an empty string through
        // optString.
        SessionDescription sdp = new SessionDescription(
                SessionDescription.Type.fromCanonicalForm(sdpJson.optString("type", "answer")), sdpJson.optString("sdp"));
        // An offer from the other side is answered here; candidates are kept until the SDP is set.
        if (sdp.type == SessionDescription.Type.OFFER) {
            call.offerPending = true;
        }
        call.answerPending = true;
        // An offer is applied at once because this side answers it; an answer or pranswer needs
        // our own offer set first, and Observer's onSetSuccess picks it up from pendingRemote.
        synchronized (this) {
            // An answer that comes before our own offer is set waits for it.
            if (sdp.type != SessionDescription.Type.OFFER && !localSet) {
                pendingRemote = sdp;
                return;
            }
        }
        setRemote(sdp);
    }

    /** Applies an SDP that was kept until the call was answered. */
    public void setRemoteSdp(MilatroCall call, JSONObject sdpJson) {
        // Takes the same path as handleSdp, so the same offer and deferral rules apply.
        handleSdp(call, sdpJson);
    }

    /** Applies the other side's candidate {sdpMid, sdpMLineIndex, candidate}, once its SDP is set. */
    public void handleCandidate(JSONObject candidateJson) {
        synchronized (this) {
            // The check and the enqueue share the lock with setRemote's drain, so a candidate is
            // either queued before the drain copies the list or sees remoteSet true and goes
            // straight in.
            if (!remoteSet) {
                pendingCandidates.add(candidateJson);
                return;
            }
        }
        // A missing sdpMLineIndex is read as 0 by optInt.
        connection.addIceCandidate(new org.webrtc.IceCandidate(candidateJson.optString("sdpMid"),
                candidateJson.optInt("sdpMLineIndex"), candidateJson.optString("candidate")));
    }

    /** Applies a candidate that was kept until the call was answered. */
    public void addIceCandidate(JSONObject candidateJson) {
        handleCandidate(candidateJson);
    }

    /** Resets whether the local and the remote SDP are set, before a new negotiation. */
    public synchronized void setState(boolean localSet, boolean remoteSet) {
        this.localSet = localSet;
        this.remoteSet = remoteSet;
    }

    public void setMute(boolean mute) {
        // Only toggles the track's enabled flag; the track stays on the connection.
        audioTrack.setEnabled(!mute);
    }

    /** Closes the peer connection; with saveStats, a last statistics sample is kept first. */
    public void close(boolean saveStats) {
        // The timer is cancelled and connected cleared under the same lock onConnected uses to set
        // them.
        synchronized (this) {
            if (statsTimer != null) {
                statsTimer.cancel();
            }
            if (saveStats && connected) {
                // Only a call whose media connected has a sample taken here; one that never
                // connected saves nothing.
                sampleStats();
            }
            connected = false;
        }
        connection.close();
    }

    /**
     * On success marks remoteSet, replays the queued candidates and, for an offer, creates the
     * answer. Failures are ignored, so remoteSet stays false and later candidates keep queueing.
     */
    private void setRemote(SessionDescription sdp) {
        connection.setRemoteDescription(new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription description) {
            }

            @Override
            public void onSetSuccess() {
                List<JSONObject> candidates;
                synchronized (CallPeer.this) {
                    remoteSet = true;
                    // Copied and cleared under the lock, then replayed outside it; handleCandidate
                    // takes the lock itself, now sees remoteSet true and adds each one directly.
                    candidates = new ArrayList<>(pendingCandidates);
                    pendingCandidates.clear();
                }
                for (JSONObject candidate : candidates) {
                    handleCandidate(candidate);
                }
                if (sdp.type == SessionDescription.Type.OFFER) {
                    // The answer goes through Observer, which sets it locally before handing it to
                    // the listener.
                    connection.createAnswer(new Observer(), new MediaConstraints());
                }
            }

            @Override
            public void onCreateFailure(String error) {
            }

            @Override
            public void onSetFailure(String error) {
            }
        }, sdp);
    }

    /**
     * Marks the media connected, starts the stats timer once, and reports CONNECTED after leaving
     * the lock.
     */
    private void onConnected() {
        synchronized (this) {
            connected = true;
            if (statsTimer == null) {
                // A daemon timer, so it never keeps the process from exiting, named after the
                // call.
                statsTimer = new Timer("call-stats-" + call.callId, true);
                statsTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // A call left behind by a closed client stops sampling.
                        if (call.ended || !call.client.isConnected()) {
                            // This ends only this task; the Timer itself is cancelled in close().
                            cancel();
                        } else {
                            sampleStats();
                        }
                    }
                }, statsInterval, statsInterval);
            }
        }
        listener.onConnectionState(call.callId, CallPeerListener.ConnectionState.CONNECTED);
    }

    /** Adds one sample {"epochMillis": {statsId: {type, ...members}}} to the call's list in "stats". */
    private void sampleStats() {
        // Each stats object becomes a JSON object with its type plus every member, stored under
        // its id; the sample is keyed by the report time in milliseconds, e.g. 1,500,000 µs gives
        // "1500".
        connection.getStats(report -> {
            try {
                JSONObject values = new JSONObject();
                for (RTCStats stats : report.getStatsMap().values()) {
                    JSONObject json = new JSONObject().put("type", stats.getType());
                    for (Map.Entry<String, Object> member : stats.getMembers().entrySet()) {
                        json.put(member.getKey(), member.getValue());
                    }
                    values.put(stats.getId(), json);
                }
                store(new JSONObject().put(String.valueOf(report.getTimestampUs() / 1000), values));
            } catch (JSONException e) {
                // A JSON error drops this one sample; later samples still run.
                e.printStackTrace();
            }
        });
    }

    /**
     * Reads the whole "stats" array, finds the entry for this callId, appends the sample and
     * writes the whole array back. Its shape is [{callId: [sample, ...]}, ...]; e.g. the first
     * sample of call "a" on an empty store gives [{"a":[sample]}].
     */
    private void store(JSONObject sample) throws JSONException {
        synchronized (STATS_LOCK) {
            LocalStorage storage = LocalStorage.getInstance(call.client.context);
            String saved = storage.get("stats");
            // A missing or empty entry starts a new array; a stored value that is not a JSON array
            // throws JSONException to the caller.
            JSONArray all = saved != null && saved.length() > 0 ? new JSONArray(saved) : new JSONArray();
            JSONArray samples = null;
            for (int i = 0; i < all.length(); i++) {
                // The first object holding this callId is used.
                samples = all.getJSONObject(i).optJSONArray(call.callId);
                if (samples != null) {
                    break;
                }
            }
            if (samples == null) {
                samples = new JSONArray();
                // The new array is put into all before samples.put(sample), and the sample still
                // ends up in the written JSON because the object holds that same array instance.
                all.put(new JSONObject().put(call.callId, samples));
            }
            samples.put(sample);
            // The whole entry is rewritten each time, so it grows with every sample of every call.
            storage.put("stats", all.toString());
        }
    }

    /** Sets each local SDP it creates and hands it to the listener once set. */
    private class Observer implements SdpObserver {
        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            // The created offer or answer is set locally first; only once that succeeds is it
            // sent, so the other side never gets an SDP this side failed to apply.
            connection.setLocalDescription(new SdpObserver() {
                @Override
                public void onCreateSuccess(SessionDescription description) {
                }

                @Override
                public void onSetSuccess() {
                    SessionDescription remote;
                    synchronized (CallPeer.this) {
                        // localSet and the deferred answer change together under the lock, so an
                        // answer arriving meanwhile in handleSdp is either deferred and picked up
                        // here or sees localSet true and is applied directly.
                        localSet = true;
                        remote = pendingRemote;
                        pendingRemote = null;
                    }
                    listener.onSessionDescription(new CallSessionDescription(
                            CallSessionDescription.SdpType.valueOf(sdp.type.name()), sdp.description));
                    if (remote != null) {
                        // A remote answer that waited for our offer is applied only after our own
                        // SDP has been handed to the listener.
                        setRemote(remote);
                    }
                }

                @Override
                public void onCreateFailure(String error) {
                }

                @Override
                public void onSetFailure(String error) {
                }
            }, sdp);
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
        }

        @Override
        public void onSetFailure(String error) {
        }
    }
}
