package ak.im.ui.activity;

import static org.junit.Assert.assertTrue;

import ak.im.AppDriver;
import ak.im.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

/** The daily sign-in (check-in) of a group made from the app's start: sign in, the calendar's counts, ranking, settings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class GroupSignInTest {
    @Test
    public void dailySignInCalendarRankingAndSettings() throws Exception {
        AppDriver app = StandIn.secureLogin("alice", "pw1");
        GroupTasksTest.newGroup(app);
        // the group's settings turn check-in on
        app.act("click iv_other_op").act("until GroupInfoActivity").act("click sign_group_layout").act("until SignSettingActivity")
                .act("click sign_function_btn").act("click sureBtn").act("until GroupInfoActivity");
        assertTrue(app.screen(), app.screen().contains("Check-in settings saved.") && app.screen().contains("group_sign_status: Check-in on"));
        // the chat's grid now offers check-in: check in, the calendar's counts
        app.act("back").act("until GroupChatActivity").act("click chat_add_more_btn").act("click \"Check in\"").act("until signBtn")
                .act("click signBtn").act("until Checked in at");
        assertTrue(app.screen().contains("sign_cumulative: 1"));
        app.act("click rank").act("until SignRankListActivity").act("until 1 days in total");
        assertTrue(app.screen().contains("rank_positin: 1"));
    }
}
