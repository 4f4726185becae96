// Server stand-in: a working replacement of the chat and call server, for tests and the example.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import protocol.PacketType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Part of the server stand-in (a working replacement of the chat and call server for tests and the
 * example): voice calls. It invites every connected device of the called user, relays call states,
 * SDPs, candidates, call info and the end between the two sides, tells the callee's other devices what
 * one of them did, and answers DTMF and hold. A call to a phone number (digits, optionally with a
 * leading +) reaches a stand-in phone that rings and answers the caller's offer. A transfer ends the
 * transferring user's leg and invites the target from the other party; the stand-in phone then offers
 * the target its media.
 */
public class CallService {

    /** The deviceId the stand-in phone signs its packets with. */
    public static final String PHONE_DEVICE = "phone";

    /** One call between a caller's device and a user (any of their devices) or a phone. */
    static class Call {
        String callId;
        Session caller;
        String callee;
        boolean external;
        /** Callee devices that rang or answered; the caller's SDPs go to them. */
        final Set<Session> reached = new LinkedHashSet<>();
        /** The caller's SDPs and candidates, kept for callee devices that ring later. */
        final List<JSONObject> fromCaller = new ArrayList<>();
        Session answeredBy;
        Phone phone;
    }

    private final StubServer server;
    private final Map<String, Call> calls = new HashMap<>();

    private CallService(StubServer server) {
        this.server = server;
    }

    public static void install(StubServer server) {
        CallService service = new CallService(server);
        server.services.put("calls", service);
        server.handle(PacketType.CALL_START, service::start);
        server.handle(PacketType.CALL_STATE, service::state);
        server.handle(PacketType.CALL_SDP_CANDIDATE, service::sdpCandidate);
        server.handle(PacketType.CALL_STOP, service::stop);
        server.handle(PacketType.CALL_INFO, service::info);
        server.handle(PacketType.CALL_DTMF, (from, data) -> simple(from, data, PacketType.CALL_DTMF, service));
        server.handle(PacketType.HOLD, (from, data) -> simple(from, data, PacketType.HOLD, service));
        server.handle(PacketType.TRANSFER_CALL, service::transfer);
    }

    private boolean start(Session from, JSONObject data) throws JSONException {
        Call call = new Call();
        call.callId = "call-" + UUID.randomUUID();
        call.caller = from;
        call.callee = data.getString("toNumber");
        call.external = call.callee.matches("\\+?[0-9]+");
        calls.put(call.callId, call);
        from.reply(PacketType.CALL_START, data, 0, new JSONObject().put("callId", call.callId)
                .put("toType", call.external ? "external" : "internal").put("iceServers", iceServers())
                .put("peerToPeerCall", !call.external).put("customDataFromYourServer", ""));
        if (call.external) {
            call.phone = new Phone(call, from);
            toCaller(call, PacketType.CALL_STATE_FROM_SERVER, state(call, 180, PHONE_DEVICE));
        } else if (server.sessions(call.callee).isEmpty()) {
            // 480 Temporarily Unavailable: the caller hears ENDED.
            calls.remove(call.callId);
            toCaller(call, PacketType.CALL_STATE_FROM_SERVER, state(call, 480, ""));
        } else {
            invite(call, data.optString("fromNumber", from.userId), from.displayName, data.optBoolean("video"), from.deviceId);
        }
        return true;
    }

    /** CALL_START_FROM_SERVER to every device of the callee. */
    private void invite(Call call, String fromNumber, String fromAlias, boolean video, String deviceId) throws JSONException {
        server.sendTo(call.callee, PacketType.CALL_START_FROM_SERVER, new JSONObject().put("callId", call.callId)
                .put("fromNumber", fromNumber).put("toNumber", call.callee)
                .put("fromInternal", true).put("fromAlias", fromAlias).put("toAlias", call.callee)
                .put("customDataFromYourServer", "").put("peerToPeerCall", true).put("video", video)
                .put("deviceId", deviceId).put("iceServers", iceServers()));
    }

    private static JSONArray iceServers() throws JSONException {
        return new JSONArray().put(new JSONObject().put("urls", "stun:127.0.0.1:3478")
                .put("username", "stub").put("credential", "stub"));
    }

    /** A callee device rings (180/183), answers (200) or declines (486/603). */
    private boolean state(Session from, JSONObject data) throws JSONException {
        String callId = data.getString("callId");
        int code = data.getInt("code");
        Call call = calls.get(callId);
        JSONObject reply = new JSONObject().put("callId", callId);
        if (call == null || !from.userId.equals(call.callee)) {
            from.reply(PacketType.CALL_STATE, data, 1, reply);
            return true;
        }
        if (call.answeredBy != null && call.answeredBy != from) {
            from.reply(PacketType.CALL_STATE, data, 2, reply);
            return true;
        }
        from.reply(PacketType.CALL_STATE, data, 0, reply);
        if (call.reached.add(from)) {
            for (JSONObject packet : call.fromCaller) {
                from.send(PacketType.CALL_SDP_CANDIDATE_FROM_SERVER, packet);
            }
        }
        if (code == 200) {
            call.answeredBy = from;
            if (call.phone != null) {
                call.phone.offer(from);
            }
        } else if (code >= 400) {
            calls.remove(callId);
        }
        toCaller(call, PacketType.CALL_STATE_FROM_SERVER, state(call, code, from.deviceId));
        toOtherDevices(call, from, new JSONObject().put("type", "CALL_STATE")
                .put("data", new JSONObject().put("callId", callId).put("code", code)));
        return true;
    }

    private boolean sdpCandidate(Session from, JSONObject data) throws JSONException {
        String callId = data.getString("callId");
        Call call = calls.get(callId);
        from.reply(PacketType.CALL_SDP_CANDIDATE, data, call == null ? 1 : 0, new JSONObject().put("callId", callId));
        if (call == null) {
            return true;
        }
        JSONObject packet = new JSONObject().put("callId", callId).put("deviceId", from.deviceId)
                .put("type", data.getString("type")).put("data", data.get("data"));
        if (call.phone != null) {
            call.phone.receive(packet);
        } else if (from != call.caller) {
            toCaller(call, PacketType.CALL_SDP_CANDIDATE_FROM_SERVER, packet);
        } else if (call.answeredBy != null) {
            call.answeredBy.send(PacketType.CALL_SDP_CANDIDATE_FROM_SERVER, packet);
        } else {
            call.fromCaller.add(packet);
            for (Session device : call.reached) {
                device.send(PacketType.CALL_SDP_CANDIDATE_FROM_SERVER, packet);
            }
        }
        return true;
    }

    /** Ends a voice call for the other side; a callId that is no voice call is left to the next handler. */
    private boolean stop(Session from, JSONObject data) throws JSONException {
        String callId = data.optString("callId");
        Call call = calls.remove(callId);
        if (call == null) {
            return false;
        }
        from.reply(PacketType.CALL_STOP, data, 0, new JSONObject().put("callId", callId));
        JSONObject end = new JSONObject().put("callId", callId);
        if (from != call.caller) {
            toCaller(call, PacketType.CALL_STOP_FROM_SERVER, end);
            toOtherDevices(call, from, new JSONObject().put("type", "CALL_END").put("data", end));
        } else if (!call.external) {
            server.sendTo(call.callee, PacketType.CALL_STOP_FROM_SERVER, end);
        }
        if (call.phone != null) {
            call.phone.close();
        }
        return true;
    }

    private boolean info(Session from, JSONObject data) throws JSONException {
        String callId = data.getString("callId");
        Call call = calls.get(callId);
        if (call == null || !inCall(call, from)) {
            from.reply(PacketType.CALL_INFO, data, 1, null);
            return true;
        }
        from.reply(PacketType.CALL_INFO, data, 0, null);
        JSONObject packet = new JSONObject().put("callId", callId).put("info", data.getJSONObject("info"));
        if (from != call.caller) {
            toCaller(call, PacketType.CALL_INFO_FROM_SERVER, packet);
        } else if (call.answeredBy != null) {
            call.answeredBy.send(PacketType.CALL_INFO_FROM_SERVER, packet);
        } else if (!call.external) {
            server.sendTo(call.callee, PacketType.CALL_INFO_FROM_SERVER, packet);
        }
        return true;
    }

    /** DTMF and hold: r 0 for a party of the call, 1 (call not found) otherwise. */
    private static boolean simple(Session from, JSONObject data, PacketType type, CallService service) {
        Call call = service.calls.get(data.optString("callId"));
        from.reply(type, data, call != null && service.inCall(call, from) ? 0 : 1, null);
        return true;
    }

    /**
     * Transfer with CallTransferResponseHandler's codes: 1 call not found, 3 user not in call, 5 user id is null.
     * The transferring user's leg ends; the target's devices are invited, from the other party, to a
     * call whose media the stand-in phone offers once it is answered. The other party's call stays up.
     */
    private boolean transfer(Session from, JSONObject data) throws JSONException {
        Call call = calls.get(data.optString("callId"));
        int r = call == null ? 1 : !inCall(call, from) ? 3 : data.optString("to").isEmpty() ? 5 : 0;
        from.reply(PacketType.TRANSFER_CALL, data, r, null);
        if (r == 0) {
            from.send(PacketType.CALL_STOP_FROM_SERVER, new JSONObject().put("callId", call.callId));
            String other = from == call.caller ? call.callee : call.caller.userId;
            Call transferred = new Call();
            transferred.callId = "call-" + UUID.randomUUID();
            transferred.callee = data.getString("to");
            transferred.phone = new Phone(transferred, null);
            calls.put(transferred.callId, transferred);
            invite(transferred, other, other, false, PHONE_DEVICE);
        }
        return true;
    }

    private boolean inCall(Call call, Session session) {
        return session == call.caller || call.reached.contains(session);
    }

    private static JSONObject state(Call call, int code, String deviceId) throws JSONException {
        return new JSONObject().put("callId", call.callId).put("code", code).put("deviceId", deviceId);
    }

    /** A transferred call has no caller: the stand-in phone is its other side. */
    private static void toCaller(Call call, PacketType type, JSONObject data) {
        if (call.caller != null) {
            call.caller.send(type, data);
        }
    }

    /** MSG_FROM_OTHER_DEVICE to the callee's devices other than the one that acted. */
    private void toOtherDevices(Call call, Session actor, JSONObject message) {
        for (Session device : server.sessions(call.callee)) {
            if (device != actor) {
                device.send(PacketType.MSG_FROM_OTHER_DEVICE, message);
            }
        }
    }

    /**
     * The stand-in phone: it rang when called, and answers the caller's offer with SDP, a candidate and
     * 200; on a transferred call it offers its media to the target's device that answered.
     */
    static class Phone {
        private final Call call;
        /** The device it exchanges SDPs with. */
        private Session peer;
        private PeerConnection connection;

        Phone(Call call, Session peer) {
            this.call = call;
            this.peer = peer;
        }

        void offer(Session to) {
            peer = to;
            connection = open();
            connection.createOffer(sendOnSet(), null);
        }

        void receive(JSONObject packet) throws JSONException {
            JSONObject sdp = packet.get("data") instanceof JSONObject ? packet.getJSONObject("data")
                    : new JSONObject(packet.getString("data"));
            if (!packet.getString("type").equals("sdp")) {
                return;
            }
            if ("answer".equals(sdp.optString("type")) && connection != null) {
                connection.setRemoteDescription(new Sdp() {
                }, new SessionDescription(SessionDescription.Type.ANSWER, sdp.getString("sdp")));
            }
            if (!"offer".equals(sdp.optString("type")) || connection != null) {
                return;
            }
            connection = open();
            connection.setRemoteDescription(new Sdp() {
                @Override
                public void onSetSuccess() {
                    connection.createAnswer(sendOnSet(), new MediaConstraints());
                }
            }, new SessionDescription(SessionDescription.Type.OFFER, sdp.getString("sdp")));
        }

        private PeerConnection open() {
            return new PeerConnection(new ArrayList<>(), new PeerConnection.Observer() {
                @Override
                public void onIceCandidate(IceCandidate candidate) {
                    try {
                        send("candidate", new JSONObject().put("sdpMid", candidate.sdpMid)
                                .put("sdpMLineIndex", candidate.sdpMLineIndex).put("candidate", candidate.sdp));
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }

                @Override
                public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
                }

                @Override
                public void onAddStream(MediaStream stream) {
                }
            });
        }

        /** Sets the SDP it made as its local description, then sends it; an answer is followed by 200. */
        private SdpObserver sendOnSet() {
            return new Sdp() {
                @Override
                public void onCreateSuccess(SessionDescription local) {
                    connection.setLocalDescription(new Sdp() {
                        @Override
                        public void onSetSuccess() {
                            try {
                                send("sdp", new JSONObject().put("type", local.type.canonicalForm()).put("sdp", local.description));
                                if (local.type == SessionDescription.Type.ANSWER) {
                                    peer.send(PacketType.CALL_STATE_FROM_SERVER, state(call, 200, PHONE_DEVICE));
                                }
                            } catch (JSONException e) {
                                throw new IllegalStateException(e);
                            }
                        }
                    }, local);
                }
            };
        }

        void close() {
            if (connection != null) {
                connection.close();
            }
        }

        private void send(String type, JSONObject data) throws JSONException {
            peer.send(PacketType.CALL_SDP_CANDIDATE_FROM_SERVER, new JSONObject().put("callId", call.callId)
                    .put("deviceId", PHONE_DEVICE).put("type", type).put("data", data.toString()));
        }
    }

    /** An SdpObserver with empty callbacks (RoomService uses it too). */
    abstract static class Sdp implements SdpObserver {
        @Override
        public void onCreateSuccess(SessionDescription sdp) {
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
