/*
 * Handles a server reply that reports users added to a conversation, and does the work on
 * client.executor rather than the calling thread. A nonzero "r" code goes to the callback
 * registered under "requestId" as an error. Otherwise each entry of the "added" array is saved as
 * a user and a participant in the local MessageDatabase, and appended to the cached Conversation's
 * participant list. The callback then receives the list of users, and the change listener is told
 * the conversation was updated.
 */
package app.response;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;

import chat.data.MessageDatabase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import protocol.Packet;

public class AddParticipantsHandler extends EventHandler {
    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                packet.parse();
                try {
                    // If the "r", "requestId" or "convId" key is missing, getInt or getString
                    // throws JSONException, which the outer catch swallows, so no listener is
                    // notified.
                    int r = packet.data != null ? packet.data.getInt("r") : 0;
                    int requestId = packet.data != null ? packet.data.getInt("requestId") : 0;
                    String convId = packet.data != null ? packet.data.getString("convId") : null;
                    // The callback may be null; in that case results are still stored, but nobody
                    // is told.
                    CallbackListener listener = client.callbackListeners.get(requestId);
                    if (r != 0) {
                        String message = packet.data != null ? packet.data.optString("message") : null;
                        if (listener != null) {
                            listener.onError(new MilatroError(r, message));
                        }
                        return;
                    }

                    MessageDatabase db = MessageDatabase.getInstance(client.context);

                    Object added;
                    // If "added" is absent, an empty array stands in for it, so the loop is
                    // skipped and the listeners still receive an empty list.
                    try {
                        added = packet.data.get("added");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        added = new JSONArray();
                    }
                    try {
                        JSONArray array = (JSONArray) added;
                        List<User> users = new ArrayList<>();
                        // The conversation is fetched once before the loop; when it is null, users
                        // are still stored, but no in-memory participant list changes.
                        Conversation c = db.getConversation(convId, client.getUserId());
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject jo = array.getJSONObject(i);
                            String userId = jo.getString("user");
                            // Optional fields default to an empty string, and these values replace
                            // whatever the stored user already had.
                            String name = jo.optString("displayName");
                            String avatarUrl = jo.optString("avatarUrl");
                            String role = jo.optString("role");
                            boolean isUserExist = false;
                            User user = db.getUser(userId);
                            if (user != null) {
                                isUserExist = true;
                            } else {
                                user = new User(userId);
                            }
                            user.setName(name);
                            user.setAvatarUrl(avatarUrl);
                            user.setRole(User.Role.getRole(role));

                            users.add(user);

                            // The earlier lookup decides between update and insert, so an existing
                            // user is not inserted twice.
                            if (isUserExist) {
                                db.updateUser(user);
                            } else {
                                db.insertUser(user);
                            }
                            // The participant row uses role MEMBER and zero for both long values,
                            // whatever role was parsed above.
                            db.insertParticipant(convId, userId, 0L, 0L, User.Role.MEMBER);
                            if (c != null) {
                                c.getParticipants().add(user);
                            }
                        }
                        // A malformed entry, for example one without "user", throws JSONException,
                        // which the inner catch swallows; neither notification is sent, but
                        // entries before it stay saved.
                        if (listener != null) {
                            listener.onSuccess(users);
                        }
                        if (client.changeEventListener != null) {
                            MilatroChange change = new MilatroChange(MilatroChange.Type.UPDATE, c);
                            client.changeEventListener.onChangeEvent(change);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
