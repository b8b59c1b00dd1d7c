/*
 * Alice, in security mode, opens an ephemeral chat with bob while no client of bob's is logged in.
 * She then signs out through Add account, and the same app logs in as bob. The invitation reaches
 * bob at login and opens UnStableInCallScreen, whose caller, status and button texts are asserted.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import ak.im.AppDriver;
import ak.im.StandIn;

/** An ephemeral chat's invitation rings on the friend's incoming call screen (delivered when he logs in). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class EphemeralCallTest {
    @Test
    public void invitationShowsTheCallScreen() throws Exception {
        AppDriver app = StandIn.secureLogin("alice", "pw1")
                .act("click tab_contacts").act("click \"bob\"").act("until NewUserInfoActivity").act("click chat_btn")
                .act("until ChatActivity").act("click chat_add_more_btn").act("click \"Unstable chat\"").act("until NewUnStableChatActivity");
        // Three backs leave the ephemeral chat, the chat and the profile for MainActivity, and the
        // positive button of the Add account dialog signs alice out.
        app.act("back").act("back").act("back").act("until MainActivity").act("click tab_mine").act("click ll_start_settings").act("until SettingsActivity")
                .act("click changeAccount").act("until ChangeAccountActivity").act("click \"Add account\"").act("click akey_dialog_positive");
        Thread.sleep(8000); // the sign-out closes the XMPP session
        // start relaunches the app, which now shows the login form, so the wait is for its account
        // field.
        app.act("start").act("until accountInput");
        // 13800000002 is bob's phone number, and the field named codeInput takes his password pw2
        // here.
        app.act("type accountInput 13800000002").act("type codeInput pw2").act("click check_privacy").act("click realLogin")
                .act("until UnStableInCallScreen");
        assertTrue(app.screen(), app.screen().contains("tv_caller: alice") && app.screen().contains("call_status_txt: requests a secure chat")
                && app.screen().contains("accept_btn: Accept") && app.screen().contains("reject_btn: Decline"));
    }
}
