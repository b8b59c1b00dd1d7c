package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import ak.im.AppDriver;
import ak.im.StandIn;

/** The login form's "Sign up": a new phone's code login makes its account (its own JVM: LoginJobsTest logs in another). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class CodeSignUpTest {
    @Test
    public void newPhoneSignsUpByItsCode() throws Exception {
        AppDriver app = StandIn.loginForm().act("click tv_register_count_new").act("type accountInput 13900000007")
                .act("click check_privacy").act("click get_code_btn").act("until Resend");
        app.act("wait 1000").act("type codeInput " + StandIn.smsCode("13900000007")).act("click realLogin").act("until MainActivity");
        assertEquals("MainActivity", app.activity().getClass().getSimpleName());
    }
}
