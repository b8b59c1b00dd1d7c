package ak.im.ui.activity;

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
 * A group that bob made on his device (his client: a second app can't run in one JVM) with alice as its manager:
 * alice's app, logging in, lists its members from the server; as its manager she sets the days its messages are kept
 * and how often a member may speak (her role's rights come with the login sync).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class GroupMembersJobsTest {
    /** bob's client makes the group "team" as the app does (an instant room, its members granted and invited). */
    private static void bobMakesTeam() throws Exception {
        StandIn.start();
        XMPPTCPConnection c = StandIn.client("bob", "pw2", "peer");
        c.connect().login();
        MultiUserChat m = MultiUserChatManager.getInstanceFor(c).getMultiUserChat(JidCreate.entityBareFrom("team@conference.localhost"));
        m.create(Resourcepart.from("bob")).makeInstant();
        m.grantAdmin(JidCreate.from("alice@localhost"));
        m.invite(JidCreate.entityBareFrom("alice@localhost"), "");
        c.disconnect();
    }

    @Test
    public void groupMadeOnAnotherDeviceHasItsMembers() throws Exception {
        bobMakesTeam();
        AppDriver app = StandIn.login("alice", "pw1").act("wait 5000").act("click tab_contacts_layout").act("click group_btn")
                .act("click \"Groups I manage(1)\"").act("click \"team\"").act("until NewGroupInfoActivity")
                .act("click chat_btn").act("until GroupChatActivity").act("click iv_other_op").act("until GroupInfoActivity");
        assertTrue(app.screen(), app.screen().contains("Members (2/"));
        app.act("click manager_group_chat_visible").act("until SetGroupStorageDayActivity").act("type day_text 30").act("click save_btn")
                .act("until GroupInfoActivity").act("until manager_visible_day: 30 days");
        app.act("click set_group_speak_layout").act("until SetSpeakFrequencyActivity").act("click two").act("until Changed.")
                .act("back").act("until GroupInfoActivity").act("until group_speak_txt: One message every 10 seconds");
    }
}
