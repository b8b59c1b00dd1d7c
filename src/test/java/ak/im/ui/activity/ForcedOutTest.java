package ak.im.ui.activity;

import static org.junit.Assert.assertTrue;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;


import ak.im.AppDriver;
import ak.im.StandIn;
import ak.im.sdk.manager.AccountManager2;

/** Part 7: forced out, and told why: by a second login of this device (here), by a password change (PasswordChangedOutTest). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class ForcedOutTest {
    /** alice on another client (a plain XMPP client) with this resource. */
    static XMPPTCPConnection alice(String resource) throws Exception {
        XMPPTCPConnection c = StandIn.client("alice", "pw1", resource);
        c.connect().login();
        return c;
    }

    /** The same device logs in again elsewhere (another client with this device's resource): this session ends and says why. */
    @Test
    public void forcedOutBySecondLoginOfThisDevice() throws Exception {
        AppDriver app = StandIn.login("alice", "pw1");
        XMPPTCPConnection again = alice(AccountManager2.getInstance().getResource());
        app.act("until UserConflictActivity");
        assertTrue(app.screen(), app.screen().contains("Your account has logged in again on this device."));
        again.disconnect();
    }
}
