/*
 * Walks the phone sign-up screens in order, with each nextStep waiting for the next activity. The
 * steps are the number with privacy ticked, the code StandIn.smsCode returns for that number, a
 * password and a display name. The walk ends on the success screen.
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

/** Making an account by phone against the server stand-in (the SMS code comes from its log). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class SignUpJobsTest {
    @Test
    public void signUpByPhoneThenLogIn() throws Exception {
        AppDriver app = StandIn.loginForm().act("start InputPhoneActivity purpose=for_sign_up")
                .act("type accountInput 13900000009").act("click check_privacy").act("click nextStep").act("until InputSMSCodeActivity");
        app.act("type smsCodeInput " + StandIn.smsCode("13900000009")).act("click nextStep").act("until InputPasswordActivity")
                .act("type codeInput Secret123").act("click nextStep").act("until InputProfilesActivity")
                .act("type nameInput Carol").act("click signUp").act("until SignUpSuccessActivity");
        // The until step has already waited for this screen, and the assertion records it as the
        // test's result.
        assertEquals("SignUpSuccessActivity", app.activity().getClass().getSimpleName());
    }
}
