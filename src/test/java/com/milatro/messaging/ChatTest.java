/*
 * Drives real clients against the server's chat service: one-to-one conversations, text and file
 * messages, delivery and read states, lookups answered by the server, and the order the sort
 * comparators give. Callback results reach the test through the small Got and Done listeners,
 * whose volatile fields the test polls with await. Each test then reads the outcome from those
 * fields, from the messages a client's change listener collects, or from the local
 * MessageDatabase, where each user's copy of a message is kept under its owner.
 */
package com.milatro.messaging;

import com.milatro.ClientTestBase;
import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.listeners.CallbackListener;

import chat.data.ConversationUpdateTimeComparator;
import chat.data.ConversationUpdateTimeComparatorB;
import chat.data.ConversationUpdateTimeComparatorC;
import chat.data.MessageCreatedAtComparator;
import chat.data.MessageDatabase;
import core.ServerConfig;
import stubserver.ChatService;
import stubserver.PushService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ChatTest extends ClientTestBase {

    /**
     * Keeps the last success value or error of one callback; volatile so a write made by a
     * callback on another thread is visible to the polling test. A callback that succeeds with
     * null never counts as done for value().
     */
    static class Got<T> extends CallbackListener<T> {
        volatile T value;
        volatile MilatroError error;

        public void onSuccess(T value) {
            this.value = value;
        }

        public void onError(MilatroError error) {
            this.error = error;
        }
    }

    /**
     * ok and error are set separately, so a caller waits on the outcome it expects, as the refused
     * send in the file test waits on error.
     */
    static class Done extends StatusListener {
        volatile boolean ok;
        volatile MilatroError error;

        public void onSuccess() {
            ok = true;
        }

        public void onError(MilatroError error) {
            this.error = error;
        }
    }

    /** The messages the client's change listener hears of from now on. */
    private static List<Message> changedMessages(MilatroClient client) {
        // CopyOnWriteArrayList lets the test read and index the list while the listener is still
        // adding to it.
        List<Message> messages = new CopyOnWriteArrayList<>();
        // Replaces any change listener the client had, so one such list per client hears messages;
        // changes whose object is not a Message are skipped.
        client.changeEventListener = change -> {
            if (change.getObject() instanceof Message) {
                messages.add((Message) change.getObject());
            }
        };
        return messages;
    }

    /**
     * Only a stored value ends the wait: a call that reports nothing but an error leaves the
     * condition false.
     */
    private static <T> T value(String what, Got<T> got) {
        await(what, () -> got.value != null);
        return got.value;
    }

    private static Conversation create(MilatroClient client, String withUser) {
        Got<Conversation> created = new Got<>();
        client.createConversation(singletonList(withUser), "", false, true, created);
        return value("conversation created", created);
    }

    private static void send(MilatroClient client, Message message) {
        Done sent = new Done();
        client.sendMessage(message, sent);
        await("message sent", () -> sent.ok);
    }

    /**
     * A user's copy is found by conversation, owner and sequence; null while that copy is not
     * stored yet, so an await on the state stays false instead of throwing.
     */
    private static Message.State state(String owner, String convId, long seq) {
        Message message = MessageDatabase.getInstance(RuntimeEnvironment.getApplication()).getMessage(convId, owner, seq);
        return message != null ? message.getState() : null;
    }

    @Test
    public void textMessageIsReceivedLoadedAndReportedDeliveredThenRead() {
        MilatroClient alice = connect("alice");
        MilatroClient bob = connect("bob");
        List<Message> toBob = changedMessages(bob);
        Conversation conv = create(alice, "bob");
        // Right after creation alice's local copy already lists both participants.
        assertEquals(2, MessageDatabase.getInstance(alice.context).getConversation(conv.id, "alice").getParticipants().size());

        Got<List<Message>> empty = new Got<>();
        alice.getMessages(conv.id, empty);
        // Loading before any message exists ends in an error with code -3, not in an empty list.
        await("empty load refused", () -> empty.error != null);
        assertEquals(-3, empty.error.getCode());

        send(alice, new Message(conv.id, Message.Type.TEXT, "hi"));
        await("bob receives", () -> !toBob.isEmpty());
        Message received = toBob.get(0);
        assertEquals("hi", received.getText());
        assertEquals(Message.MsgType.RECEIVE, received.getMsgType());
        // The sequence of bob's copy finds alice's copy, whose state turns DELIVERED once bob has
        // received it.
        await("delivered to bob", () -> state("alice", conv.id, received.getSequence()) == Message.State.DELIVERED);

        Got<List<Message>> loaded = new Got<>();
        bob.getMessages(conv.id, loaded);
        assertEquals("hi", value("messages loaded", loaded).get(0).getText());

        Done read = new Done();
        bob.markRead(received, read);
        // read.ok shows only that bob's call succeeded; the condition also waits for alice's copy
        // to reach READ.
        await("read by bob", () -> read.ok && state("alice", conv.id, received.getSequence()) == Message.State.READ);
        assertEquals(Message.State.READ, state("bob", conv.id, received.getSequence()));
    }

    @Test
    public void conversationsUnreadCountAndInfoComeFromTheServer() {
        MilatroClient alice = connect("alice");
        MilatroClient bob = connect("bob");
        Conversation conv = create(alice, "bob");
        send(bob, new Message(conv.id, Message.Type.TEXT, "hello"));
        // The server-side id of the last message is needed below by getMessagesInfo.
        ChatService chat = (ChatService) server.services.get("chat");
        String msgId = chat.conversation(conv.id).lastMessage().id;
        assertEquals("the distinct conversation is reused", conv.id, create(bob, "alice").id);

        Got<Conversation> fetched = new Got<>();
        alice.getConversationFromServer(conv.id, fetched);
        assertEquals("hello", value("conversation fetched", fetched).lastMsgContent);
        Got<List<Conversation>> all = new Got<>();
        alice.loadConversations(all);
        assertEquals(conv.id, value("conversations loaded", all).get(0).id);
        Got<Conversation> forUsers = new Got<>();
        alice.getConversationForUsers(singletonList("bob"), forUsers);
        assertEquals(conv.id, value("conversation for users", forUsers).id);
        Got<Integer> unread = new Got<>();
        alice.getUnreadConversationCount(unread);
        // Only bob's hello is unread for alice, so the count is 1.
        assertEquals(1, (int) value("unread count", unread));
        Got<List<Message>> info = new Got<>();
        alice.getMessagesInfo(conv.id, singletonList(msgId), info);
        assertEquals("hello", value("messages info", info).get(0).getText());

        // dave shares no conversation with alice and getUsersInfo takes no callback, so the test
        // waits for his row to appear in alice's database.
        chat.names.put("dave", "Dave");
        alice.getUsersInfo(singletonList("dave"));
        await("dave stored", () -> MessageDatabase.getInstance(alice.context).getUser("dave") != null);
        assertEquals("Dave", MessageDatabase.getInstance(alice.context).getUser("dave").getName());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void sortOrdersKeepEqualTimesEqual() {
        // lastUpdate 1 and 2 give a conversation order of newest first: newer before older is
        // negative, and two conversations both at 2 compare as 0 in all three comparators.
        Conversation older = new Conversation();
        Conversation newer = new Conversation();
        Conversation asNew = new Conversation();
        older.lastUpdate = 1;
        newer.lastUpdate = 2;
        asNew.lastUpdate = 2;
        for (Comparator order : new Comparator[]{new ConversationUpdateTimeComparator(null),
                new ConversationUpdateTimeComparatorB(null), new ConversationUpdateTimeComparatorC(null)}) {
            assertTrue(order.compare(newer, older) < 0);
            assertEquals(0, order.compare(newer, asNew));
        }
        Message first = new Message();
        Message unsent = new Message();
        Message asUnsent = new Message();
        first.setCreatedAt(1);
        // without a server time, the local one counts
        unsent.localCreatedAt = 2;
        asUnsent.setCreatedAt(2);
        Comparator order = new MessageCreatedAtComparator(null);
        // Messages run oldest first: first (createdAt 1) before unsent is negative, and unsent
        // (localCreatedAt 2) against asUnsent (createdAt 2) is 0.
        assertTrue(order.compare(first, unsent) < 0);
        assertEquals(0, order.compare(unsent, asUnsent));
    }

    @Test
    public void fileMessageIsUploadedAndOutsidersAreRefused() throws Exception {
        PushService push = (PushService) server.services.get("push");
        // The value startHttp returns becomes the port of the client's baseUrl, so the upload
        // reaches this server; the finally block stops the endpoint even when an assertion fails.
        ServerConfig.getInstance().baseUrl = "http://127.0.0.1:" + push.startHttp(0, KEY);
        try {
            MilatroClient alice = connect("alice");
            MilatroClient bob = connect("bob");
            List<Message> toBob = changedMessages(bob);
            Conversation conv = create(alice, "bob");
            File file = File.createTempFile("report", ".txt");
            Files.write(file.toPath(), "file body".getBytes());
            Message message = new Message(conv.id, Message.Type.FILE, "");
            message.setFilePath(file.getPath());
            message.setFileName("report.txt");
            send(alice, message);
            await("bob receives the file", () -> !toBob.isEmpty());
            assertEquals("report.txt", toBob.get(0).getFileName());
            // The file URL bob receives is resolved against the push service's upload directory to
            // prove the bytes arrived unchanged.
            assertEquals("file body", new String(Files.readAllBytes(new File(push.uploadDir, toBob.get(0).getFileUrl()).toPath())));

            ChatService chat = (ChatService) server.services.get("chat");
            // A conversation of bob and carol made on the server alone; alice is not in it, so her
            // send must fail with NOT_PARTICIPANT.
            String otherConv = chat.createConversation("bob", Collections.singletonList("carol"), "", false, false).id;
            Done refused = new Done();
            alice.sendMessage(new Message(otherConv, Message.Type.TEXT, "let me in"), refused);
            await("send refused", () -> refused.error != null);
            assertEquals(ChatService.NOT_PARTICIPANT, refused.error.getCode());
        } finally {
            push.stopHttp();
        }
    }
}
