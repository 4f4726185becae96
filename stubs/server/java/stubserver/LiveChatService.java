// Server stand-in: a working replacement of the chat and call server, for tests and the example.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import protocol.PacketType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Part of the server stand-in (a working replacement of the chat and call server for tests and the
 * example): live chats between customers and agents. A customer's chat with an official account is
 * routed to an agent, who accepts (and joins the conversation) or declines; a request nobody takes
 * within answerTimeoutMillis times out for the agent and the customer. Agents end, transfer and
 * mail transcripts of chats. An agent becomes available for routing when it loads its waiting
 * requests, which the client does on connecting with a chatAgent token. Conversations live in
 * ChatService's store. Other services reach it as server.services.get("livechat").
 */
public class LiveChatService {

    /** Channel type of a live chat conversation, as ChatRequest.ChannelType numbers it. */
    public static final int LIVE_CHAT = 1;
    /** r for an answer to a request that is not waiting for this agent. */
    public static final int NO_REQUEST = 2;
    /** r for a transfer to someone who is not a connected agent, or a load by a non-agent. */
    public static final int NOT_AGENT = 4;
    /** r for a transcript to a malformed email address. */
    public static final int BAD_EMAIL = 5;

    /** A chat waiting for an agent's answer: agentId null while it waits in the queue. */
    static class Request {
        ChatService.Conversation conversation;
        String customerId, agentId;
        boolean transfer;
        ScheduledFuture<?> timeout;
    }

    /** How long a request waits for an answer before it times out. */
    public volatile long answerTimeoutMillis = 30000;

    /** Agents that loaded their requests, in that order: routing offers a chat to the first connected one. */
    public final Set<String> agents = new CopyOnWriteArraySet<>();

    private final StubServer server;
    private final ChatService chat;
    private final Map<String, Request> waiting = new HashMap<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "stub-livechat-timer");
        thread.setDaemon(true);
        return thread;
    });

    private LiveChatService(StubServer server) {
        this.server = server;
        this.chat = (ChatService) server.services.get("chat");
    }

    public static void install(StubServer server) {
        LiveChatService live = new LiveChatService(server);
        server.services.put("livechat", live);
        live.on(PacketType.CHAT_JOIN_OA_CONVERSATION, live::join);
        live.on(PacketType.CHAT_REQUEST_LOAD, live::load);
        live.on(PacketType.CHAT_AGENT_RESPONSE, live::answer);
        live.on(PacketType.CHAT_TRANSFER, live::transfer);
        live.on(PacketType.CHAT_TRANSFER_RESPONSE, live::answerTransfer);
        live.on(PacketType.END_CHAT, live::end);
        live.on(PacketType.CHAT_SEND_TRANSCRIPT, live::transcript);
    }

    /** Handlers and timeouts run on different threads, so each takes this service's lock. */
    private void on(PacketType type, StubServer.RequestHandler handler) {
        chat.on(type, (from, data) -> {
            synchronized (this) {
                return handler.handle(from, data);
            }
        });
    }

    /** {oaId}: a new live chat of the customer, {convId}; then routed to an agent. */
    private boolean join(Session from, JSONObject data) throws JSONException {
        ChatService.Conversation c = chat.createConversation(from.userId, new ArrayList<>(), from.displayName, false, false);
        c.channelType = LIVE_CHAT;
        c.oaId = data.optString("oaId");
        from.reply(PacketType.CHAT_JOIN_OA_CONVERSATION, data, 0, new JSONObject().put("convId", c.id));
        Request request = new Request();
        request.conversation = c;
        request.customerId = from.userId;
        for (String agent : agents) {
            if (!agent.equals(from.userId) && !server.sessions(agent).isEmpty()) {
                request.agentId = agent;
                break;
            }
        }
        offer(request, PacketType.CHAT_ROUTE_TO_AGENT);
        return true;
    }

    /** The agent's waiting requests (queued ones become the agent's) in chatRequests. */
    private boolean load(Session from, JSONObject data) throws JSONException {
        if (!from.chatAgent) {
            from.reply(PacketType.CHAT_REQUEST_LOAD, data, NOT_AGENT, new JSONObject().put("message", "Not a chat agent."));
            return true;
        }
        agents.add(from.userId);
        JSONArray list = new JSONArray();
        for (Request request : waiting.values()) {
            if (request.agentId == null || request.agentId.equals(from.userId)) {
                request.agentId = from.userId;
                list.put(requestJson(request).put("type", request.transfer ? "transfer" : "normal"));
            }
        }
        from.reply(PacketType.CHAT_REQUEST_LOAD, data, 0, new JSONObject().put("chatRequests", list).put("channelType", LIVE_CHAT));
        return true;
    }

    /** {convId, answer}: an accepting agent joins the conversation; a declined chat goes back to the queue. */
    private boolean answer(Session from, JSONObject data) throws JSONException {
        return answer(from, data, false, PacketType.CHAT_AGENT_RESPONSE);
    }

    /** {convId, answer}: the same for a transferred chat. */
    private boolean answerTransfer(Session from, JSONObject data) throws JSONException {
        return answer(from, data, true, PacketType.CHAT_TRANSFER_RESPONSE);
    }

    private boolean answer(Session from, JSONObject data, boolean transfer, PacketType replyType) throws JSONException {
        String convId = data.optString("convId");
        boolean accept = data.optBoolean("answer");
        JSONObject extra = new JSONObject().put("convId", convId).put("answer", accept);
        Request request = waiting.get(convId);
        if (request == null || request.transfer != transfer || !from.userId.equals(request.agentId)) {
            from.reply(replyType, data, NO_REQUEST, extra.put("message", "No such chat request."));
            return true;
        }
        if (accept) {
            waiting.remove(convId);
            request.timeout.cancel(false);
            List<String> before = new ArrayList<>(request.conversation.participants.keySet());
            chat.addParticipant(request.conversation, from.userId);
            if (transfer) {
                chat.postNotice(request.conversation, from.userId, ChatService.TYPE_NOTIFICATION, "transfer", List.of(from.userId), before);
            }
        } else {
            request.agentId = null;
        }
        from.reply(replyType, data, 0, extra);
        return true;
    }

    /** {convId, toUserId}: the agent leaves the chat, which is offered to the other agent. */
    private boolean transfer(Session from, JSONObject data) throws JSONException {
        ChatService.Conversation c = chat.member(from, data, PacketType.CHAT_TRANSFER);
        if (c == null) {
            return true;
        }
        String to = data.optString("toUserId");
        boolean agent = false;
        for (Session session : server.sessions(to)) {
            agent |= session.chatAgent;
        }
        if (!agent) {
            from.reply(PacketType.CHAT_TRANSFER, data, NOT_AGENT, new JSONObject().put("message", "Not a connected agent."));
            return true;
        }
        c.participants.remove(from.userId);
        from.reply(PacketType.CHAT_TRANSFER, data, 0, new JSONObject().put("convId", c.id));
        Request request = new Request();
        request.conversation = c;
        request.customerId = c.creator;
        request.agentId = to;
        request.transfer = true;
        offer(request, PacketType.CHAT_TRANSFER_FROM_SERVER);
        return true;
    }

    /** {convId}: ends the chat, {convId, endedby}; the other participants hear of it. */
    private boolean end(Session from, JSONObject data) throws JSONException {
        ChatService.Conversation c = chat.member(from, data, PacketType.END_CHAT);
        if (c == null) {
            return true;
        }
        c.ended = true;
        Request request = waiting.remove(c.id);
        if (request != null) {
            request.timeout.cancel(false);
        }
        JSONObject ended = new JSONObject().put("convId", c.id).put("endedby", from.userId);
        from.reply(PacketType.END_CHAT, data, 0, ended);
        chat.notifyParticipants(c, from.userId, PacketType.CHAT_CONVERSATION_ENDED_NOTIFICATION, ended);
        return true;
    }

    /** {convId, email}: checks both and answers; no mail is sent. */
    private boolean transcript(Session from, JSONObject data) throws JSONException {
        if (chat.member(from, data, PacketType.CHAT_SEND_TRANSCRIPT) == null) {
            return true;
        }
        if (!data.optString("email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            from.reply(PacketType.CHAT_SEND_TRANSCRIPT, data, BAD_EMAIL, new JSONObject().put("message", "Invalid email address."));
            return true;
        }
        from.reply(PacketType.CHAT_SEND_TRANSCRIPT, data, 0, null);
        return true;
    }

    /** Offers the request to its agent, if it has one, and starts its timeout. */
    private void offer(Request request, PacketType type) throws JSONException {
        String convId = request.conversation.id;
        waiting.put(convId, request);
        if (request.agentId != null) {
            server.sendTo(request.agentId, type, requestJson(request).put("channelType", LIVE_CHAT));
        }
        request.timeout = timer.schedule(() -> timeOut(convId), answerTimeoutMillis, TimeUnit.MILLISECONDS);
    }

    /** Nobody took the chat: its agent (if any) and the customer hear of it. */
    private synchronized void timeOut(String convId) {
        Request request = waiting.remove(convId);
        if (request == null) {
            return;
        }
        try {
            JSONObject data = new JSONObject().put("convId", convId);
            if (request.agentId != null) {
                server.sendTo(request.agentId, PacketType.TIMEOUT_ROUTE_TO_AGENT, data);
            }
            server.sendTo(request.customerId, PacketType.TIMEOUT_ROUTE_TO_QUEUE, data);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject requestJson(Request request) throws JSONException {
        return new JSONObject().put("convId", request.conversation.id).put("customerId", request.customerId)
                .put("customerName", chat.displayName(request.customerId));
    }
}
