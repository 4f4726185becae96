/*
 * Runs on the calling thread. It reads a conversation id and an array of message ids, and looks up
 * each id while it is still stored so that the change listener can receive the full Message. It
 * then deletes the whole batch in one deleteMessages call, keyed by the conversation and the
 * current user.
 */
package app.response;

import com.milatro.MilatroClient;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListener;

import protocol.Packet;
import chat.data.MessageDatabase;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Handles a notice that messages were revoked: raises a DELETE change for each listed message still
 * stored, then removes all listed ids from the local database.
 */
public class RevokeMessageFromServerHandler extends EventHandler {

   public RevokeMessageFromServerHandler() {
   }

   @Override
   public void handle(MilatroClient client, Packet packet) {

      packet.parse();

      try {
         // convId is required. If it is missing, getString throws and nothing is looked up or
         // deleted.
         String convId = packet.data != null ? packet.data.getString("convId") : null;
         JSONArray msgIds = null;

         // A missing msgIds is only logged, and with no ids nothing is deleted.
         try {
            msgIds = (JSONArray)packet.data.get("msgIds");
         } catch (JSONException e) {
            e.printStackTrace();
         }

         ChangeEventListener changeListener = client.changeEventListener;

         if (msgIds != null && msgIds.length() > 0) {
            // deletedMessageIds keeps the packet's order, one slot per entry. An entry that
            // getString cannot read throws, and that aborts the loop before any deletion, though
            // DELETE events already raised for earlier ids are not undone.
            String[] deletedMessageIds = new String[msgIds.length()];

            for(int i = 0; i < msgIds.length(); ++i) {
               deletedMessageIds[i] = msgIds.getString(i);
               if (changeListener != null) {

                  // The lookup must come before deleteMessages below, because the change event
                  // carries the stored message. Ids that are not found raise no event but are
                  // still passed to deleteMessages.
                  Message deletedMessage = MessageDatabase.getInstance(client.context).getMessage(convId, deletedMessageIds[i], client.getUserId(), false);

                  if (deletedMessage != null) {
                     changeListener.onChangeEvent(new MilatroChange(MilatroChange.Type.DELETE, deletedMessage));
                  }
               }
            }

            MessageDatabase.getInstance(client.context).deleteMessages(convId, client.getUserId(), deletedMessageIds);
         }
      } catch (JSONException e) {
         e.printStackTrace();
      }

   }
}
