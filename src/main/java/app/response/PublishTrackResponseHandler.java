/*
 * Completes a publish-track request on client.executor. When r is 0, it takes the
 * MilatroVideoTrack queued under requestId in client.pendingPublishTracks, sets its serverTrackId,
 * roomId, serverPcId and the local user id, publishes it, and then tells the StatusListener. Any
 * other r only reports a MilatroError.
 */
package app.response;

import core.CallbackRegistry;
import protocol.Packet;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.video.MilatroVideoTrack;

import org.json.JSONException;

public class PublishTrackResponseHandler extends EventHandler {
    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                packet.parse();
                try {
                    int status = packet.data != null ? packet.data.getInt("r") : -1;
                    int requestId = packet.data != null ? packet.data.getInt("requestId") : -1;
                    StatusListener statusListener = CallbackRegistry.statusListeners.get(requestId);
                    if (status == 0) {
                        MilatroVideoTrack videoTrack = client.pendingPublishTracks.get(requestId);
                        // The pending entry is removed before the three ids are read, so if any
                        // getString throws, the track is already gone from the map and neither
                        // publish nor the listener runs.
                        client.pendingPublishTracks.remove(requestId);
                        String serverTrackId = packet.data != null ? packet.data.getString("serverTrackId") : null;
                        String roomId = packet.data != null ? packet.data.getString("roomId") : null;
                        String serverPcId = packet.data != null ? packet.data.getString("serverPcId") : null;
                        if (videoTrack != null) {
                            videoTrack.userPublish = client.getUserId();
                            videoTrack.roomId = roomId;
                            videoTrack.id = serverTrackId;
                            videoTrack.serverPcId = serverPcId;
                            // publish runs before onSuccess, so the listener is told of success
                            // only after the track has its server ids and has been published; if
                            // no track was pending, onSuccess is still called.
                            videoTrack.publish(client.context);
                        }
                        if (statusListener != null) {
                            statusListener.onSuccess();
                        }
                    } else {
                        if (statusListener != null) {
                            // The server's message is used when present, otherwise a fixed text.
                            String message = packet.data != null ? packet.data.optString("message", "Failed to publish the video track") : "Failed to publish the video track";
                            MilatroError error = new MilatroError(status, message);
                            statusListener.onError(error);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
