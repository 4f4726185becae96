/*
 * Handles a server notice that a video track was added to a room. The work runs on the client's
 * executor: the packet is parsed and the room is found by roomId. If the room has no local track
 * with the same serverId, a MilatroVideoTrack is built from the "track" JSON. The track is stored
 * in the room's map and in its publisher's participant map, and the room listener is notified. A
 * missing "track" object or required field stops the handling, with a printed stack trace.
 */
package app.response;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.video.RemoteParticipant;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import protocol.Packet;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoTrackAddedHandler extends EventHandler {
   @Override
   public void handle(MilatroClient client, Packet packet) {
      // The packet is parsed and handled on the executor, not on the thread that delivered it.
      client.executor.execute(new Runnable() {
         @Override
         public void run() {
            packet.parse();

            try {
               String roomId = packet.data != null ? packet.data.optString("roomId") : "";
               JSONObject track = null;
               try {
                  track = packet.data.getJSONObject("track");
               } catch (JSONException e) {
                  e.printStackTrace();
                  // Without the "track" object no track can be built, so the handler stops here.
                  return;
               }
               // getString throws if "serverId" is absent; the outer catch then ends the handling
               // with no map changed.
               String serverId = track.getString("serverId");
               MilatroRoom room = client.rooms.get(roomId);
               if (room != null) {
                  // The room is read again by the same key. The participant lookup and the
                  // listener use this second reference, while the new track is stored in the first
                  // one's map.
                  MilatroRoom latestRoom = client.rooms.get(roomId);
                  if (latestRoom != null) {
                     boolean isTrackAdded = false;
                     ArrayList<MilatroVideoTrack> tracks = (ArrayList<MilatroVideoTrack>) room.getTracks();
                     MilatroVideoTrack videoTrack;
                     if (tracks.size() > 0) {
                        for(int i = 0; i < tracks.size(); ++i) {
                           videoTrack = tracks.get(i);
                           // Only a local track with the matching id counts as already added. A
                           // remote track with the same id is rebuilt, and its map entry is
                           // replaced.
                           if (videoTrack.getId() != null && videoTrack.getId().equals(serverId) && videoTrack.isLocal()) {
                              isTrackAdded = true;
                              break;
                           }
                        }
                     }

                     // Tracks published by this client are already known locally
                     if (!isTrackAdded) {
                        videoTrack = new MilatroVideoTrack();
                        videoTrack.client = client;
                        videoTrack.id = serverId;
                        // audio, video, screen and userPublish are required and throw if absent;
                        // isPlayer is optional and defaults to false.
                        videoTrack.audio = track.getBoolean("audio");
                        videoTrack.video = track.getBoolean("video");
                        videoTrack.screen = track.getBoolean("screen");
                        videoTrack.player = track.optBoolean("isPlayer", false);
                        videoTrack.userPublish = track.getString("userPublish");
                        videoTrack.roomId = roomId;
                        if (videoTrack.player) {
                           videoTrack.trackType = MilatroVideoTrack.TrackType.PLAYER;
                        }

                        // Checked after the player flag, so when both apply the track ends up as
                        // SCREEN.
                        if (videoTrack.isScreenCapture()) {
                           videoTrack.trackType = MilatroVideoTrack.TrackType.SCREEN;
                        }

                        room.tracks.put(serverId, videoTrack);

                        // If no participant matches the track's user id, the track is kept only in
                        // the room's map.
                        RemoteParticipant participant = latestRoom.getParticipant(videoTrack.getUserId());
                        if (participant != null) {
                           participant.tracks.put(videoTrack.getId(), videoTrack);
                        }

                        // The listener runs after both maps are updated, so it sees the new track
                        // already registered.
                        MilatroRoomListener listener = latestRoom.listener;
                        if (listener != null) {
                           listener.onVideoTrackAdded(latestRoom, videoTrack);
                        }

                     }
                  }
               }
            } catch (JSONException e) {
               e.printStackTrace();
            }

         }
      });
   }
}
