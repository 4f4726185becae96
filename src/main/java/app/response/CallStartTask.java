/*
 * Completes an outgoing call once the server replies to its request. The call waiting in
 * client.callsByRequestId is matched by requestId. An error code becomes a message for its
 * listener, and a call already in status 487 is ended on the server. Otherwise the call gets its
 * callId, transport flags and ICE servers, is registered in client.calls, and has its CallPeer
 * started before CALLING is reported. The requestId entry is removed on every path that throws no
 * JSONException.
 */
package app.response;

import com.milatro.MilatroClient;
import com.milatro.call.CallPeer;
import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall.SignalingState;

import protocol.Packet;
import core.RequestSender;
import core.CallbackRegistry;
import app.webrtc.IceServer;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the server's reply to a call request. A nonzero r is reported as an error. Otherwise the
 * call gets its callId and ICE servers and its peer connection is started.
 */
public class CallStartTask implements Runnable {

   public final Packet packet;
   public final MilatroClient client;

   public CallStartTask(CallStartHandler handler, Packet packet, MilatroClient client) {
      this.packet = packet;
      this.client = client;
   }

   @Override
   public void run() {
      this.packet.parse();

      try {
         // r and requestId are required, and a missing one throws before the call is touched.
         Integer r = this.packet.data != null ? this.packet.data.getInt("r") : null;
         Integer requestId = this.packet.data != null ? this.packet.data.getInt("requestId") : null;
         // customDataFromYourServer is optional. An absent field gives an empty string, which
         // still overwrites call.customData.
         String customData = this.packet.data != null ? this.packet.data.optString("customDataFromYourServer", "") : "";
         // The call is looked up by the requestId of its request. The entry is removed at the end
         // or on the 487 path, unless a JSONException is thrown.
         MilatroCall call = this.client.callsByRequestId.get(requestId);
         // Codes 1 to 11 get their own message, and any other nonzero r keeps the generic one.
         if (r != 0) {
            String err = "Can not make a call.";
            switch(r) {
            case 1:
               err = "answer_url is empty.";
               break;
            case 2:
               err = "answer_url SCCO format is incorrect.";
               break;
            case 3:
               err = "To type is not internal or external.";
               break;
            case 4:
               err = "From number not found.";
               break;
            case 5:
               err = "From number is not your account's answer.";
               break;
            case 6:
               err = "Sip trunk not found.";
               break;
            case 7:
               err = "Sip trunk is not linked to your account.";
               break;
            case 8:
               err = "Your balance is not enough to make a call.";
               break;
            case 9:
               err = "Can not connect to charging server.";
               break;
            case 10:
               err = "Pricing table is not configured.";
               break;
            case 11:
               err = "This call is blocked.";
            }

            // If no call is waiting under requestId, the error is dropped without being reported
            // anywhere.
            if (call != null) {
               // customData is stored before onError so the listener can read it.
               call.customData = customData;
               MilatroCall.MilatroCallListener listener = call.listener;
               if (listener != null) {
                  listener.onError(call, r, err);
               }
            }
         } else {
            // callId is required on success. It is read before the 487 check because endCall needs
            // it.
            String callId = this.packet.data != null ? this.packet.data.getString("callId") : null;
            // The call was hung up before the server answered
            if (call != null && call.getCallStatus() == 487) {
               // endCall gets the callId from this reply. The call is never put into client.calls,
               // so later SDP packets for that callId find nothing and are dropped.
               RequestSender.endCall(this.client, callId);
               this.client.callsByRequestId.remove(Integer.valueOf(requestId));
               return;
            } else {
               // peerToPeerCall is optional and defaults to false, while toType is required.
               boolean peerToPeerCall = this.packet.optBoolean("peerToPeerCall", false);
               String toType = this.packet.data != null ? this.packet.data.getString("toType") : null;
               // Any toType other than "external", compared without case, leaves toExternal false.
               boolean isToExternal = toType.equalsIgnoreCase("external");
               // Starts empty so that the loop below still runs cleanly if the lookup fails.
               JSONArray iceServers = new JSONArray();
               try {
                  // A missing iceServers field is caught and printed here, leaving the empty
                  // array, so the peer gets an empty list.
                  iceServers = (JSONArray)this.packet.data.get("iceServers");
               } catch (JSONException e) {
                  e.printStackTrace();
               }
               LinkedList<IceServer> iceServerList = new LinkedList<>();

               // Each ICE server needs urls, username and credential. One missing field aborts the
               // whole setup through JSONException.
               for(int i = 0; i < iceServers.length(); ++i) {
                  JSONObject iceServer = iceServers.getJSONObject(i);
                  iceServerList.add(new IceServer(iceServer.getString("urls"), iceServer.getString("username"), iceServer.getString("credential")));
               }

               // With no call waiting under requestId, the ICE servers are still parsed, but
               // nothing is started.
               if (call != null) {
                  call.peerToPeer = peerToPeerCall;
                  call.signalingState = SignalingState.CALLING;
                  call.callId = callId;
                  call.toExternal = isToExternal;
                  call.customData = customData;
                  // The call is registered under its callId before the peer starts, so SDP and
                  // candidate packets for that callId can find it.
                  this.client.calls.put(callId, call);
                  call.peer = new CallPeer(call, iceServerList, new CallPeerEventListener(this, callId, call));
                  // start(true) runs only after every field above is set and the call is in
                  // client.calls.
                  call.peer.start(true);
                  // The same key is removed again after the if, and that second remove finds
                  // nothing.
                  this.client.callsByRequestId.remove(Integer.valueOf(requestId));
                  MilatroCall.MilatroCallListener listener = call.listener;
                  if (listener != null) {
                     // Phone-to-app calls report SIP 100 "Trying" with CALLING, and all other
                     // calls report -1 with an empty message.
                     int sipResponseCode = 100;
                     String sipResponseMessage = "Trying";
                     if (!call.isPhoneToAppCall()) {
                        sipResponseCode = -1;
                        sipResponseMessage = "";
                     }

                     listener.onSignalingStateChange(call, SignalingState.CALLING, "Calling", sipResponseCode, sipResponseMessage);
                  }
               }
            }
         }

         // The error path and the success path both reach this line; the 487 path returns after
         // its own remove.
         this.client.callsByRequestId.remove(Integer.valueOf(requestId));
      } catch (JSONException e) {
         e.printStackTrace();
      }

   }

}
