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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import ak.im.AppDriver;
import ak.im.StandIn;

/**
 * The ephemeral chat past the invitation, with the friend bob on another device (a plain XMPP client): bob accepts
 * alice's invitation and sets a burn time (alice's chat shows it), then hangs up (alice's chat closes); bob invites
 * alice, she accepts on the call screen (bob gets accept and heart beat) and her chat with him opens
 * and shows his message; after he hangs up, a chat that she opens later is not burnt at once.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class EphemeralChatJobsTest {
    private static final String OPS = "message.prop.ctrl.msgtype";
    private XMPPTCPConnection bob;
    private final List<Message> got = new CopyOnWriteArrayList<>();

    @Test
    public void acceptConfigHangupAndAcceptAnInvitation() throws Exception {
        AppDriver app = StandIn.secureLogin("alice", "pw1");
        bob = StandIn.client("bob", "pw2", null);
        bob.addAsyncStanzaListener(s -> got.add((Message) s), StanzaTypeFilter.MESSAGE);
        bob.connect().login();

        app.act("click tab_contacts").act("click \"bob\"").act("until NewUserInfoActivity").act("click chat_btn")
                .act("until ChatActivity").act("click chat_add_more_btn").act("click \"Unstable chat\"").act("until NewUnStableChatActivity");
        Message invite = op("unstablechat_invite");
        String chatId = (String) JivePropertiesManager.getProperty(invite, "message.prop.unstable.sessionid");
        send("accept", chatId, "alice@localhost", null);
        send("heart", chatId, "alice@localhost", null);
        send("config", chatId, "alice@localhost", "5");
        app.act("until Disappearing timer: 5 s");
        send("hangup", chatId, "alice@localhost", null);
        app.act("until ChatActivity");

        send("invite", "bob-chat-1", "bob@localhost", null);
        app.act("until UnStableInCallScreen").act("click accept_btn").act("until NewUnStableChatActivity");
        assertEquals("bob-chat-1", JivePropertiesManager.getProperty(op("unstablechat_accept"), "message.prop.unstable.sessionid"));
        op("unstablechat_heart");
        assertTrue(app.screen(), app.screen().contains("Disappearing timer"));
        Message text = new Message(JidCreate.entityBareFrom("alice@localhost"), "A word for your eyes only");
        text.setType(Message.Type.chat);
        JivePropertiesManager.addProperty(text, "message.prop.chattype", "unstable");
        JivePropertiesManager.addProperty(text, "message.prop.unstablechatowner", "bob@localhost");
        bob.sendStanza(text);
        app.act("until A word for your eyes only");
        // bob hangs up; a chat that alice opens well past the old chat's 5 s is not burnt at its first tick
        send("hangup", "bob-chat-1", "bob@localhost", null);
        app.act("until requests a secure chat");
        app.activity().finish(); // the invitation's screen, which a device would have closed on the accept (single top)
        app.act("until [ChatActivity]");
        Thread.sleep(6000);
        got.clear();
        app.act("click \"Unstable chat\"").act("until NewUnStableChatActivity");
        Thread.sleep(2500);
        assertTrue(got.stream().noneMatch(m -> "unstablechat_destroy".equals(JivePropertiesManager.getProperty(m, OPS))));
        bob.disconnect();
    }

    /** The first message bob got with that control type (waits 10 s at most). */
    private Message op(String type) throws Exception {
        for (int i = 0; i < 100; i++) {
            for (Message m : got) if (type.equals(JivePropertiesManager.getProperty(m, OPS))) return m;
            Thread.sleep(100);
        }
        throw new AssertionError("bob got no " + type);
    }

    /** A control operation of the ephemeral chat from bob to alice, as the app's UnstableChatManager sends them. */
    private void send(String op, String chatId, String owner, String setTime) throws Exception {
        Message m = new Message(JidCreate.entityBareFrom("alice@localhost"), Message.Type.chat);
        JivePropertiesManager.addProperty(m, "message.prop.type", "message.prop.type.ctrl");
        JivePropertiesManager.addProperty(m, OPS, "unstablechat_" + op);
        JivePropertiesManager.addProperty(m, "message.prop.chattype", "unstable");
        JivePropertiesManager.addProperty(m, "message.prop.unstable.sessionid", chatId);
        JivePropertiesManager.addProperty(m, "message.prop.unstablechatowner", owner);
        if (setTime != null) {
            JivePropertiesManager.addProperty(m, "message.prop.unstable.settime", setTime);
            JivePropertiesManager.addProperty(m, "message.prop.unstable.configtime",
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS ZZZ", Locale.US).format(new Date()));
        }
        bob.sendStanza(m);
    }
}
