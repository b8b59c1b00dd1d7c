package ak.im.ui.activity;

import static org.junit.Assert.assertTrue;

import ak.im.AppDriver;
import ak.im.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

/**
 * Reporting a user from the contact's profile (a reason, a text, submitted to the server); the server's notice of
 * it in the notifications, the report history it opens, and the report withdrawn with the SMS code.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class ComplainTest {
    @Test
    public void reportAUserSeeTheHistoryAndWithdraw() throws Exception {
        AppDriver app = StandIn.secureLogin("alice", "pw1");
        app.act("click tab_contacts").act("click \"bob\"").act("until NewUserInfoActivity").act("click more_btn")
                .act("click \"Report\"").act("until ComplainActivity").act("click \"Fraud\"")
                .act("until ComplainSubmitActivity");
        app.act("type complain_content he sends ads").act("click submit").act("until Submitted.");
        assertTrue(app.activity() instanceof NewUserInfoActivity);
        assertTrue(new String(java.nio.file.Files.readAllBytes(StandIn.LOG.toPath())).contains("complain_type=cheat")); // "Fraud" is the code cheat
        app.act("back").act("click tab_message").act("until Notifications").act("click \"Notifications\"")
                .act("until NotificationListActivity").act("until Details").act("until Type: Fraud").act("click btnAgree").act("until ComplaintDetailsActivity")
                .act("until he sends ads").act("click \"Withdraw\"").act("click btn").act("wait 1000").act("type code " + StandIn.smsCode("13800000001")).act("click submit")
                .act("until Withdrawn");
    }
}
