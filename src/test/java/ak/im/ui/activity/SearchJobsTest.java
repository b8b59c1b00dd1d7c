/*
 * Configures the server's users, friendships, one department and bob's place in it before the test
 * runs, then searches from the main screen. It first searches for a name, then, after carol gets a
 * remark through her profile, searches for that remark and checks which detail lines the result
 * rows carry.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import ak.im.AppDriver;
import ak.im.StandIn;

/**
 * The main screen's global search against the server stand-in: a friend's name finds the contact; a contact found
 * by his remark alone shows no organisation line of the row shown before.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class SearchJobsTest {
    static {
        // Each entry is name:password with an optional phone number, and carol has no phone
        // number.
        System.setProperty("standin.users", "alice:pw1:13800000001,bob:pw2:13800000002,carol:pw3");
        System.setProperty("standin.friends", "alice:bob,alice:carol");
        // Department 1 is named HQ and bob is on its staff, which gives his search row the line
        // tv_org: HQ.
        System.setProperty("standin.more", "--departments 1:HQ --staff bob:1");
    }

    @Test
    public void globalSearchFindsAContact() throws Exception {
        AppDriver app = StandIn.login("alice", "pw1").act("click beepSearch").act("until SearchActivity")
                .act("type global_search_input bo").act("until display_name_txt: bob");
        assertTrue(app.screen(), app.screen().contains("search_category_title: Contacts") && app.screen().contains("tv_org: HQ"));
        // Searching for "bo" again brings up bob's row with its organisation line, and only then
        // is "ze" typed, so Zed's row replaces a row that had one.
        app.act("back").act("until MainActivity").act("click tab_contacts_layout").act("until carol").act("click \"carol\"")
                .act("until NewUserInfoActivity").act("click edit_btn").act("until UserInfoModActivity").act("type nicknameremark_input Zed")
                .act("click nicknameremark_cfm_btn").act("until NewUserInfoActivity").act("until Zed").act("back").act("until MainActivity")
                .act("click beepSearch").act("until SearchActivity").act("type global_search_input bo").act("until display_name_txt: bob")
                .act("type global_search_input ze").act("until display_name_txt: Zed");
        // No row on screen carries tv_org, so the organisation line shown for bob does not stay on
        // Zed's row.
        assertFalse(app.screen(), app.screen().contains("tv_org"));
    }
}
