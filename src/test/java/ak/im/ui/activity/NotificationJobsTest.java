/*
 * carol sends alice a friend request while alice is logged in with security mode on. alice opens
 * the request from the Notifications entry in the sessions list, checks its details and accepts
 * it, and carol then shows among her contacts.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertTrue;

import ak.im.AppDriver;
import ak.im.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

/** The notifications centre: a friend request's notice opened in its details and accepted there. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class NotificationJobsTest {
    static {
        System.setProperty("standin.users", "alice:pw1,bob:pw2,carol:pw3");
    }

    @Test
    public void aNoticeIsOpenedAndAcceptedInItsDetails() throws Exception {
        AppDriver app = StandIn.secureLogin("alice", "pw1");
        FriendRequestTest.ask("carol", "pw3", "hi alice, carol here");
        app.act("click tab_message").act("until Notifications").act("click \"Notifications\"").act("until NotificationListActivity")
                .act("until tvName: carol").act("click \"carol\"").act("until NotificationDetailsActivity");
        assertTrue(app.screen(), app.screen().contains("mTVTitleName: Friend request") && app.screen().contains("mTVName: carol"));
        // Accepting returns to the notification list, where the notice reads Accepted. The
        // one-second wait on the contacts tab gives the new contact time to show.
        app.act("click mBtnAccept").act("until NotificationListActivity").act("until Accepted");
        app.act("back").act("click tab_contacts").act("wait 1000");
        assertTrue(app.screen(), app.screen().contains("name: carol"));
    }
}
