/*
 * Logs alice into the app, then changes her password from a second Smack connection with the desk
 * resource. The app must land on UserConflictActivity with the password-changed message.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertTrue;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import ak.im.AppDriver;
import ak.im.StandIn;

/** Part 7: forced out by a password change on another device, and told why. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class PasswordChangedOutTest {
    @Test
    public void forcedOutByPasswordChangeElsewhere() throws Exception {
        AppDriver app = StandIn.login("alice", "pw1");
        XMPPTCPConnection desk = ForcedOutTest.alice("desk");
        // The password changes through XMPP in-band registration on the desk connection, not
        // through the app.
        AccountManager.getInstance(desk).changePassword("pw9");
        app.act("until UserConflictActivity");
        assertTrue(app.screen(), app.screen().contains("Your password was changed. Log in again."));
        // The desk connection is disconnected last, once the app's reaction has been checked.
        desk.disconnect();
    }
}
