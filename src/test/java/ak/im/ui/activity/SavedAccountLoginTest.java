package ak.im.ui.activity;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import ak.im.AppDriver;
import ak.im.StandIn;
import ak.im.sdk.manager.XMPPConnectionManager;

/** A later start: the launcher logs the saved account in again by itself. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class SavedAccountLoginTest {
    @Test
    public void laterStartLogsTheSavedAccountIn() throws Exception {
        AppDriver app = StandIn.login("alice", "pw1");
        Activity first = app.activity();
        // the app exits keeping its login (its own exit task), then is started again
        new app.im.task.ExitMixinTask(first, 0).run();
        app.act("wait 1000").act("start").act("until MainActivity");
        assertNotSame(first, app.activity());
        assertTrue(XMPPConnectionManager.Companion.getInstance().isEffective());
    }
}
