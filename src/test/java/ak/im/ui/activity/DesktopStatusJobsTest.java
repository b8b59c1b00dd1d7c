package ak.im.ui.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.math.BigInteger;
import java.security.MessageDigest;

import ak.im.AppDriver;
import ak.im.StandIn;

/**
 * The main screen's desktop-client status: a desktop client of the account (a plain XMPP client logged in as alice
 * with a desktop resource) shows the desktop bar on the sessions tab; its list (DeskTopListActivity) names it, and
 * signing it out there ends its session and empties the list.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class DesktopStatusJobsTest {
    @Test
    public void desktopClientShownListedAndSignedOut() throws Exception {
        AppDriver app = StandIn.login("alice", "pw1").act("click akey_dialog_negative");
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest("pw1".getBytes("UTF-8"))));
        XMPPTCPConnection desktop = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setXmppDomain("localhost")
                .setHost(StandIn.ADDRESS).setPort(30148).setUsernameAndPassword("alice", md5).setSendPresence(false)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.ifpossible).setResource("desktop.lnx.1").build());
        desktop.connect().login();
        Presence online = new Presence(Presence.Type.available);
        online.setStatus("Ubuntu 24.04");
        desktop.sendStanza(online);

        app.act("until Signed in on the desktop");
        app.act("click desktop_alert").act("until DeskTopListActivity");
        assertTrue(app.screen(), app.screen().contains("Linux") && app.screen().contains("Ubuntu 24.04"));
        app.act("click \"Linux\"").act("click \"Sign out\"").act("wait 2000");
        for (int i = 0; i < 50 && desktop.isConnected(); i++) Thread.sleep(100);
        assertFalse(desktop.isConnected());
        assertFalse(app.screen(), app.screen().contains("Ubuntu 24.04"));
    }
}
