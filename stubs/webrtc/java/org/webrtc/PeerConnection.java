// Stand-in for org.webrtc.PeerConnection (WebRTC runs in no package here). No media flows: it writes SDP
// text whose m-lines and "a=group:BUNDLE" line name audio and/or video, gathers one loopback host
// candidate per m-line once the local description is set, reports the remote stream when a remote
// description is set, goes CHECKING then CONNECTED once both descriptions and a remote candidate are
// there, and gives stats counted from the time it connected. Callbacks come on one shared signaling
// thread, as in WebRTC.
package org.webrtc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class PeerConnection {

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.urls = Arrays.asList(uri);
            this.username = username;
            this.password = password;
        }
    }

    public interface Observer {
        void onIceCandidate(IceCandidate candidate);

        void onIceConnectionChange(IceConnectionState newState);

        void onAddStream(MediaStream stream);
    }

    private static final ExecutorService SIGNALING = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "webrtc-signaling");
        thread.setDaemon(true);
        return thread;
    });
    private static final AtomicInteger PORTS = new AtomicInteger(50000);

    public final List<IceServer> iceServers;
    private final Observer observer;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private String remoteMedia;
    private boolean remoteCandidate;
    private volatile IceConnectionState state = IceConnectionState.NEW;
    private long connectedAt;
    private final List<AudioTrack> tracks = new ArrayList<>();

    /**
     * Public constructor here, while in WebRTC a PeerConnection comes from PeerConnectionFactory;
     * the ICE servers given are kept but never used to gather candidates.
     */
    public PeerConnection(List<IceServer> iceServers, Observer observer) {
        this.iceServers = iceServers;
        this.observer = observer;
    }

    /** A local track to send; its stats show it sending silence (audioLevel 0) while disabled. */
    public void addTrack(AudioTrack track) {
        // Takes no stream ids and returns nothing, unlike WebRTC's addTrack, which returns an
        // RtpSender.
        tracks.add(track);
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        List<String> mids = new ArrayList<>();
        if (constraints == null || constraints.has("OfferToReceiveAudio")) {
            mids.add("audio");
        }
        if (constraints != null && constraints.has("OfferToReceiveVideo")) {
            mids.add("video");
        }
        SessionDescription offer = new SessionDescription(SessionDescription.Type.OFFER, sdp(mids, "actpass"));
        SIGNALING.execute(() -> sdpObserver.onCreateSuccess(offer));
    }

    /** The answer names the m-lines of the remote offer. */
    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        SessionDescription remote = remoteDescription;
        SIGNALING.execute(() -> {
            if (remote == null || remote.type != SessionDescription.Type.OFFER) {
                sdpObserver.onCreateFailure("No remote offer");
            } else {
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER,
                        sdp(mids(remote.description), "active")));
            }
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        SIGNALING.execute(() -> {
            if (state == IceConnectionState.CLOSED) {
                fail(sdpObserver, "closed");
                return;
            }
            boolean first = localDescription == null;
            localDescription = sdp;
            if (sdpObserver != null) {
                sdpObserver.onSetSuccess();
            }
            if (first) {
                List<String> mids = mids(sdp.description);
                int port = PORTS.getAndIncrement();
                for (int i = 0; i < mids.size(); i++) {
                    observer.onIceCandidate(new IceCandidate(mids.get(i), i,
                            "candidate:1 1 udp 2122260223 127.0.0.1 " + port + " typ host"));
                }
            }
            connectIfReady();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        SIGNALING.execute(() -> {
            // Only checks that the SDP starts with v=0, where WebRTC parses the whole description.
            if (state == IceConnectionState.CLOSED || sdp.description == null
                    || !sdp.description.startsWith("v=0")) {
                fail(sdpObserver, "Failed to set remote " + sdp.type.canonicalForm() + " sdp");
                return;
            }
            remoteDescription = sdp;
            if (sdpObserver != null) {
                sdpObserver.onSetSuccess();
            }
            String media = mids(sdp.description).toString();
            if (!media.equals(remoteMedia)) {
                remoteMedia = media;
                observer.onAddStream(new MediaStream("remote-" + System.identityHashCode(this),
                        media.contains("audio"), media.contains("video")));
            }
            connectIfReady();
        });
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        if (state == IceConnectionState.CLOSED || candidate == null || candidate.sdp == null) {
            return false;
        }
        SIGNALING.execute(() -> {
            // Any candidate with a non-null sdp counts, and its text is never parsed, unlike
            // WebRTC.
            remoteCandidate = true;
            connectIfReady();
        });
        return true;
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public IceConnectionState iceConnectionState() {
        return state;
    }

    /**
     * Stats since the connection came up: per m-line inbound-rtp and outbound-rtp, a media-source per
     * local track, and one candidate-pair.
     */
    public void getStats(RTCStatsCollectorCallback callback) {
        SIGNALING.execute(() -> {
            long now = System.currentTimeMillis() * 1000;
            Map<String, RTCStats> stats = new LinkedHashMap<>();
            // Counts are made up from the time connected. After 1000 ms, audio shows 8000 bytes
            // and 50 packets each way, and video shows 100000 bytes. WebRTC measures real traffic.
            long ms = connectedAt == 0 ? 0 : (now / 1000 - connectedAt);
            if (remoteDescription != null) {
                for (String mid : mids(remoteDescription.description)) {
                    int rate = mid.equals("video") ? 100 : 8;
                    Map<String, Object> in = new LinkedHashMap<>();
                    in.put("kind", mid);
                    in.put("bytesReceived", ms * rate);
                    in.put("packetsReceived", ms / 20);
                    in.put("packetsLost", 0);
                    in.put("jitter", 0.002);
                    stats.put("IT-" + mid, new RTCStats(now, "inbound-rtp", "IT-" + mid, in));
                    Map<String, Object> out = new LinkedHashMap<>();
                    out.put("kind", mid);
                    out.put("bytesSent", ms * rate);
                    out.put("packetsSent", ms / 20);
                    stats.put("OT-" + mid, new RTCStats(now, "outbound-rtp", "OT-" + mid, out));
                }
            }
            for (AudioTrack track : tracks) {
                Map<String, Object> source = new LinkedHashMap<>();
                source.put("kind", "audio");
                source.put("trackIdentifier", track.id());
                source.put("audioLevel", track.enabled() ? 0.5 : 0.0);
                stats.put("SA-" + track.id(), new RTCStats(now, "media-source", "SA-" + track.id(), source));
            }
            Map<String, Object> pair = new LinkedHashMap<>();
            pair.put("state", connectedAt == 0 ? "waiting" : "succeeded");
            pair.put("currentRoundTripTime", 0.001);
            stats.put("CP-1", new RTCStats(now, "candidate-pair", "CP-1", pair));
            callback.onStatsDelivered(new RTCStatsReport(now, stats));
        });
    }

    public void close() {
        SIGNALING.execute(() -> state = IceConnectionState.CLOSED);
    }

    private void connectIfReady() {
        // Goes to CHECKING and then CONNECTED at once, with no connectivity checks, so FAILED and
        // DISCONNECTED never occur here.
        if (state == IceConnectionState.NEW && localDescription != null && remoteDescription != null
                && remoteCandidate) {
            state = IceConnectionState.CHECKING;
            observer.onIceConnectionChange(state);
            state = IceConnectionState.CONNECTED;
            connectedAt = System.currentTimeMillis();
            observer.onIceConnectionChange(state);
        }
    }

    private static void fail(SdpObserver sdpObserver, String error) {
        if (sdpObserver != null) {
            sdpObserver.onSetFailure(error);
        }
    }

    /** The mids the SDP's BUNDLE line names (or its m-lines if it has none). */
    static List<String> mids(String sdp) {
        List<String> mids = new ArrayList<>();
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("a=group:BUNDLE ")) {
                return new ArrayList<>(Arrays.asList(line.substring(15).trim().split(" ")));
            }
            if (line.startsWith("m=")) {
                mids.add(line.substring(2, line.indexOf(' ')));
            }
        }
        return mids;
    }

    private static String sdp(List<String> mids, String setup) {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- ").append(System.nanoTime())
                .append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE ")
                .append(String.join(" ", mids)).append("\r\n");
        for (String mid : mids) {
            boolean video = mid.equals("video");
            sdp.append("m=").append(mid).append(video ? " 9 UDP/TLS/RTP/SAVPF 96\r\n" : " 9 UDP/TLS/RTP/SAVPF 111\r\n")
                    .append("c=IN IP4 0.0.0.0\r\na=mid:").append(mid).append("\r\na=setup:").append(setup)
                    .append("\r\na=sendrecv\r\n")
                    .append(video ? "a=rtpmap:96 VP8/90000\r\n" : "a=rtpmap:111 opus/48000/2\r\n");
        }
        return sdp.toString();
    }
}
