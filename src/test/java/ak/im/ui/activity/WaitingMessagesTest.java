package ak.im.ui.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import ak.im.AppDriver;
import ak.im.StandIn;

/**
 * Texts bob (a plain XMPP client) sent while alice was away, which reach her together at her login: the last is her
 * session's last message, and opening the chat reads them (its unread count goes, bob gets the read receipts) without
 * touching the list while it lays them out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class WaitingMessagesTest {
    @Test
    @Config(qualifiers = "h900dp") // the chat shows all three
    public void textsThatWaitedLastIsTheSessionsAndOpeningTheChatReadsThem() throws Exception {
        StandIn.start();
        XMPPTCPConnection bob = StandIn.client("bob", "pw2", null);
        BlockingQueue<Message> toBob = new LinkedBlockingQueue<>();
        bob.addAsyncStanzaListener(s -> toBob.add((Message) s), StanzaTypeFilter.MESSAGE);
        bob.connect().login();
        for (int i = 1; i <= 3; i++) { // a text as the app sends it
            Message m = new Message(JidCreate.entityBareFrom("alice@localhost"), "waiting " + i);
            m.setType(Message.Type.chat);
            m.setStanzaId("w" + i);
            JivePropertiesManager.addProperty(m, "message.prop.id", "w" + i);
            JivePropertiesManager.addProperty(m, "message.prop.timestamp", String.valueOf(System.currentTimeMillis() + i));
            JivePropertiesManager.addProperty(m, "message.prop.im.msgtype", "text");
            bob.sendStanza(m);
        }
        Failures failures = new Failures();
        org.greenrobot.eventbus.EventBus.getDefault().register(failures);
        AppDriver app = StandIn.secureLogin("alice", "pw1").act("click tab_message").act("until session_unread_txt: 3");
        assertTrue(app.screen(), app.screen().contains("session_last_msg_txt: waiting 3"));
        app.act("click \"waiting 3\"").act("until ChatActivity").act("until btn_left_text: waiting 1").act("back").act("wait 500");
        assertFalse(app.screen(), app.screen().contains("session_unread_txt"));
        assertTrue(failures.seen.toString(), failures.seen.isEmpty()); // the rows read as the list binds them, the list untouched then
        Set<String> read = new HashSet<>(); // the read receipts bob gets
        for (Message r; read.size() < 3 && (r = toBob.poll(20, TimeUnit.SECONDS)) != null; )
            if ("read_receipt".equals(JivePropertiesManager.getProperty(r, "message.prop.ctrl.msgtype")))
                read.addAll(java.util.Arrays.asList(JivePropertiesManager.getProperty(r, "message.prop.read.ids").toString().split(",")));
        assertTrue(read.toString(), read.containsAll(java.util.Arrays.asList("w1", "w2", "w3")));
        bob.disconnect();
    }

    /** What the app's event subscribers threw. */
    public static class Failures {
        final java.util.List<Throwable> seen = new java.util.concurrent.CopyOnWriteArrayList<>();

        @org.greenrobot.eventbus.Subscribe
        public void on(org.greenrobot.eventbus.SubscriberExceptionEvent e) {
            seen.add(e.throwable);
        }
    }
}
