/*
 * Drives the sign-up screens through AppDriver from the login form: phone number and SMS code,
 * then nickname and password, and ends on MainActivity once the new account is logged in.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import ak.im.AppDriver;
import ak.im.StandIn;

/** The one-screen sign-up (phone and SMS code, then password and nickname), which logs the new account in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class BeepRegisterTest {
    @Test
    public void signUpThenAutoLogin() throws Exception {
        // The wait gives the code request time to reach the server before the code is read back.
        AppDriver app = StandIn.loginForm().act("start BeepRegisterActivity").act("type accountInput 13700000007")
                .act("click get_code").act("wait 2000");
        // StandIn.smsCode returns the code issued for that number; the privacy box must be ticked
        // before continuing.
        app.act("type codeInput " + StandIn.smsCode("13700000007")).act("click check_privacy").act("click sign_continue")
                .act("until BeepInputDataActivity").act("type nickNameInput Dave").act("type codeInput Secret123")
                .act("click sign_continue").act("until MainActivity");
        assertEquals("MainActivity", app.activity().getClass().getSimpleName());
    }
}
