/*
 * Processes the server's answer to a participant removal on client.executor. The reply's requestId
 * selects the pending CallbackListener. A nonzero r goes only to that listener. On success the
 * removed array is walked once, building User objects for the callback, dropping matching users
 * from the stored conversation's participant list, and collecting ids for the database. Afterwards
 * the database rows, the conversation's state and participants, the callback and the change
 * listener are updated, in that order.
 */
package app.response;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import chat.data.MessageDatabase;
import protocol.Packet;

/**
 * Handles the reply to a participant removal. It reports errors, takes the removed users out of
 * the stored conversation, and notifies the request callback and the change listener.
 */
public class RemoveParticipantsHandler extends EventHandler {

    public RemoveParticipantsHandler() {
    }

    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        // Parsing, database work and listener calls all run on the executor, not on the thread
        // that delivered the packet.
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                packet.parse();
                // With no body r stays 0, so the packet takes the success path.
                int r = 0;
                try {
                    r = packet.data != null ? packet.data.getInt("r") : 0;
                    // With no body requestId is 0, and whatever callback is stored under 0 is the
                    // one used.
                    int requestId = packet.data != null ? packet.data.getInt("requestId") : 0;
                    // The cast assumes client.callbackListeners holds a CallbackListener<List<User>> under this
                    // requestId. The entry is not removed here.
                    CallbackListener<List<User>> callbackListener = (CallbackListener<List<User>>) client.callbackListeners.get(requestId);
                    // convId is required on both paths. If it is missing, getString throws before
                    // the error check, so even a failure reply never reaches the callback.
                    String convId = packet.data != null ? packet.data.getString("convId") : null;
                    // A non-zero r reaches only the request callback. The database, the
                    // conversation and the change listener are left alone.
                    if (r != 0) {
                        String message = packet.data != null ? packet.data.optString("message") : null;
                        if (callbackListener != null) {
                            callbackListener.onError(new MilatroError(r, message));
                        }
                        return;
                    }
                    MessageDatabase database = MessageDatabase.getInstance(client.context);

                    Object removedObject = null;
                    try {
                        removedObject = packet.data.get("removed");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    JSONArray removedArray = (JSONArray) removedObject;
                    boolean currentUserRemoved = false;
                    // removed has one slot per array entry in packet order, so a user listed twice
                    // appears twice in the ids handed to the database.
                    String[] removed = new String[removedArray.length()];
                    List<User> removedParticipants = new ArrayList<>();
                    // The conversation is looked up for the current user. When it is absent,
                    // participants stays null and only the lists taken from the packet are built.
                    Conversation conversation = database.getConversation(convId, client.getUserId());
                    List<User> participants = conversation != null ? conversation.getParticipants() : null;
                    JSONObject jsonRemoved;
                    for (int m = 0; m < removedArray.length(); m++) {
                        // Each entry must be an object with a "user" key. Otherwise getJSONObject
                        // or getString throws and the loop stops, and none of the database,
                        // conversation or listener steps after it run.
                        jsonRemoved = removedArray.getJSONObject(m);
                        String userId = jsonRemoved.getString("user");
                        // If the current user is among the removed, the conversation is marked
                        // LEFT further down.
                        if (userId.equals(client.getUserId())) {
                            currentUserRemoved = true;
                        }
                        removed[m] = userId;
                        // Absent displayName or avatarUrl become "" through optString.
                        String displayName = jsonRemoved.optString("displayName");
                        String avatarUrl = jsonRemoved.optString("avatarUrl");
                        // Example: the entry {"user":"u2","displayName":"Ann"} yields a User u2
                        // named Ann whose avatar URL is "".
                        User removedParticipant = new User(userId);
                        removedParticipant.setName(displayName);
                        removedParticipant.setAvatarUrl(avatarUrl);
                        removedParticipants.add(removedParticipant);
                        if (participants != null) {
                            // The break after remove stops at the first match. This keeps j valid,
                            // and a user listed twice loses only one entry.
                            for (int j = 0; j < participants.size(); j++) {
                                User participant = participants.get(j);
                                if (userId.equals(participant.getUserId())) {
                                    participants.remove(j);
                                    break;
                                }
                            }
                        }
                    }

                    // The database removal runs even when the conversation is not stored locally.
                    database.removeParticipants(convId, removed);

                    // The LEFT state is set only in memory here and reaches storage through the
                    // updateConversation call below.
                    if (currentUserRemoved && conversation != null) {
                        conversation.state = Conversation.State.LEFT;
                    }

                    // update participants to conversation
                    if (conversation != null) {
                        // The list edited in the loop is written back before updateConversation
                        // saves the conversation.
                        conversation.participants = participants;
                        database.updateConversation(conversation);
                    }

                    // The callback entry also stays in client.callbackListeners after a success.
                    if (callbackListener != null) {
                        // The callback receives the removed users as built from the packet, not
                        // the remaining participants.
                        callbackListener.onSuccess(removedParticipants);
                    }

                    if (client.changeEventListener != null) {
                        // The change event carries a null conversation when none was found
                        // locally.
                        client.changeEventListener.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, conversation));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
