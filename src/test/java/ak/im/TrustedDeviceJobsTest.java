package ak.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;


/**
 * Trusted devices from the Mine page: this phone is the main device; another device of the account (a plain
 * XMPP client logged in as alice) is forced offline from its detail, then revoked.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class TrustedDeviceJobsTest {
    private static XMPPTCPConnection otherDevice() throws Exception {
        XMPPTCPConnection c = StandIn.client("alice", "pw1", "desk");
        c.connect().login();
        return c;
    }

    @Test
    public void otherDeviceForcedOfflineThenRevoked() throws Exception {
        AppDriver app = StandIn.login("alice", "pw1").act("click akey_dialog_negative");
        XMPPTCPConnection other = otherDevice();
        String device = other.getUser().getResourceOrEmpty().toString();
        app.act("click tab_mine").act("click user_device_layout").act("wait 3000");
        // the list is asked for on each resume: a slow answer is asked for again
        for (int i = 0; i < 5 && !app.screen().contains(device); i++) app.act("back").act("click user_device_layout").act("wait 3000");
        assertTrue(app.screen().contains("Main device"));

        app.act("click \"" + device + "\"");
        assertEquals("DeviceDetailActivity", app.activity().getClass().getSimpleName());
        // offered for an online device other than the main one only (the driver would press it hidden too)
        assertTrue(app.screen(), app.find("login_out").isShown());
        app.act("click login_out").act("click akey_dialog_positive").act("until NewManageOnlineDeviceActivity");
        for (int i = 0; i < 50 && other.isConnected(); i++) Thread.sleep(100);
        assertFalse(other.isConnected());

        app.act("click \"" + device + "\"").act("click cancel_btn").act("click akey_dialog_positive")
                .act("until NewManageOnlineDeviceActivity").act("wait 1000");
        assertFalse(app.screen(), app.screen().contains(device));
    }
}
