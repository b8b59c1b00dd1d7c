package ak.im.ui.activity;

import static org.junit.Assert.assertFalse;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import ak.im.AppDriver;
import ak.im.StandIn;

/**
 * Groups that bob makes on his device (his client) with alice, who is online: the member list she has open keeps its
 * section letters when bob adds carol; when she leaves a group, it drops her from its members; when bob takes her out
 * of a group, or dissolves one, her open chat closes and her notices say so.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class GroupLeaveJobsTest {
    @BeforeClass
    public static void accounts() {
        System.setProperty("standin.users", "alice:pw1:13800000001,bob:pw2:13800000002,carol:pw3:13800000003");
        System.setProperty("standin.friends", "alice:bob,bob:carol");
    }

    @Test
    public void leftRemovedAndDissolvedGroupsGo() throws Exception {
        AppDriver app = StandIn.secureLogin("alice", "pw1");
        XMPPTCPConnection bob = StandIn.client("bob", "pw2", "peer");
        bob.connect().login();
        MultiUserChat trio = StandIn.group(bob, "trio", "alice", "hi trio"), club = StandIn.group(bob, "club", "alice", "hi club"),
                band = StandIn.group(bob, "band", "alice", "hi band");
        app.act("click tab_message").act("until session_last_msg_txt: hi band").act("click \"trio\"").act("until GroupChatActivity")
                .act("click iv_other_op").act("until GroupInfoActivity").act("click group_member_count").act("until UserListActivity");
        trio.grantMembership(JidCreate.from("carol@localhost"));
        app.act("until alphabetic_txt: C").act("back").act("until GroupInfoActivity").act("click exit_group_btn").act("click akey_dialog_positive")
                .act("until MainActivity");
        for (Affiliate a : trio.getMembers()) assertFalse(a.getJid().toString(), a.getJid().toString().startsWith("alice@"));
        app.act("click \"hi club\"").act("until GroupChatActivity");
        club.revokeMembership(JidCreate.from("alice@localhost"));
        app.act("until MainActivity").act("until You were removed from club.");
        assertFalse(app.screen(), app.screen().contains("hi club"));
        app.act("click \"hi band\"").act("until GroupChatActivity");
        band.destroy(null, null);
        app.act("until MainActivity").act("until band was dissolved.");
    }
}
