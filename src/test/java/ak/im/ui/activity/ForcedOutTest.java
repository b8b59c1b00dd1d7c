package ak.im.ui.activity;

import static org.junit.Assert.assertTrue;

import org.jivesoftware.smack.ConnectionConfiguration;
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
import ak.im.sdk.manager.AccountManager2;

/** Part 7: forced out, and told why: by a second login of this device (here), by a password change (PasswordChangedOutTest). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class ForcedOutTest {
    /** alice on another client (a plain XMPP client) with this resource. */
    static XMPPTCPConnection alice(String resource) throws Exception {
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest("pw1".getBytes("UTF-8"))));
        XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setXmppDomain("localhost")
                .setHost(StandIn.ADDRESS).setPort(30148).setUsernameAndPassword("alice", md5).setResource(resource)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.ifpossible).build());
        c.setReplyTimeout(30000); // a busy machine is slow to finish TLS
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
