/*
 * Exercises live-chat routing between a customer and agents through real clients: a customer's
 * join becomes a request to an available agent, who accepts, declines, lets it time out, transfers
 * it or ends it. Every live-chat event and every callback success or error is written as a short
 * string to one shared list, heard, and the tests wait for exact strings, so the text built in
 * these listeners and the strings passed to hear must match. The first conversation a test creates
 * is awaited as conv-1.
 */
package com.milatro.messaging;

import com.milatro.ClientTestBase;
import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.LiveChatEventListener;

import app.response.ConversationFetchCallback;
import chat.data.MessageDatabase;
import protocol.PacketType;
import stubserver.LiveChatService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LiveChatTest extends ClientTestBase {

    private LiveChatService live;
    /**
     * Shared by all clients and listeners of one test; CopyOnWriteArrayList lets callbacks append
     * while the test searches and streams it.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();

    @Before
    public void findService() {
        // Runs before each test, so live always refers to the service of the current test's
        // server.
        live = (LiveChatService) server.services.get("livechat");
    }

    /** A client whose live-chat events are written to heard as "user: event". */
    private MilatroClient client(String userId, boolean agent) {
        // Each event starts with the user id, so the one list tells agents and customer apart,
        // e.g. "agent1: request conv-1 from customer".
        MilatroClient client = newClient();
        client.liveChatEventListener = new LiveChatEventListener() {
            public void onReceiveChatRequest(ChatRequest r) {
                heard.add(userId + ": request " + r.conversationId + " from " + r.customerId);
            }

            public void onReceiveTransferChatRequest(ChatRequest r) {
                heard.add(userId + ": transfer " + r.conversationId + " " + r.getRequestType());
            }

            public void onTimeoutAnswerChat(ChatRequest r) {
                heard.add(userId + ": timeout " + r.conversationId + " " + r.timedOut);
            }

            public void onTimeoutInQueue(Conversation c) {
                heard.add(userId + ": queue timeout " + c.id);
            }

            public void onConversationEnded(Conversation c, User by) {
                heard.add(userId + ": ended " + c.id + " by " + (by != null ? by.getUserId() : null));
            }
        };
        // The listener is set before connect, so a request the agent loads during login is heard,
        // as the second test needs.
        client.connect(token(userId, agent));
        await(userId + " connected", () -> client.connected);
        // An agent is returned only once the service lists it as available, so a customer joining
        // right after is routed to it.
        if (agent) {
            await(userId + " available", () -> live.agents.contains(userId));
        }
        return client;
    }

    private StatusListener status(String name) {
        return new StatusListener() {
            public void onSuccess() {
                heard.add(name + " ok");
            }

            public void onError(MilatroError error) {
                heard.add(name + " error " + error.getCode());
            }
        };
    }

    /**
     * Records id and participant count: "joined conv-1 1" while the customer is alone, "accepted
     * conv-1 2" once an agent has joined.
     */
    private CallbackListener<Conversation> conversation(String name) {
        return new CallbackListener<Conversation>() {
            public void onSuccess(Conversation c) {
                heard.add(name + " " + c.id + " " + c.participants.size());
            }
        };
    }

    private void hear(String event) {
        // contains matches a whole entry, never a prefix, so "transcript ok" is not satisfied by
        // "transcript error ...".
        await(event, () -> heard.contains(event));
    }

    /** The customer joins and agent1 accepts the routed request: conv-1 of both. */
    private MilatroClient accepted(MilatroClient customer) {
        // agent1 connects before the customer joins, so the request is routed to it live instead
        // of being loaded on connect.
        MilatroClient agent = client("agent1", true);
        customer.joinOaConversation("oa", conversation("joined"));
        hear("joined conv-1 1");
        hear("agent1: request conv-1 from customer");
        // The request comes from the map the client filled when the request arrived; the status
        // argument is null because acceptance is checked through the conversation callback.
        agent.answerChatRequest(agent.chatRequestsByConvId.get("conv-1"), true, conversation("accepted"), null);
        hear("accepted conv-1 2");
        return agent;
    }

    @Test
    public void customerChatIsRoutedToAgentWhoAccepts() {
        accepted(client("customer", false));
    }

    @Test
    public void agentLoadsWaitingRequestOnConnectAndDeclinesWithoutFetching() {
        // The customer joins while no agent is connected, so agent1 only learns of the request
        // when it connects.
        client("customer", false).joinOaConversation("oa", conversation("joined"));
        hear("joined conv-1 1");
        MilatroClient agent = client("agent1", true);
        hear("agent1: request conv-1 from customer");
        agent.answerChatRequest(agent.chatRequestsByConvId.get("conv-1"), false, conversation("accepted"), status("decline"));
        hear("decline ok");
        // the declined chat is back in the queue, so a new load brings it again
        agent.getChatRequests(new CallbackListener<List<ChatRequest>>() {
            public void onSuccess(List<ChatRequest> list) {
                heard.add("loaded " + list.size());
            }
        });
        hear("loaded 1");
        // No ConversationFetchCallback stays registered, so the decline never fetched the
        // conversation.
        assertFalse(agent.callbackListeners.values().stream().anyMatch(l -> l instanceof ConversationFetchCallback));
        assertFalse(heard.toString(), heard.toString().contains("accepted"));
    }

    @Test
    public void unansweredRequestTimesOutForAgentAndCustomer() throws Exception {
        // A short answer timeout keeps the wait for the timeout events brief.
        live.answerTimeoutMillis = 300;
        MilatroClient customer = client("customer", false);
        MilatroClient agent = client("agent1", true);
        customer.joinOaConversation("oa", conversation("joined"));
        hear("agent1: request conv-1 from customer");
        // a timeout for a chat the agent never received changes nothing
        server.sendTo("agent1", PacketType.TIMEOUT_ROUTE_TO_AGENT, new JSONObject().put("convId", "conv-9"));
        hear("agent1: timeout conv-1 true");
        hear("customer: queue timeout conv-1");
        assertFalse(agent.chatRequestsByConvId.containsKey("conv-9"));
        // Exactly one agent timeout event, so the conv-9 packet added none.
        assertEquals(1, heard.stream().filter(e -> e.startsWith("agent1: timeout")).count());
    }

    @Test
    public void endedChatReachesTheOtherSideOnce() {
        MilatroClient customer = client("customer", false);
        MilatroClient agent = accepted(customer);
        // The chat is ended twice; both replies must arrive, but the end notices below must each
        // be heard once.
        customer.endChat("conv-1", status("end"));
        customer.endChat("conv-1", status("end again"));
        hear("end again ok");
        // the transcript reply comes after the second end notice
        agent.sendChatTranscript("conv-1", "agent@example.com", status("transcript"));
        hear("transcript ok");
        // One end notice on the agent's side and one on the customer's, despite two endChat calls.
        assertEquals(1, heard.stream().filter(e -> e.equals("agent1: ended conv-1 by customer")).count());
        assertEquals(1, heard.stream().filter(e -> e.equals("customer: ended conv-1 by customer")).count());
    }

    @Test
    public void agentTransfersChatToAnotherAgent() {
        MilatroClient agent1 = accepted(client("customer", false));
        MilatroClient agent2 = client("agent2", true);
        agent1.transferChat("conv-1", "agent2", status("transfer"));
        hear("transfer ok");
        // After the transfer agent1's local copy of conv-1 is deleted, while agent2 hears a
        // TRANSFER request.
        await("agent1 left", () -> MessageDatabase.getInstance(agent1.context).getConversation("conv-1", "agent1") == null);
        hear("agent2: transfer conv-1 TRANSFER");
        agent2.answerTransferChat(agent2.chatRequestsByConvId.get("conv-1"), true, status("take"));
        hear("take ok");
        agent2.getConversationFromServer("conv-1", conversation("agent2 has"));
        // Fetched from the server after agent2 takes the chat, conv-1 has two participants again.
        hear("agent2 has conv-1 2");
    }

    @Test
    public void transcriptIsCheckedForAddress() {
        MilatroClient customer = client("customer", false);
        accepted(customer);
        // Both requests go out before either reply is awaited; each reply is matched to its own
        // label, so their order does not matter.
        customer.sendChatTranscript("conv-1", "me@example.com", status("transcript"));
        customer.sendChatTranscript("conv-1", "not an address", status("bad"));
        hear("transcript ok");
        hear("bad error " + LiveChatService.BAD_EMAIL);
    }
}
