package ak.im.ui.activity;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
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
import ak.smack.GroupAliasIQ;

/**
 * A group that bob makes on his device (his client: a second app can't run in one JVM) with alice, who is online: the
 * group nickname she sets is kept and shown, and bob's own (set as the app sets it) shows in her grid; when bob adds
 * carol and removes her again, alice's open chat follows the member count.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class GroupMembersChangeJobsTest {
    @BeforeClass
    public static void accounts() {
        System.setProperty("standin.users", "alice:pw1:13800000001,bob:pw2:13800000002,carol:pw3:13800000003");
        System.setProperty("standin.friends", "alice:bob,bob:carol");
    }

    @Test
    public void nicknamesAreKeptAndMembersFollowChanges() throws Exception {
        AppDriver app = StandIn.secureLogin("alice", "pw1");
        XMPPTCPConnection bob = StandIn.client("bob", "pw2", "peer");
        bob.connect().login();
        MultiUserChat room = StandIn.group(bob, "club", "alice", "hi club");
        app.act("click tab_message").act("until session_last_msg_txt: hi club").act("click \"club\"").act("until GroupChatActivity")
                .act("click iv_other_op").act("until GroupInfoActivity").act("click set_group_nickname_layout").act("until UserInfoModActivity")
                .act("type mod_info_input Ally").act("click mod_cfm_btn").act("until GroupInfoActivity").act("until my_group_nick_txt: Ally");
        bob.createStanzaCollectorAndSend(new GroupAliasIQ("club@conference.localhost", "Bobby")).nextResultOrThrow();
        app.act("until group_element_nickname: Bobby").act("back").act("until GroupChatActivity").act("until group_member_count: (2)");
        room.grantMembership(JidCreate.from("carol@localhost"));
        app.act("until group_member_count: (3)");
        room.revokeMembership(JidCreate.from("carol@localhost"));
        app.act("until group_member_count: (2)");
    }
}
