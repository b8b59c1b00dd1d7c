package ak.im.ui.activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import ak.im.AppDriver;
import ak.im.StandIn;

/** My profile against the server stand-in: a new nickname, and a region picked province by city. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class ProfileJobsTest {
    @Test
    public void nicknameAndRegionShowOnMyProfile() throws Exception {
        AppDriver app = StandIn.login("alice", "pw1").act("click ll_head").act("until ProfileActivity")
                .act("click ll_nickname").act("until ModifyUserInfoActivity").act("type edit_btn Alice W")
                .act("click confirm_btn").act("until ProfileActivity").act("until user_nickname_txt: Alice W");
        app.act("click ll_address").act("until LocationProvinceActivity").act("click \"Beijing\"").act("click \"Haidian\"")
                .act("until ProfileActivity").act("until user_location_txt: Beijing Haidian");
    }
}
