/*
 * Runs once per end-typing packet. It builds a User from the packet, then starts a conversation
 * fetch whose result goes to a ConversationFetchCallback together with this runnable and the user.
 */
package app.response;

import android.text.TextUtils;

import com.milatro.MilatroClient;
import com.milatro.messaging.User;

import protocol.Packet;

import org.json.JSONException;

/**
 * Reads convId, userId and an optional displayName from the packet, then fetches the conversation
 * from the server so an end-of-typing event can be raised.
 */
public class EndTypingNotifyRunnable implements Runnable {

   public final Packet packet;
   public final MilatroClient client;

   /**
    * The handler argument is not kept; only the packet and the client are stored.
    */
   public EndTypingNotifyRunnable(EndTypingNotificationHandler handler, Packet packet, MilatroClient client) {
      this.packet = packet;
      this.client = client;
   }

   @Override
   public void run() {
      this.packet.parse();

      try {
         // getString throws when convId or userId is missing, so the catch skips the fetch
         // entirely.
         String convId = this.packet.data != null ? this.packet.data.getString("convId") : null;
         String userId = this.packet.data != null ? this.packet.data.getString("userId") : null;
         String displayName = this.packet.data != null ? this.packet.data.optString("displayName") : "";
         User user = new User(userId);
         // When displayName is absent or empty, the user's name is left unset.
         if (!TextUtils.isEmpty(displayName)) {
            user.setName(displayName);
         }

         // Nothing more happens here. The fetch result is handled by the callback, which receives
         // this runnable and the user.
         this.client.getConversationFromServer(convId, new ConversationFetchCallback(this, user));
      } catch (JSONException e) {
         e.printStackTrace();
      }

   }

}
