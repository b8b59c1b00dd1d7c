/*
 * Signs in through the login form's SMS-code path, from switching to code login to reaching
 * MainActivity. The code typed is the one StandIn issued for the phone number entered on the form.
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

/** The login form's other ways in, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class LoginJobsTest {
    @Test
    public void smsCodeLoginReachesTheMainScreen() throws Exception {
        AppDriver app = StandIn.loginForm().act("click use_code").act("type accountInput 13800000001")
                .act("click check_privacy").act("click get_code_btn").act("until Resend");
        // A one-second wait follows the Resend label before the code is typed. The code is looked
        // up for the same number entered above, so the two must match.
        app.act("wait 1000").act("type codeInput " + StandIn.smsCode("13800000001")).act("click realLogin").act("until MainActivity");
        assertEquals("MainActivity", app.activity().getClass().getSimpleName());
    }
}
