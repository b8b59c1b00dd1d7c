package ak.im.ui.activity;

import static org.junit.Assert.assertNotSame;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import ak.im.AppDriver;
import ak.im.StandIn;

/** The app opened from outside: a text shared by another app, and a link of the app's scheme. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class JumpActivityTest {
    @Test
    public void sharedTextAsksForSecurityModeAndALinkOpensTheApp() throws Exception {
        AppDriver app = StandIn.login("alice", "pw1");
        app.start(new Intent(Intent.ACTION_SEND).setClassName("ak.im", JumpActivity.class.getName()).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "hello from another app"));
        // a share waits for the security mode (the hardware key's stand-in does not open it)
        app.act("until Turn on security mode before sharing.");
        Activity main = app.activity();
        app.start(new Intent(Intent.ACTION_VIEW, Uri.parse("akim://open?tophonenumber=13800000002"))
                .setClassName("ak.im", JumpActivity.class.getName()));
        app.act("until MainActivity");
        assertNotSame(main, app.activity());
    }
}
