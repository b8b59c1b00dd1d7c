/*
 * Drives the app UI through AppDriver as alice: it searches the server for carol by ID, opens her
 * profile, goes back and sends a friend request with a note, and checks the screen text at each
 * stage.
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

/** A stranger found by ID on the server stand-in (carol is not alice's friend): her profile, then a friend request. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class AddFriendTest {
    static {
        // The property is set in a static initializer, so it is in place when the class loads,
        // before any test calls StandIn.login.
        System.setProperty("standin.users", "alice:pw1,bob:pw2,carol:pw3");
    }

    @Test
    public void strangerFoundByIdShowsHerProfileAndGetsAFriendRequest() throws Exception {
        AppDriver app = StandIn.login("alice", "pw1").act("click tab_contacts_layout").act("click add_friend_or_group")
                .act("until AddUserActivity").act("click search_view").act("until SearchActivity")
                .act("type global_search_input carol").act("wait 1500").act("click view").act("until ID:carol");
        // A stranger has no remark, which the profile shows as "No remark".
        app.act("click view").act("until UserInfoActivity"); // the stranger's profile
        assertTrue(app.screen(), app.screen().contains("nickname_remark_txt: No remark"));
        // The request is sent from the search results' op button, not from the profile screen.
        app.act("back").act("until SearchActivity").act("click op_btn").act("until TipsInputActivity").act("type add_user_tips_txt hi carol")
                .act("click add_user_cfm_btn").act("wait 1000");
        assertTrue(app.screen(), app.screen().contains("Request sent"));
    }
}
