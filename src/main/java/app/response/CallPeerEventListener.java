/*
 * Relays a call peer's callbacks to the signaling server and to the call's listener. Session
 * descriptions and ICE candidates go out as CALL_SDP_CANDIDATE packets. Each packet carries the
 * callId and a new requestId, and is sent over the task's client connection. Connection-state
 * changes and added remote streams update the shared MilatroCall and then notify its listener, if
 * one is set.
 */
package app.response;

import com.milatro.call.CallPeer.CallPeerListener;
import com.milatro.call.CallPeer.CallPeerListener.ConnectionState;
import com.milatro.call.CallSessionDescription;
import com.milatro.call.CallSessionDescription.SdpType;
import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall.MediaState;

import protocol.Packet;
import protocol.PacketType;
import core.CallbackRegistry;
import app.webrtc.IceCandidate;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaStream;

public class CallPeerEventListener implements CallPeerListener {

   public final String callId;
   public final MilatroCall call;
   public final CallStartTask task;

   public CallPeerEventListener(CallStartTask task, String callId, MilatroCall call) {
      this.task = task;
      this.callId = callId;
      this.call = call;
   }

   @Override
   public void onSessionDescription(CallSessionDescription sdp) {
      try {
         JSONObject json = new JSONObject();
         json.put("sdp", sdp.sdp);
         // An SDP type other than these three leaves the "type" key out of the JSON, and the
         // packet is still sent.
         if (sdp.type == SdpType.OFFER) {
            json.put("type", "offer");
         } else if (sdp.type == SdpType.ANSWER) {
            json.put("type", "answer");
         } else if (sdp.type == SdpType.PRANSWER) {
            json.put("type", "pranswer");
         }

         Packet packet = new Packet(PacketType.CALL_SDP_CANDIDATE);
         packet.put("callId", this.callId);
         packet.put("data", json);
         // The request counter is shared across senders, so it is incremented under the registry
         // lock to give each concurrent packet a distinct id.
         synchronized(CallbackRegistry.lock) {
            packet.put("requestId", ++CallbackRegistry.requestCounter);
         }

         // The "type" field tells the receiver whether "data" holds an SDP or a candidate, since
         // both use the same packet type.
         packet.put("type", "sdp");
         this.task.client.connection.send(packet);
      } catch (JSONException e) {
         // On a JSON failure the stack trace is printed and nothing is sent for this SDP.
         e.printStackTrace();
      }

   }

   @Override
   public void onIceCandidate(IceCandidate candidate) {
      try {
         JSONObject json = new JSONObject();
         json.put("sdpMid", candidate.sdpMid);
         json.put("sdpMLineIndex", candidate.sdpMLineIndex);
         json.put("candidate", candidate.candidate);
         Packet packet = new Packet(PacketType.CALL_SDP_CANDIDATE);
         packet.put("callId", this.callId);
         // Same shared-counter rule as for SDP packets: each candidate gets its own requestId.
         synchronized(CallbackRegistry.lock) {
            packet.put("requestId", ++CallbackRegistry.requestCounter);
         }

         packet.put("type", "candidate");
         packet.put("data", json);
         this.task.client.connection.send(packet);
      } catch (JSONException e) {
         e.printStackTrace();
      }

   }

   @Override
   public void onConnectionState(String connectionId, ConnectionState connectionState) {
      if (connectionState == ConnectionState.CONNECTED) {
         // The signaling code is set to 1000 only when the call status is 200; any other status
         // keeps its current code, but the listener is still told the media is connected.
         if (this.call.getCallStatus() == 200) {
            this.call.signalingCode = 1000;
         }

         MilatroCall.MilatroCallListener listener = this.call.listener;
         if (listener != null) {
            listener.onMediaStateChange(this.call, MediaState.CONNECTED);
         }
      }

      // States other than CONNECTED and DISCONNECTED produce no listener call.
      if (connectionState == ConnectionState.DISCONNECTED) {
         MilatroCall.MilatroCallListener listener = this.call.listener;
         if (listener != null) {
            listener.onMediaStateChange(this.call, MediaState.DISCONNECTED);
         }
      }

   }

   @Override
   public void onAddStream(MediaStream stream) {
      // The stream is stored on the call before the listener runs, so onRemoteStream can read it
      // from the call.
      this.call.remoteStream = stream;
      MilatroCall.MilatroCallListener listener = this.call.listener;
      if (listener != null) {
         listener.onRemoteStream(this.call);
      }

      // Pushes the call's current mute flag to the peer, so a stream added after muting follows
      // that setting.
      this.call.peer.setMute(this.call.isMute());
   }
}
