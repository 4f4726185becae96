/*
 * Applies a server's SDP answer to the peer connection of a video track this client published.
 * handle queues a task on client.executor, and the task parses the packet and reads roomId and
 * localTrackId. It then builds an ANSWER SessionDescription from the "sdp" field of the nested
 * "data" object and passes it to setRemoteDescription together with a TrackSdpObserver.
 */
package app.response;

import com.milatro.MilatroClient;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SessionDescription;

import media.TrackSdpObserver;
import protocol.Packet;

public class AnswerSdpHandler extends EventHandler {

    public AnswerSdpHandler() {
    }

    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        // The packet is parsed and applied on client.executor, so handle returns before the answer
        // reaches the peer connection.
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                packet.parse();
                try {
                    String localTrackId = packet.data != null ? packet.data.getString("localTrackId") : null;
                    String roomId = packet.data != null ? packet.data.getString("roomId") : null;
                    String serverPeerConnectionId = packet.data != null ? packet.data.getString("serverPeerConnectionId") : null;
                    Object answerObject = null;
                    try {
                        // A missing "data" key is logged and ends the task here, so no remote
                        // description is set.
                        answerObject = packet.data.get("data");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }
                    JSONObject jsonAnswer = (JSONObject) answerObject;
                    String type = jsonAnswer.getString("type");
                    String sdp = jsonAnswer.getString("sdp");
                    // Only the sdp text is taken from the answer object, and the description type
                    // is always ANSWER.
                    SessionDescription answer = new SessionDescription(SessionDescription.Type.ANSWER, sdp);
                    MilatroRoom room = client.rooms.get(roomId);
                    if (room != null) {
                        // The local track is looked up in room.tracks, which holds published
                        // tracks by local id. An unknown room or track drops the answer.
                        MilatroVideoTrack localTrack = room.tracks.get(localTrackId);
                        if (localTrack != null) {
                            // Each answer gets a fresh TrackSdpObserver for the
                            // setRemoteDescription call on localTrack.peerConnection.
                            TrackSdpObserver observer = new TrackSdpObserver(localTrack, false);
                            localTrack.peerConnection.setRemoteDescription(observer, answer);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
