/*
 * Reads a begin-typing event and turns it into a User. It then asks the client to fetch the
 * conversation, and ConversationFetchCallback raises onTyping only once the conversation arrives.
 */
package app.response;

import android.text.TextUtils;

import com.milatro.MilatroClient;
import com.milatro.messaging.User;

import org.json.JSONException;

import protocol.Packet;

public class TypingNotifyRunnable implements Runnable {

    public final Packet packet;
    public final MilatroClient client;

    public TypingNotifyRunnable(BeginTypingNotificationHandler handler, Packet packet, MilatroClient client) {
        this.packet = packet;
        this.client = client;
    }

    @Override
    public void run() {
        this.packet.parse();
        try {
            String convId = this.packet.data != null ? this.packet.data.getString("convId") : null;
            String userId = this.packet.data != null ? this.packet.data.getString("userId") : null;
            // optString yields an empty value when displayName is absent, and an empty name leaves
            // the User identified by its id alone.
            String displayName = this.packet.data != null ? this.packet.data.optString("displayName") : "";
            User user = new User(userId);
            if (!TextUtils.isEmpty(displayName)) {
                user.setName(displayName);
            }
            // The typing event is delivered from the fetch callback, not here, because passing
            // this runnable selects the onTyping path.
            this.client.getConversationFromServer(convId, new ConversationFetchCallback(this, user));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
