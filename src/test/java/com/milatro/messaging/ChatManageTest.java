/*
 * Tests conversation management: adding and removing participants, leaving, deleting, revoking,
 * editing and pinning messages, report ordering, replies that lack optional fields, and renaming,
 * roles, user info, typing, blocking, attributes and conversation deletion. Several connected
 * clients act as alice, bob and carol; each client's local MessageDatabase is read through db(),
 * and the stub ChatService and ChatManageService show the server side. Callbacks use ChatTest's
 * Got and Done collectors. The value and ok helpers wait for a delivered value or success.
 * changes() records what a client's change listener receives.
 */
package com.milatro.messaging;

import com.milatro.ClientTestBase;
import com.milatro.MilatroClient;
import com.milatro.messaging.ChatTest.Done;
import com.milatro.messaging.ChatTest.Got;
import com.milatro.messaging.listeners.UserTypingEventListener;

import chat.data.MessageDatabase;
import core.RequestSender;
import core.CallbackRegistry;
import protocol.PacketType;
import stubserver.ChatManageService;
import stubserver.ChatService;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ChatManageTest extends ClientTestBase {

    private static MessageDatabase db(MilatroClient client) {
        return MessageDatabase.getInstance(client.context);
    }

    private ChatService chat() {
        return (ChatService) server.services.get("chat");
    }

    private static <T> T value(String what, Got<T> got) {
        // On an error the value stays null, so callers that expect a refusal wait on got.error
        // instead.
        await(what, () -> got.value != null);
        return got.value;
    }

    private static void ok(String what, Done done) {
        await(what, () -> done.ok);
    }

    private static Conversation create(MilatroClient client, List<String> with, boolean isGroup) {
        Got<Conversation> created = new Got<>();
        // The conversation is named "team", and the fourth argument is the opposite of isGroup.
        client.createConversation(with, "team", isGroup, !isGroup, created);
        return value("conversation created", created);
    }

    /** What the client's change listener hears of from now on. */
    private static List<Object> changes(MilatroClient client) {
        List<Object> changes = new CopyOnWriteArrayList<>();
        // A change with no object is stored as the string "null", which the pin test checks for.
        client.changeEventListener = change -> changes.add(change.getObject() != null ? change.getObject() : "null");
        return changes;
    }

    private static Message send(MilatroClient client, String convId, String text) {
        Message message = new Message(convId, Message.Type.TEXT, text);
        Done sent = new Done();
        client.sendMessage(message, sent);
        ok("message sent", sent);
        return message;
    }

    @Test
    public void participantsAreAddedAndRemovedAndWhoRemovesItselfLeaves() {
        MilatroClient alice = connect("alice");
        MilatroClient bob = connect("bob");
        Conversation conv = create(alice, singletonList("bob"), true);
        List<Object> toBob = changes(bob);

        Got<List<User>> added = new Got<>();
        alice.addParticipants(conv.id, singletonList("carol"), added);
        // The reply lists the users actually added, here just carol.
        assertEquals("carol", value("carol added", added).get(0).getUserId());
        await("bob hears the add", () -> toBob.stream().anyMatch(o -> o instanceof Conversation
                && ((Conversation) o).getParticipants().stream().anyMatch(u -> u.getUserId().equals("carol"))));
        // The creator's local copy now holds alice, bob and carol.
        assertEquals(3, db(alice).getConversation(conv.id, "alice").getParticipants().size());
        Got<List<User>> removed = new Got<>();
        alice.removeParticipants(conv.id, singletonList("carol"), removed);
        assertEquals("carol", value("carol removed", removed).get(0).getUserId());
        assertEquals(2, db(alice).getConversation(conv.id, "alice").getParticipants().size());
        // Removing someone else leaves the remover's state as DEFAULT; only removing oneself,
        // below, gives LEFT.
        assertEquals(Conversation.State.DEFAULT, db(alice).getConversation(conv.id, "alice").state);

        // bob fetches the conversation from the server and waits for it before removing himself.
        value("bob has the conversation", fetch(bob, conv.id));
        Got<List<User>> left = new Got<>();
        bob.removeParticipants(conv.id, singletonList("bob"), left);
        value("bob removed himself", left);
        assertEquals(Conversation.State.LEFT, db(bob).getConversation(conv.id, "bob").state);
        assertFalse(chat().conversation(conv.id).participants.containsKey("bob"));

        Got<List<User>> refused = new Got<>();
        // bob is no longer a participant, so even adding himself back is refused with
        // NOT_PARTICIPANT.
        bob.addParticipants(conv.id, singletonList("bob"), refused);
        await("outsider refused", () -> refused.error != null);
        assertEquals(ChatService.NOT_PARTICIPANT, refused.error.getCode());
    }

    private static Got<Conversation> fetch(MilatroClient client, String convId) {
        Got<Conversation> fetched = new Got<>();
        client.getConversationFromServer(convId, fetched);
        return fetched;
    }

    @Test
    public void messagesAreDeletedRevokedEditedAndPinnedAndReportsNeverGoBack() throws Exception {
        MilatroClient alice = connect("alice");
        MilatroClient bob = connect("bob");
        List<Object> toAlice = changes(alice);
        Conversation conv = create(alice, singletonList("bob"), false);
        Message one = send(alice, conv.id, "one");
        Message two = send(alice, conv.id, "two");
        Message three = send(alice, conv.id, "three");
        // bob must hold all three messages locally before reports are sent on them.
        await("bob has all", () -> db(bob).getConversation(conv.id, "bob") != null
                && db(bob).getMessage(conv.id, three.getId(), "bob", false) != null);

        // A delivered report arriving after the read one leaves the message READ.
        Message bobsTwo = db(bob).getMessage(conv.id, two.getId(), "bob", false);
        bob.markRead(bobsTwo, new Done());
        await("two read", () -> db(alice).getMessage(conv.id, two.getId(), "alice", false).getState() == Message.State.READ);
        // A raw delivered report (1) is sent after the read report; three's READ report, sent
        // after it, is waited on before two's state is checked.
        RequestSender.sendMessageReport(bob, CallbackRegistry.nextRequestId(), bobsTwo, 1);
        bob.markRead(db(bob).getMessage(conv.id, three.getId(), "bob", false), new Done());
        await("three read", () -> db(alice).getMessage(conv.id, three.getId(), "alice", false).getState() == Message.State.READ);
        assertEquals(Message.State.READ, db(alice).getMessage(conv.id, two.getId(), "alice", false).getState());

        Done deleted = new Done();
        // Deleting removes only alice's copy: bob keeps it, and alice's last-message preview falls
        // back to "two".
        alice.deleteMessages(conv.id, singletonList(three.getId()), deleted);
        ok("newest deleted", deleted);
        assertNull(db(alice).getMessage(conv.id, three.getId(), "alice", false));
        assertEquals("two", db(alice).getConversation(conv.id, "alice").lastMsgContent);
        assertTrue(db(bob).getMessage(conv.id, three.getId(), "bob", false) != null);

        Done revoked = new Done();
        // Revoking keeps the message on both sides but marks it deleted.
        alice.revokeMessages(conv.id, singletonList(two.getId()), revoked);
        ok("two revoked", revoked);
        await("bob's two revoked", () -> db(bob).getMessage(conv.id, two.getId(), "bob", false).deleted);
        await("alice's two revoked", () -> db(alice).getMessage(conv.id, two.getId(), "alice", false).deleted);
        Got<List<Message>> loaded = new Got<>();
        bob.getMessages(conv.id, loaded);
        for (Message m : value("bob's messages loaded", loaded)) {
            // Only two is deleted; the message text serves as the assertion label.
            assertEquals(m.getText(), m.getId().equals(two.getId()), m.deleted);
        }

        Done edited = new Done();
        alice.editMessage(one, "one!", edited);
        await("one edited", () -> edited.ok && "one!".equals(db(alice).getMessage(conv.id, one.getId(), "alice", false).getText())
                && "one!".equals(db(bob).getMessage(conv.id, one.getId(), "bob", false).getText()));

        // Alice has no copy of this conversation: its pin notice changes nothing.
        ChatService.Conversation unstored = chat().createConversation("bob", singletonList("alice"), "", false, false);
        Message elsewhere = new Message(unstored.id, Message.Type.TEXT, "x");
        // The message is added directly to the stub conversation so the pin refers to a real id.
        elsewhere.id = chat().addMessage(unstored, "bob", 0, new JSONObject().put("content", "x"), null).id;
        bob.pinMessage(elsewhere, true, null);
        Done pinned = new Done();
        bob.pinMessage(db(bob).getMessage(conv.id, one.getId(), "bob", false), true, pinned);
        await("alice sees the pin", () -> pinned.ok && one.getId().equals(db(alice).getConversation(conv.id, "alice").pinMsgId));
        await("bob sees the pin", () -> one.getId().equals(db(bob).getConversation(conv.id, "bob").pinMsgId));
        assertNull(db(alice).getConversation(unstored.id, "alice"));
        // Neither a "null" change nor a change for the unstored conversation may reach alice.
        assertTrue(toAlice.stream().noneMatch(o -> "null".equals(o) || o instanceof Conversation && unstored.id.equals(((Conversation) o).id)));
        Done unpinned = new Done();
        alice.pinMessage(one, false, unpinned);
        // Unpinning sets pinMsgId to "" in both local copies.
        await("unpinned", () -> unpinned.ok && "".equals(db(alice).getConversation(conv.id, "alice").pinMsgId)
                && "".equals(db(bob).getConversation(conv.id, "bob").pinMsgId));

        Message ghost = new Message(conv.id, Message.Type.TEXT, "");
        ghost.id = "no-such-message";
        Done refused = new Done();
        alice.pinMessage(ghost, true, refused);
        await("unknown message refused", () -> refused.error != null);
        // Pinning an id the stub never stored is refused with UNKNOWN_MESSAGE.
        assertEquals(ChatManageService.UNKNOWN_MESSAGE, refused.error.getCode());
    }

    @Test
    public void repliesWithoutTheirOptionalFieldsStillReachTheListener() throws Exception {
        MilatroClient alice = connect("alice");
        Got<List<User>> added = new Got<>();
        int addId = CallbackRegistry.nextRequestId();
        // A Got registered under a fresh request id receives an ADD_PARTICIPANTS reply that has no
        // user list, and must deliver an empty list.
        alice.callbackListeners.put(addId, added);
        server.sendTo("alice", PacketType.ADD_PARTICIPANTS, new JSONObject().put("r", 0).put("requestId", addId).put("convId", "c"));
        assertTrue(value("nobody added", added).isEmpty());

        Done pinned = new Done();
        int pinId = CallbackRegistry.nextRequestId();
        CallbackRegistry.statusListeners.put(pinId, pinned);
        // A non-zero r is passed on as the error code, here 2.
        server.sendTo("alice", PacketType.CHAT_PIN_MESSAGE, new JSONObject().put("r", 2).put("requestId", pinId).put("isPin", true));
        await("pin refused", () -> pinned.error != null);
        assertEquals(2, pinned.error.getCode());
    }

    @Test
    public void conversationIsRenamedRolesUserInfoTypingBlockingAttributesAndDeletion() {
        MilatroClient alice = connect("alice");
        MilatroClient bob = connect("bob");
        MilatroClient carol = connect("carol");
        Conversation conv = create(alice, asList("bob", "carol"), true);

        // The name is changed on the local object first; updateConversation sends it to the
        // server.
        conv.setName("renamed");
        Done renamed = new Done();
        alice.updateConversation(conv, renamed);
        await("renamed", () -> renamed.ok && "renamed".equals(db(alice).getConversation(conv.id, "alice").name));
        assertEquals("renamed", chat().conversation(conv.id).name);
        await("the others hear the rename", () -> db(bob).getConversation(conv.id, "bob") != null
                && "renamed".equals(db(bob).getConversation(conv.id, "bob").name)
                && db(carol).getConversation(conv.id, "carol") != null);

        Done role = new Done();
        alice.setRole(conv.id, "bob", User.Role.ADMIN, role);
        await("bob is admin", () -> role.ok && db(alice).getConversation(conv.id, "alice").getParticipants().stream()
                .anyMatch(u -> u.getUserId().equals("bob") && u.getRole() == User.Role.ADMIN));

        Done info = new Done();
        alice.updateUserInfo("Alice A.", "http://avatars/alice.png", info);
        ok("info updated", info);
        List<String> typing = new CopyOnWriteArrayList<>();
        bob.typingListener = new UserTypingEventListener() {
            public void onTyping(Conversation c, User user) {
                typing.add("begin " + user.getName() + " in " + c.name);
            }

            public void onEndTyping(Conversation c, User user) {
                typing.add("end " + user.getName() + " in " + c.name);
            }
        };
        // A null status listener is accepted for typing events.
        alice.beginTyping(conv.id, null);
        alice.endTyping(conv.id, null);
        await("bob saw alice typing", () -> typing.size() == 2);
        // bob's typing events carry alice's updated name and the renamed conversation.
        assertEquals(asList("begin Alice A. in renamed", "end Alice A. in renamed"), typing);
        assertEquals("http://avatars/alice.png", db(bob).getUser("alice").getAvatarUrl());

        Done blocked = new Done();
        bob.blockUser("alice", blocked);
        ok("alice blocked", blocked);
        typing.clear();
        Done typed = new Done();
        alice.beginTyping(conv.id, typed);
        // alice's typing is acknowledged before carol's is sent, so carol's event arriving alone
        // shows that alice's was dropped for bob.
        ok("alice typing", typed);
        carol.beginTyping(conv.id, null);
        await("bob saw carol typing", () -> !typing.isEmpty());
        assertEquals(singletonList("begin carol in renamed"), typing);

        Done attribute = new Done();
        alice.changeAttribute("status", "busy", attribute);
        ok("attribute changed", attribute);
        // The stub stores attributes per user, keyed by attribute name.
        assertEquals("busy", ((ChatManageService) server.services.get("chatManage")).attributes.get("alice").get("status"));

        Done deleted = new Done();
        alice.deleteConversation(conv.id, deleted);
        ok("conversation deleted", deleted);
        // Deleting removes alice's local copy and also drops her from the server's participants.
        assertNull(db(alice).getConversation(conv.id, "alice"));
        assertFalse(chat().conversation(conv.id).participants.containsKey("alice"));
    }
}
