/*
 * Sets up three accounts in which alice is friends with bob and carol, then drives alice's app
 * through the friend picker to make a group with bob. The group's info screen is checked for the
 * joined nickname, a member count of two, and the owner's Dissolve option. A second pass through
 * the picker adds carol and expects three members. Each step waits on an activity or a text with
 * until before anything is asserted on the screen dump.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import ak.im.AppDriver;
import ak.im.StandIn;

/** A group made of a friend on the server stand-in: the picker lists every friend, the group's chat opens, its settings show the owner's group, and a friend invited there is listed at once. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class CreateGroupTest {
    @BeforeClass
    public static void accounts() {
        // Each entry is name:password:phone, and they are set in @BeforeClass so the values are in
        // place before the first login reads them.
        System.setProperty("standin.users", "alice:pw1:13800000001,bob:pw2:13800000002,carol:pw3:13800000003");
        // These pairs make both bob and carol friends of alice, which is why the picker must list
        // both.
        System.setProperty("standin.friends", "alice:bob,alice:carol");
    }

    @Test
    public void newGroupOfAFriendHasItsSettings() throws Exception {
        AppDriver app = StandIn.login("alice", "pw1").act("click tab_contacts_layout").act("click group_btn")
                .act("click add_friend_or_group").act("until UserListActivity");
        assertTrue(app.screen(), app.screen().contains("contact_name_txt: bob") && app.screen().contains("contact_name_txt: carol"));
        app.act("click \"bob\"")
                .act("click confirm_btn").act("until GroupChatActivity").act("click iv_other_op")
                .act("until GroupInfoActivity");
        assertTrue(app.screen(), app.screen().contains("group_nick_text: alice, bob"));
        // Only the prefix is matched, so any limit after the slash passes.
        assertTrue(app.screen(), app.screen().contains("Members (2/"));
        assertTrue(app.screen(), app.screen().contains("Dissolve group"));
        // The third avatar cell on the info screen opens UserListActivity, where carol is picked
        // and confirmed as a new member.
        app.act("click group_element_avatar_img#3").act("until UserListActivity").act("click \"carol\"").act("click confirm_btn")
                .act("until GroupInfoActivity");
        assertTrue(app.screen(), app.screen().contains("Members (3/"));
    }
}
