package ak.im.ui.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import ak.im.AppDriver;
import ak.im.StandIn;

/**
 * Special attention in a group: bob and carol (their clients: a second app can't run in one JVM) talk in bob's group
 * "team" with alice in it; alice watches bob from the members list, then puts him under special attention from his
 * message in the chat: the group's attention list shows him, and the attention view (from that list or the group's
 * settings) shows bob's message but not carol's until she leaves it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class SpecialAttentionJobsTest {
    static {
        System.setProperty("standin.users", "alice:pw1,bob:pw2,carol:pw3");
    }

    /** user's client joins team@conference.localhost (bob makes it, with alice and carol its members) and says text there. */
    private static void say(String user, String password, String text) throws Exception {
        XMPPTCPConnection c = StandIn.client(user, password, "peer");
        c.connect().login();
        MultiUserChat m = MultiUserChatManager.getInstanceFor(c).getMultiUserChat(JidCreate.entityBareFrom("team@conference.localhost"));
        if (user.equals("bob")) {
            m.create(Resourcepart.from(user)).makeInstant();
            m.grantMembership(JidCreate.from("alice@localhost"));
            m.grantMembership(JidCreate.from("carol@localhost"));
            m.invite(JidCreate.entityBareFrom("alice@localhost"), "");
        } else {
            m.join(Resourcepart.from(user));
        }
        m.sendMessage(text);
        Thread.sleep(300);
        c.instantShutdown();
    }

    @Test
    public void watchedMemberAloneShowsInTheAttentionView() throws Exception {
        StandIn.start();
        say("bob", "pw2", "hello from bob");
        say("carol", "pw3", "hello from carol");
        AppDriver app = StandIn.login("alice", "pw1").act("click tab_contacts_layout").act("click group_btn").act("until Groups I joined(1)")
                .act("click \"Groups I joined(1)\"").act("click \"team\"").act("until NewGroupInfoActivity");
        // one member watched from the members list: his messages only, until the view is left
        app.act("click group_member_layout").act("until NewGroupMemberListActivity").act("click more_btn")
                .act("click \"Showing only messages of him\"").act("until GroupChatActivity").act("until hello from bob");
        assertFalse(app.screen(), app.screen().contains("hello from carol"));
        app.act("click tv_title_back").act("until hello from carol");
        // bob under special attention from his message in the chat; the group's attention list shows him
        app.act("longclick \"hello from bob\"").act("click \"Add to special attention\"").act("wait 1000").act("back").act("back")
                .act("until NewGroupInfoActivity").act("click following_layout").act("until NewGroupMemberListActivity");
        assertTrue(app.screen(), app.screen().contains("name_txt: bob") && !app.screen().contains("name_txt: carol"));
        // the attention view: bob's message only, until it is left
        app.act("click to_message").act("until GroupChatActivity").act("until hello from bob");
        assertFalse(app.screen(), app.screen().contains("hello from carol"));
        app.act("click tv_title_back").act("until hello from carol");
        // the same view from the group's settings (the old screen)
        app.act("click iv_other_op").act("until GroupInfoActivity").act("click tv_special_att").act("until GroupChatActivity")
                .act("until hello from bob");
        assertFalse(app.screen(), app.screen().contains("hello from carol"));
    }
}
