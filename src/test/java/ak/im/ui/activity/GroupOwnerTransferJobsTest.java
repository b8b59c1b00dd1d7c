package ak.im.ui.activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import ak.im.StandIn;

/** alice hands her new group over to bob from its settings: she is one of its members then. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class GroupOwnerTransferJobsTest {
    @Test
    public void ownerHandsTheGroupOver() throws Exception {
        // The test has no assertion; the run passes only when "Leave group" shows on
        // GroupInfoActivity after the transfer is confirmed, since each wait must be met.
        StandIn.login("alice", "pw1").act("click tab_contacts_layout").act("click group_btn")
                .act("click add_friend_or_group").act("until UserListActivity").act("click \"bob\"").act("click confirm_btn")
                .act("until GroupChatActivity").act("back").act("until UserListActivity").act("back").act("until MainActivity")
                .act("click contact_btn").act("click group_btn").act("click \"Groups I manage(1)\"").act("click \"alice, bob\"").act("until NewGroupInfoActivity")
                .act("click chat_btn").act("until GroupChatActivity").act("click iv_other_op").act("until GroupInfoActivity")
                .act("click transfer_group_owner_layout").act("until UserListActivity").act("click \"bob\"")
                .act("click \"Yes\"").act("until GroupInfoActivity").act("until Leave group");
    }
}
