/*
 * Turns a conversation list reply into one sorted list for a single caller. Each entry in
 * listConvs is wrapped in a GET_CONVERSATION packet with a fresh request id and a private
 * callback, then handed to the shared GetConversationInfoHandler. Those callbacks add their
 * results to one shared list. The caller's listener fires once that list reaches the length of
 * listConvs.
 */
package app.response;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import chat.data.ConversationUpdateTimeComparator;
import chat.data.MessageDatabase;
import core.CallbackRegistry;
import protocol.Packet;
import protocol.PacketType;

/**
 * Handles the reply to a conversation list load: {r, requestId, listConvs}. Each entry is stored
 * through GetConversationInfoHandler, as a one-entry conversation-info reply; once all are done the
 * CallbackListener under requestId gets them, newest update first.
 */
public class ConversationLoadHandler extends EventHandler {

    /**
     * One instance is reused for every entry of every reply this handler processes.
     */
    private final GetConversationInfoHandler conversationInfoHandler = new GetConversationInfoHandler();

    @Override
    public void handle(final MilatroClient client, final Packet packet) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                packet.parse();
                // The caller's listener is removed first, so a second reply with the same
                // requestId finds nothing to answer.
                final CallbackListener listener = client.callbackListeners.remove(packet.optInt("requestId"));
                int r = packet.optInt("r");
                if (r != 0) {
                    if (listener != null) {
                        listener.onError(new MilatroError(r, "Failed to load the conversations."));
                    }
                    return;
                }
                final JSONArray listConvs = packet.data.optJSONArray("listConvs");
                final List<Conversation> conversations = new ArrayList<>();
                // An absent or empty listConvs still answers the caller, with an empty list.
                if (listConvs == null || listConvs.length() == 0) {
                    if (listener != null) {
                        listener.onSuccess(conversations);
                    }
                    return;
                }
                try {
                    for (int i = 0; i < listConvs.length(); i++) {
                        // Each entry gets its own id, so its callback can be found and removed
                        // apart from the caller's listener.
                        final int requestId = CallbackRegistry.nextRequestId();
                        client.callbackListeners.put(requestId, new CallbackListener<Conversation>() {
                            @Override
                            public void onSuccess(Conversation conversation) {
                                client.callbackListeners.remove(requestId);
                                conversations.add(conversation);
                                // With three entries, the third onSuccess brings the size to 3 and
                                // triggers the sort and the single onSuccess to the caller. An
                                // entry that never reaches onSuccess keeps the caller from being
                                // answered.
                                if (conversations.size() == listConvs.length() && listener != null) {
                                    Collections.sort(conversations, new ConversationUpdateTimeComparator(MessageDatabase.getInstance(client.context)));
                                    listener.onSuccess(conversations);
                                }
                            }
                        });
                        Packet entry = new Packet(PacketType.GET_CONVERSATION);
                        entry.put("r", 0);
                        entry.put("requestId", requestId);
                        // The entry is wrapped in a one-element array with r set to 0, so the info
                        // handler treats it as a successful reply.
                        entry.put("listConvs", new JSONArray().put(listConvs.get(i)));
                        conversationInfoHandler.handle(client, entry);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
