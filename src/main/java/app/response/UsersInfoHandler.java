/*
 * Saves user profiles from a users-info reply, then releases packets held until those profiles
 * existed. On the client's executor it parses the packet and stops unless r is 0. For each entry
 * in the users array it writes userId, displayName and avatarUrl to MessageDatabase, updating an
 * existing row or inserting a new one. After each user is saved, packets queued for that userId in
 * PendingMessageQueues are dispatched again through the connection's packet handler, and the queue
 * is dropped.
 */
package app.response;

import com.milatro.MilatroClient;
import com.milatro.messaging.User;

import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cache.PendingMessageQueues;
import chat.data.MessageDatabase;
import protocol.Packet;

public class UsersInfoHandler extends EventHandler {
    @Override
    public void handle(MilatroClient client, Packet packet) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                packet.parse();
                try {
                    // Missing data gives r = -1, so such a packet stops at the check below like
                    // any nonzero failure code.
                    int r = packet.data != null ? packet.data.getInt("r") : -1;
                    if (r != 0) {
                        return;
                    }
                    JSONArray users = null;
                    try {
                        users = (JSONArray) packet.data.get("users");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (users != null && users.length() > 0) {
                        for (int i = 0; i < users.length(); i++) {
                            JSONObject user = users.getJSONObject(i);
                            String userId = user.getString("userId");
                            // optString yields an empty string for a missing field, so an absent
                            // displayName or avatarUrl replaces a stored value with an empty one.
                            String displayName = user.optString("displayName");
                            String avatarUrl = user.optString("avatarUrl");
                            MessageDatabase dbHelper = MessageDatabase.getInstance(client.context);
                            User userInfo = dbHelper.getUser(userId);
                            // isUpdate records whether getUser found a row, which picks updateUser
                            // over insertUser for a user already stored.
                            boolean isUpdate = false;
                            if (userInfo == null) {
                                userInfo = new User(userId);
                            } else {
                                isUpdate = true;
                            }
                            userInfo.setName(displayName);
                            userInfo.setAvatarUrl(avatarUrl);
                            if (isUpdate) {
                                dbHelper.updateUser(userInfo);
                            } else {
                                dbHelper.insertUser(userInfo);
                            }

                            // replay packets that were waiting for this user's info
                            Queue<Packet> queue = PendingMessageQueues.queues.get(userId);
                            if (queue != null) {
                                while (!queue.isEmpty()) {
                                    // The user row is written before this loop, so each replayed
                                    // packet is handled after the profile is in the database.
                                    Packet queuedPacket = queue.remove();
                                    client.connection.packetHandler.dispatch(queuedPacket, client.connection);
                                }
                                // The map entry is removed only after its queue is drained, so a
                                // later lookup for this userId finds no queue.
                                PendingMessageQueues.queues.remove(userId);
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
