/*
 * Handles an incoming ICE candidate packet on the client's executor rather than the caller's
 * thread. The packet is parsed, the room is looked up by roomId and the local track by
 * localTrackId, and the track receives a candidate built from the JSON carried in the packet.
 * Candidates whose room or track cannot be found are dropped without error.
 */
package app.response;

import com.milatro.MilatroClient;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import protocol.Packet;

import org.json.JSONException;
import org.json.JSONObject;

import app.webrtc.IceCandidate;

public class IceCandidateProcessor extends EventHandler {
    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        // Queuing the work lets handle() return at once, so the decode loop that called dispatch
        // is not held up.
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                packet.parse();
                try {
                    final String localTrackId = packet.data != null ? packet.data.getString("localTrackId") : null;
                    String data = packet.data != null ? packet.data.getString("data") : null;

                    // The candidate arrives as a JSON string inside the packet data, so it is
                    // parsed a second time.
                    JSONObject candidateJson = new JSONObject(data);
                    String roomId = packet.data != null ? packet.data.getString("roomId") : null;
                    MilatroRoom room = client.rooms.get(roomId);
                    // Candidates for a room the client does not hold are ignored.
                    if (room == null) {
                        return;
                    }
                    MilatroVideoTrack track = room.tracks.get(localTrackId);
                    // So are those for a track the room does not hold (any more).
                    if (track == null) {
                        return;
                    }
                    // A missing key in packet.data or in the candidate throws JSONException, which
                    // is logged, and the candidate is dropped.
                    track.addIceCandidate(new IceCandidate(candidateJson.getString("sdpMid"),
                                    candidateJson.getInt("sdpMLineIndex"),
                                    candidateJson.getString("candidate")));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
