/*
 * Runs alice as the app and bob as a raw Smack connection against the StandIn server, under
 * Robolectric with a paused main looper. The test sends a text from the app and reads it off bob's
 * listener queue. Bob then sends two texts and a read receipt built by fromBob, and waitFor drives
 * the looper until the app's session count and message state catch up. Last, a groupchat stanza is
 * handed straight to parseMessage to show how the app treats its own nickname coming back from a
 * room.
 */
package ak.im.sdk.manager;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import ak.im.StandIn;
import ak.im.module.ChatMessage;

/**
 * Messages between alice (the app) and bob (a plain XMPP client) through the stand-in: the app's text
 * reaches bob, received ones count as unread in their session, and a read receipt marks the sent one read; a group
 * message from her own nickname is hers.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class MessagingTest {
    private static final String ALICE = "alice@localhost";
    private static final String BOB = "bob@localhost";

    @Test
    public void messagesGoOutParseBackAndCountAsUnreadUntilRead() throws Exception {
        // Alice must be logged in first, because the MessageManager and SessionManager calls below
        // act on her account.
        StandIn.login("alice", "pw1");
        XMPPTCPConnection bob = StandIn.client("bob", "pw2", null);
        BlockingQueue<Message> toBob = new LinkedBlockingQueue<>();
        // The listener is added before login, so no message that arrives right after login is
        // missed; stanzas come in on Smack's thread, which is why a blocking queue is used.
        bob.addAsyncStanzaListener(s -> toBob.add((Message) s), StanzaTypeFilter.MESSAGE);
        bob.connect().login();

        ChatMessage sent = MessageManager.generateOneTextMessage("hello bob", "single", BOB, null, null, null);
        // blockingFirst waits for the save-and-send pipeline to emit before the test polls bob's
        // queue.
        MessageManager.saveAndSendMessages(Collections.singletonList(sent)).blockingFirst();
        Message stanza = toBob.poll(20, TimeUnit.SECONDS);
        assertEquals("hello bob", stanza.getBody());

        for (int i = 1; i <= 2; i++) bob.sendStanza(fromBob("b" + i, "text", "hi " + i, null));
        // The unread count is filled in asynchronously, so it has to be polled; two messages from
        // bob give 2.
        waitFor(() -> SessionManager.getInstance().getUnread(BOB) == 2);
        assertEquals("hi 2", MessageManager.getInstance().getOneMessageByUniqueId("b2").getContent());

        // A control message whose read IDs list the sent message's unique ID marks that message as
        // read by the peer.
        bob.sendStanza(fromBob("r1", "read_receipt", null, sent.getUniqueId()));
        waitFor(() -> "peer_read".equals(MessageManager.getInstance().getOneMessageByUniqueId(sent.getUniqueId()).getReadStatus()));
        bob.disconnect();

        Message own = new Message(JidCreate.entityBareFrom(ALICE), "mine"); // the room hands out one of my group messages again
        own.setType(Message.Type.groupchat);
        own.setFrom(JidCreate.from("g1@conference.localhost/alice"));
        // parseMessage is called directly, with no network; the resource after the room JID,
        // alice, is her own nickname.
        ChatMessage mine = MessageManager.getInstance().parseMessage(own);
        // A message from her own nickname counts as sent by her and is already read, so it adds
        // nothing to the unread count.
        assertEquals("send_message", mine.getDir());
        assertEquals("read", mine.getReadStatus());
    }

    /** A message as the app sends it: text as an im message, other kinds as control messages. */
    private static Message fromBob(String id, String type, String body, String readIds) throws Exception {
        Message m = new Message(JidCreate.entityBareFrom(ALICE), body);
        m.setType(Message.Type.chat);
        m.setStanzaId(id);
        MessageManager.addProperty(m, "message.prop.id", id);
        MessageManager.addProperty(m, "message.prop.chattype", "single");
        MessageManager.addProperty(m, "message.prop.timestamp", String.valueOf(System.currentTimeMillis()));
        // Text is tagged with the im message type property and any other type with the control
        // type property, which is what decides how the app parses it.
        MessageManager.addProperty(m, "text".equals(type) ? "message.prop.im.msgtype" : "message.prop.ctrl.msgtype", type);
        MessageManager.addProperty(m, "message.prop.read.ids", readIds);
        return m;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The deadline is 20 s of wall-clock time, checked before each round.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("not reached in 20 s");
            // In PAUSED looper mode, tasks posted to the main thread run only when the looper is
            // idled, so without this step the condition would never change.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            // The pause lets Smack and background threads make progress between checks.
            Thread.sleep(100);
        }
    }
}
