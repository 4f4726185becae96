/*
 * On the client's executor, takes an SDP or ICE candidate sent for a call and finds the call by
 * callId. The payload is then either handed to call.peer or queued with client.addPendingSdp under
 * callId plus deviceId. Whether it applies now depends on the call's status and direction:
 * app-to-phone, phone-to-app, incoming, or outgoing with sdpReady. For candidates it also depends
 * on offerPending and answerPending. An SDP that reveals video on an established audio call is
 * applied at once, after the peer state is reset.
 */
package app.response;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;

import protocol.Packet;
import app.webrtc.SdpPayload;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Routes an SDP or ICE candidate packet to the call's peer connection, or stores it as pending
 * until the call can take it.
 */
public class CallSdpCandidateFromServerHandler extends EventHandler {
   @Override
   public void handle(MilatroClient client, Packet packet) {

      client.executor.execute(new Runnable() {
         @Override
         public void run() {
            packet.parse();

            try {
               // callId, type and data are required, and a missing one throws a JSONException that
               // is printed, dropping the packet. deviceId is optional and defaults to empty.
               String callId = packet.data != null ? packet.data.getString("callId") : null;
               String deviceId = packet.data != null ? packet.data.optString("deviceId", "") : "";

               // A packet for an unknown call or an ended call is dropped and never queued.
               MilatroCall call = client.calls.get(callId);
               if (call == null) {
                  return;
               }

               if (call.ended) {
                  return;
               }

               String type = packet.data != null ? packet.data.getString("type") : null;
               String data = packet.data != null ? packet.data.getString("data") : null;

               // This payload object is what addPendingSdp queues, and sdpData below is parsed
               // from its data string.
               SdpPayload sdpPayload = new SdpPayload(type, data);

               // Only outgoing calls take the sender's deviceId here. Incoming calls keep the one
               // already set, and the incoming branch below compares against it.
               if (!call.incomingCall) {
                  call.deviceId = deviceId;
               }

               boolean isVideoCall = false;

               // An SDP on an established audio call whose BUNDLE group lists video turns it into a video call
               if (call.getCallStatus() == 1000 && !call.isVideoCall() && type.equals("sdp")) {
                  // For an SDP, data is itself JSON whose "sdp" field holds the session text,
                  // which is split on CRLF below.
                  JSONObject json = new JSONObject(data);
                  String sdpStr = json.getString("sdp");
                  // Only the first a=group:BUNDLE line is checked. The loop stops there whether or
                  // not that line names video.
                  String[] lines = sdpStr.split("\r\n");

                  for (int i = 0; i < lines.length; i++) {
                     String line = lines[i];
                     if (line != null && line.contains("a=group:BUNDLE")) {
                        if (line.contains("video")) {
                           isVideoCall = true;
                           call.setVideoCall(true);
                        }
                        break;
                     }
                  }
               }

               // Pending SDPs are keyed by callId followed by deviceId, so "c1" and "d2" give
               // "c1d2".
               String keyPendingSdp = callId + deviceId;
               int status = call.getCallStatus();
               // data is parsed as JSON for both kinds of packet, so a candidate payload must also
               // be a JSON object.
               JSONObject sdpData = new JSONObject(sdpPayload.data);

               if (sdpPayload.type.equalsIgnoreCase("sdp")) {
                  // A switch to video resets the offer and answer flags and the peer state before
                  // applying the SDP. It also skips the routing below.
                  if (isVideoCall) {
                     call.offerPending = false;
                     call.answerPending = false;
                     call.peer.setState(false, false);
                     call.peer.handleSdp(call, sdpData);
                     return;
                  }

                  // App-to-phone calls apply the SDP whatever their status.
                  if (call.isAppToPhoneCall()) {
                     call.peer.handleSdp(call, sdpData);
                  } else if (call.isPhoneToAppCall()) {
                     // Phone-to-app calls apply the SDP only in status 200 or 1000. An SDP that
                     // arrives earlier is queued.
                     if (status != 200 && status != 1000) {
                        client.addPendingSdp(keyPendingSdp, sdpPayload);
                     } else {
                        call.peer.handleSdp(call, sdpData);
                     }
                  } else if (call.incomingCall) {
                     // An incoming call also needs the SDP to come from the device recorded on the
                     // call. An SDP from any other device is queued.
                     if ((status == 200 || status == 1000) && call.deviceId != null && call.deviceId.equals(deviceId)) {
                        call.peer.handleSdp(call, sdpData);
                     } else {
                        client.addPendingSdp(keyPendingSdp, sdpPayload);
                     }
                  } else if (call.sdpReady) {
                     call.peer.handleSdp(call, sdpData);
                  } else {
                     client.addPendingSdp(keyPendingSdp, sdpPayload);
                  }
               } else if (status != 1000) {
                  // A candidate is applied only at status 200 with both offerPending and
                  // answerPending set. Any other status queues it under the same key as SDPs.
                  if (status == 200 && call.offerPending && call.answerPending) {
                     call.peer.handleCandidate(sdpData);
                  } else {
                     client.addPendingSdp(keyPendingSdp, sdpPayload);
                  }
               }
            } catch (JSONException e) {
               e.printStackTrace();
            }

         }
      });
   }
}
