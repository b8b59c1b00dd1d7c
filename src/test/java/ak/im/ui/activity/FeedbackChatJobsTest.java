/*
 * Starts the server with alice as feedback master and connects her as a plain client that records
 * every message it gets. It then logs the app in as bob by phone and sends a line from his
 * Feedback chat. The test polls alice's messages for that line and checks that it came from bob.
 * It then replies with a feedback-typed message and waits for the reply in bob's chat.
 */
package ak.im.ui.activity;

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

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ak.im.AppDriver;
import ak.im.StandIn;

/**
 * The feedback chat as a user has it (the stand-in's --feedback-master alice, a plain XMPP client here): bob opens
 * Feedback on the Me tab, his message reaches alice from him, and her answer shows in his feedback chat.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class FeedbackChatJobsTest {
    @Test
    public void userWritesToSupportAndGetsTheAnswer() throws Exception {
        // The property is set before start so the server reads it when it launches.
        System.setProperty("standin.more", "--feedback-master alice");
        // The server is started here because alice's client has to connect before the app logs in.
        StandIn.start();
        XMPPTCPConnection alice = StandIn.client("alice", "pw1", null);
        // A copy-on-write list is used because Smack's listener adds to it from its own thread
        // while the test thread iterates it.
        List<Message> got = new CopyOnWriteArrayList<>();
        alice.addAsyncStanzaListener(s -> got.add((Message) s), StanzaTypeFilter.MESSAGE);
        alice.connect().login();

        AppDriver app = StandIn.login("13800000002", "pw2").act("click tab_mine").act("click contact_feedback_layout")
                .act("until ChatActivity").act("type chat_content Hello support").act("click chat_normal_sendbtn");
        Message help = null;
        // Polls every 100 ms for at most 10 s; if several messages match, the last one found is
        // kept.
        for (int i = 0; i < 100 && help == null; i++) {
            for (Message m : got) if ("Hello support".equals(m.getBody())) help = m;
            Thread.sleep(100);
        }
        // The bare JID must be bob's, which shows that the phone login 13800000002 is bob's
        // account.
        assertTrue("alice got no feedback", help != null && "bob@localhost".equals(help.getFrom().asBareJid().toString()));
        Message answer = new Message(help.getFrom().asBareJid(), Message.Type.chat);
        answer.setBody("We are on it");
        // Marks the reply with the feedback chat type, the same type that bob's feedback chat
        // uses.
        JivePropertiesManager.addProperty(answer, "message.prop.chattype", "feedback");
        alice.sendStanza(answer);
        app.act("until We are on it");
        assertTrue(app.screen(), app.screen().contains("Feedback to"));
        alice.disconnect();
    }
}
