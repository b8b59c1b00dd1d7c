package ak.im.ui.activity;

import static org.junit.Assert.assertFalse;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.junit.BeforeClass;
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

    private static MultiUserChat group(XMPPTCPConnection bob, String name) throws Exception {
        MultiUserChat room = MultiUserChatManager.getInstanceFor(bob).getMultiUserChat(JidCreate.entityBareFrom(name + "@conference.localhost"));
        room.create(Resourcepart.from("bob")).makeInstant();
        room.grantMembership(JidCreate.from("alice@localhost"));
        room.invite(JidCreate.entityBareFrom("alice@localhost"), "");
        room.sendMessage("hi " + name);
        return room;
    }

    @Test
    public void leftRemovedAndDissolvedGroupsGo() throws Exception {
        AppDriver app = StandIn.secureLogin("alice", "pw1");
        XMPPTCPConnection bob = StandIn.client("bob", "pw2", "peer");
        bob.connect().login();
        MultiUserChat trio = group(bob, "trio"), club = group(bob, "club"), band = group(bob, "band");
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
