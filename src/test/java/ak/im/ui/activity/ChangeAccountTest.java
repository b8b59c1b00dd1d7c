package ak.im.ui.activity;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import ak.im.AppDriver;
import ak.im.StandIn;

/** Switch account from Mine -> Settings: the account just logged in is listed with its server, beside "Add account". */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class ChangeAccountTest {
    @Test
    public void loggedInAccountIsListedForSwitching() throws Exception {
        AppDriver app = StandIn.login("alice", "pw1").act("click akey_dialog_negative").act("click tab_mine")
                .act("click ll_start_settings").act("until SettingsActivity").act("click changeAccount")
                .act("until ChangeAccountActivity");
        String screen = app.screen();
        assertTrue(screen, screen.contains("top: alice") && screen.contains("ent_name: " + StandIn.ADDRESS)
                && screen.contains("Add account"));
    }
}
