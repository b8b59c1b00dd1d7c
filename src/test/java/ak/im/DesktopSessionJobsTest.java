package ak.im;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;


/**
 * Desktop sessions: a desktop client of the account (a plain XMPP client logged in as alice with a desktop
 * resource) is listed on the desktop sessions screen (started by its intent) and signed out by a long press.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class DesktopSessionJobsTest {
    @Test
    public void desktopSessionListedAndSignedOut() throws Exception {
        AppDriver app = StandIn.login("alice", "pw1").act("click akey_dialog_negative");
        XMPPTCPConnection desktop = StandIn.client("alice", "pw1", "desktop.lnx.1");
        desktop.connect().login();

        app.act("start ak.im.ui.activity.settings.ManageOnlineSessionsActivity").act("wait 2000");
        assertTrue(app.screen(), app.screen().contains("Linux") && app.screen().contains("IP:127.0.0.1"));
        app.act("longclick \"Linux\"").act("click akey_dialog_positive").act("wait 2000");
        for (int i = 0; i < 50 && desktop.isConnected(); i++) Thread.sleep(100);
        assertFalse(desktop.isConnected());
        assertFalse(app.screen(), app.screen().contains("Linux"));
    }
}
