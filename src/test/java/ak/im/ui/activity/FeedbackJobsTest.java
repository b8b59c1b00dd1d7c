package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ak.im.AppDriver;
import ak.im.StandIn;

/**
 * The feedback chat as its master answers it (the stand-in's --feedback-master alice): bob (a plain XMPP client) writes
 * to the support user; alice's sessions open the feedback sessions list with his session, where she turns the AI replies
 * of all sessions on, and her answer in his feedback chat reaches bob from the support user.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class FeedbackJobsTest {
    @Test
    public void masterListsSessionsSwitchesAiAndAnswers() throws Exception {
        System.setProperty("standin.more", "--feedback-master alice");
        AppDriver app = StandIn.login("alice", "pw1").act("click akey_dialog_negative");
        XMPPTCPConnection bob = StandIn.client("bob", "pw2", null);
        List<Message> got = new CopyOnWriteArrayList<>();
        bob.addAsyncStanzaListener(s -> got.add((Message) s), StanzaTypeFilter.MESSAGE);
        bob.connect().login();
        Message help = new Message(JidCreate.entityBareFrom("operator@localhost"), Message.Type.chat);
        help.setBody("Help please");
        JivePropertiesManager.addProperty(help, "message.prop.chattype", "feedback");
        bob.sendStanza(help);

        app.act("until Help please").act("click \"Help please\"").act("until FeedSessionListActivity");
        assertTrue(app.screen(), app.screen().contains("Feedback (1)") && app.screen().contains("name: bob"));
        app.act("click ai_button").act("click \"AI replies\"").act("until AI replies turned on for all feedback sessions.");

        app.act("click \"Help please\"").act("until ChatActivity").act("type chat_content We are on it").act("click chat_normal_sendbtn");
        Message answer = null;
        for (int i = 0; i < 100 && answer == null; i++) {
            for (Message m : got) if ("We are on it".equals(m.getBody())) answer = m;
            Thread.sleep(100);
        }
        assertTrue("bob got no answer", answer != null);
        assertEquals("operator@localhost", answer.getFrom().asBareJid().toString());
        bob.disconnect();
    }
}
