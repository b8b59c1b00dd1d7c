/*
 * Logs alice in, checks that the contacts tab counts one friend, opens bob's profile, and saves
 * the remark Bobby, then waits for the profile to show it.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import ak.im.AppDriver;
import ak.im.StandIn;

/** Part 9 against the server stand-in: alice's friends list, bob's profile, and the remark she gives him. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class ContactsJobsTest {
    @Test
    public void friendsListOpensAProfileWhoseRemarkIsKept() throws Exception {
        AppDriver app = StandIn.login("alice", "pw1").act("click tab_contacts_layout").act("until bob");
        // Passing the screen dump as the assertion message shows what was displayed when the
        // header text is missing.
        assertTrue(app.screen(), app.screen().contains("mode_name: Friends (1)"));
        app.act("click \"bob\"").act("until NewUserInfoActivity");
        assertTrue(app.screen(), app.screen().contains("user_nickname_txt: bob"));
        // The remark's confirm button returns to NewUserInfoActivity, and waiting there for Bobby
        // proves that the profile shows the saved remark.
        app.act("click edit_btn").act("until UserInfoModActivity").act("type nicknameremark_input Bobby")
                .act("click nicknameremark_cfm_btn").act("until NewUserInfoActivity").act("until Bobby");
    }
}
