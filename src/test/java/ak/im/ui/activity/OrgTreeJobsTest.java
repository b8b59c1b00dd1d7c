package ak.im.ui.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import ak.im.AppDriver;
import ak.im.StandIn;

/** The stand-in's organisation tree (HQ, Sales under it; bob the manager of Sales, carol in HQ) browsed down to a person,
 * searched, and a person picked from it for a new group. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "h900dp")
public class OrgTreeJobsTest {
    static {
        System.setProperty("standin.users", "alice:pw1,bob:pw2,carol:pw3");
        System.setProperty("standin.more", "--departments 1:HQ,2:Sales:1 --staff bob:2:Manager,carol:1");
    }

    @Test
    public void theTreeIsBrowsedSearchedAndPickedFrom() throws Exception {
        AppDriver app = StandIn.login("alice", "pw1").act("click tab_contacts_layout").act("click add_friend_or_group")
                .act("until AddUserActivity").act("click ll_address").act("until AddressBookActivity").act("until HQ")
                .act("click \"HQ\"").act("until carol").act("wait 600").act("click \"Sales\"").act("until Manager"); // bob's duty there
        app.act("click \"bob(Friend)\"").act("until UserInfoActivity");
        // the address book's search: the people whose name holds the text, in place of the tree
        app.act("back").act("until AddressBookActivity").act("type search_enterprise_address_book car");
        for (int i = 0; i < 30 && app.screen().contains("Sales"); i++) app.act("wait 300");
        assertFalse(app.screen().contains("Sales"));
        assertTrue(app.screen().contains("carol"));
        // a new group with a person picked from the tree
        app.act("back").act("back").act("until MainActivity").act("click tab_contacts_layout").act("click group_btn")
                .act("click add_friend_or_group").act("until UserListActivity").act("click \"Organization\"").act("until AddressBookActivity")
                .act("until HQ").act("click \"HQ\"").act("until carol").act("wait 600").act("click \"carol\"").act("click \"OK (1)\"")
                .act("until GroupChatActivity");
    }
}
