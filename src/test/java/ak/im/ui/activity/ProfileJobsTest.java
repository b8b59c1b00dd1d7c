package ak.im.ui.activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import ak.im.AppDriver;
import ak.im.StandIn;

/** My profile against the server stand-in: a new nickname, a region picked province by city, and a new duty in the
 * department that the organisation lists me in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class ProfileJobsTest {
    static {
        System.setProperty("standin.more", "--departments 1:HQ,2:Sales:1 --staff alice:2:Manager");
    }

    @Test
    public void nicknameAndRegionShowOnMyProfile() throws Exception {
        AppDriver app = StandIn.login("alice", "pw1").act("click ll_head").act("until ProfileActivity")
                .act("click ll_nickname").act("until ModifyUserInfoActivity").act("type edit_btn Alice W")
                .act("click confirm_btn").act("until ProfileActivity").act("until user_nickname_txt: Alice W");
        app.act("click ll_address").act("until LocationProvinceActivity").act("click \"Beijing\"").act("click \"Haidian\"")
                .act("until ProfileActivity").act("until user_location_txt: Beijing Haidian");
        app.act("until user_org_txt: HQ/Sales Manager").act("click ll_user_org").act("until OrganizationEditPreActivity")
                .act("click \"Manager\"").act("until OrganizationEditActivity").act("type duty_txt Director")
                .act("click input_cfm_btn").act("until OrganizationEditPreActivity").act("back")
                .act("until ProfileActivity").act("until user_org_txt: HQ/Sales Director");
        app.act("back").act("until MainActivity").act("click tab_contacts_layout").act("click add_friend_or_group") // the server's tree
                .act("until AddUserActivity").act("click ll_address").act("until AddressBookActivity").act("until HQ")
                .act("click \"HQ\"").act("until Sales").act("wait 600").act("click \"Sales\"").act("until Director");
    }
}
