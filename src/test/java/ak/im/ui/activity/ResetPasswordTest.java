/*
 * Takes a forgotten password through the reset screens and then the login form. A phone number
 * asks for a code, and the code StandIn.smsCode returns for that number is entered with the new
 * password twice. The login form then accepts the number with the new password.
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

/** A forgotten password reset by an SMS code (from the stand-in's log), then a login with the new one. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class ResetPasswordTest {
    @Test
    public void resetForgottenPassword() throws Exception {
        AppDriver app = StandIn.loginForm().act("start BonchatForgetPwdActivity")
                .act("type phone_input 13800000002").act("click get_code").act("wait 2000");
        // The code is read only after the two-second wait, so the code that get_code asked for has
        // had time to be issued.
        app.act("type code_Input " + StandIn.smsCode("13800000002")).act("type new_pwd_1 New12345").act("type new_pwd_2 New12345")
                .act("click confirm_btn").act("until AKeyLauncherActivity");
        // The new password goes into codeInput, the field the other tests also fill with a
        // password on this form.
        app.act("type accountInput 13800000002").act("type codeInput New12345").act("click check_privacy").act("click realLogin")
                .act("until MainActivity");
        assertEquals("MainActivity", app.activity().getClass().getSimpleName());
    }
}
