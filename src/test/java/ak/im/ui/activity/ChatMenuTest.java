/*
 * Drives alice's app through a one-to-one chat with bob while bob's own Smack connection records
 * what reaches him. Each message stanza bob receives is queued in toBob by an async listener, and
 * the test later drains that queue to find the quoted reply and read its ref_body property. The
 * steps depend on order: the listener is attached before bob logs in, and the reply can only be
 * quoted after "hello bob" exists.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import ak.im.AppDriver;
import ak.im.StandIn;

/**
 * The long-press menu of a message in a one-to-one chat: its actions, copy, and a quoted reply, which reaches bob (a plain
 * XMPP client) with its quote; then an emoji from the input bar's panel.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class ChatMenuTest {
    @Test
    public void copyQuotedReplyAndEmoji() throws Exception {
        AppDriver app = StandIn.secureLogin("alice", "pw1");
        XMPPTCPConnection bob = StandIn.client("bob", "pw2", null);
        BlockingQueue<Message> toBob = new LinkedBlockingQueue<>();
        // The listener goes on before connect and login so no message arriving at login is missed;
        // the MESSAGE filter makes the cast to Message hold.
        bob.addAsyncStanzaListener(s -> toBob.add((Message) s), StanzaTypeFilter.MESSAGE);
        bob.connect().login();
        app.act("click tab_contacts").act("click \"bob\"").act("until NewUserInfoActivity").act("click chat_btn")
                .act("until ChatActivity").act("type chat_content hello bob").act("click chat_normal_sendbtn");
        app.act("longclick \"hello bob\"");
        assertTrue(app.screen(), app.screen().contains("Reply") && app.screen().contains("Forward") && app.screen().contains("Recall"));
        app.act("click \"Copy\"");
        assertTrue(app.screen(), app.screen().contains("[toast] Copied."));
        app.act("longclick \"hello bob\"").act("click \"Reply\"");
        assertTrue(app.screen(), app.screen().contains("alice: hello bob"));
        app.act("type chat_content quoting").act("click chat_normal_sendbtn").act("wait 500");
        // Once sent, the quote preview must leave the input bar, so "alice: hello bob" no longer
        // shows.
        assertTrue(app.screen(), app.screen().contains("btn_right_text: quoting") && !app.screen().contains("alice: hello bob"));
        Message quoted;
        // Earlier stanzas, such as "hello bob", are skipped until the body is "quoting"; a
        // 20-second poll with nothing ends the loop with quoted null.
        do quoted = toBob.poll(20, TimeUnit.SECONDS); while (quoted != null && !"quoting".equals(quoted.getBody()));
        assertEquals("hello bob", JivePropertiesManager.getProperty(quoted, "message.prop.ref_body"));
        app.act("click chat_emoji_btn").act("click \"\uD83D\uDE02\"").act("click chat_normal_sendbtn").act("wait 500"); // an emoji
        assertTrue(app.screen(), app.screen().contains("btn_right_text: \uD83D\uDE02"));
        bob.disconnect();
    }
}
