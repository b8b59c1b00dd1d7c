package ak.im.ui.activity;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import ak.im.AppDriver;
import ak.im.StandIn;

/**
 * alice, owner of a new group with bob, removes bob from its member list; then she removes herself (the owner) from
 * her own message in the chat: the group is dissolved, its screens close and it is gone from her groups.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "h900dp")
public class GroupKickOwnerJobsTest {
    @Test
    public void ownerRemovesAMemberThenHerself() throws Exception {
        // The count "(1)" in the label means the group just made is the only one she manages.
        AppDriver app = StandIn.secureLogin("alice", "pw1")
                .act("click tab_contacts_layout").act("click group_btn").act("click add_friend_or_group").act("until UserListActivity")
                .act("click \"bob\"").act("click confirm_btn").act("until GroupChatActivity")
                .act("back").act("until UserListActivity").act("back").act("until MainActivity")
                .act("click contact_btn").act("click group_btn").act("click \"Groups I manage(1)\"").act("click \"alice, bob\"")
                .act("until NewGroupInfoActivity").act("click chat_btn").act("until GroupChatActivity").act("click iv_other_op")
                .act("until GroupInfoActivity").act("click group_member_count").act("until UserListActivity")
                .act("longclick \"bob\"").act("click \"Remove from group\"").act("click \"Yes\"").act("until Members (1/");
        // The newline keeps the search to a whole line ending in "bob".
        assertTrue(app.screen(), !app.screen().contains("bob\n"));
        // Waiting for "Members (1/" again makes sure the info screen has refreshed before she goes
        // back to the chat.
        app.act("back").act("until GroupInfoActivity").act("until Members (1/").act("back").act("until GroupChatActivity")
                .act("type chat_content hi all").act("click chat_normal_sendbtn").act("until btn_right_text: hi all")
                .act("longclick \"hi all\"").act("click \"Remove from group\"").act("until removing yourself dissolves")
                .act("click \"Yes\"").act("until MainActivity").act("wait 1000");
        // The heading line has no count and the group's name appears nowhere on the main screen.
        assertTrue(app.screen(), app.screen().contains("Groups I manage\n") && !app.screen().contains("alice, bob"));
    }
}
