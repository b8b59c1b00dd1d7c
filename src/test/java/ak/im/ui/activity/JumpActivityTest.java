package ak.im.ui.activity;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import ak.im.AppDriver;
import ak.im.StandIn;
import ak.im.sdk.manager.UserManager;

/** The app opened from outside: a text shared by another app, and links of the app's scheme (a stranger's phone adds the user). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class JumpActivityTest {
    static {
        System.setProperty("standin.users", "alice:pw1:13800000001,bob:pw2:13800000002,carol:pw3:13800000003");
    }

    @Test
    public void sharedTextAsksForSecurityModeAndPhoneLinksOpenChats() throws Exception {
        AppDriver app = StandIn.login("alice", "pw1");
        app.start(new Intent(Intent.ACTION_SEND).setClassName("ak.im", JumpActivity.class.getName()).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "hello from another app"));
        // a share waits for the security mode (the hardware key's stand-in does not open it)
        app.act("until Turn on security mode before sharing.");
        // a friend's phone opens the chat with the friend; a stranger's: the server makes carol a contact, and her chat opens
        app.start(new Intent(Intent.ACTION_VIEW, Uri.parse("akim://open?tophonenumber=13800000002"))
                .setClassName("ak.im", JumpActivity.class.getName()));
        app.act("until tv_title: bob");
        app.start(new Intent(Intent.ACTION_VIEW, Uri.parse("akim://open?tophonenumber=13800000003"))
                .setClassName("ak.im", JumpActivity.class.getName()));
        app.act("until tv_title: carol");
        assertNotNull(UserManager.getInstance().getContacterByUserName("carol"));
    }
}
