package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import ak.im.AppDriver;
import ak.im.StandIn;
import ak.im.sdk.manager.AccountManager2;

/**
 * Switch account from Mine -> Settings: the accounts logged in are listed with their server beside "Add account";
 * alice adds bob, then switches back to alice, whose saved password the form fills in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class ChangeAccountTest {
    /** Mine -> Settings -> Switch account -> row -> Confirm: the app exits (its screens finish); the user starts it again. */
    static AppDriver switchTo(AppDriver app, String row) throws Exception {
        app.act("click tab_mine").act("click ll_start_settings").act("until SettingsActivity").act("click changeAccount")
                .act("until ChangeAccountActivity");
        assertTrue(app.screen(), app.screen().contains("top: alice") && app.screen().contains("ent_name: " + StandIn.ADDRESS)
                && app.screen().contains("Add account"));
        app.act("click \"" + row + "\"").act("click akey_dialog_positive");
        // the exit runs on its own thread (Smack waits for the server to close the stream); "wait" passes no real time
        for (int i = 0; i < 100 && !app.activity().isFinishing(); i++) app.act("wait 100");
        return app.act("start").act("until accountInput");
    }

    @Test
    public void switchToAnotherAccountAndBack() throws Exception {
        AppDriver app = switchTo(StandIn.login("alice", "pw1").act("click akey_dialog_negative"), "Add account");
        app.act("type accountInput 13800000002").act("type codeInput pw2").act("click check_privacy").act("click realLogin")
                .act("until MainActivity");
        app = switchTo(app, "alice");
        assertTrue(app.screen(), app.screen().contains("accountInput: alice") && !app.screen().contains("codeInput: (")); // its saved password
        app.act("click check_privacy").act("click realLogin").act("until MainActivity");
        assertEquals("alice", AccountManager2.getInstance().getUsername());
    }
}
