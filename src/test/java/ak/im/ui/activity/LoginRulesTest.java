package ak.im.ui.activity;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import ak.im.AppDriver;
import ak.im.StandIn;

/** The login form's checks and error paths: a short phone number, a wrong SMS code. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class LoginRulesTest {
    @Test
    public void shortPhoneIsRefusedAndAWrongCodeIsCleared() throws Exception {
        AppDriver app = StandIn.loginForm().act("click use_code").act("click check_privacy")
                .act("type accountInput 123").act("click get_code_btn");
        // 4 to 15 digits: no code is asked for a shorter number
        assertTrue(app.screen(), app.screen().contains("phone_empty_hint: ") && app.screen().contains("get_code_btn: Get code"));
        app.act("type accountInput 13800000001").act("click get_code_btn").act("until Resend")
                .act("type codeInput " + wrong(StandIn.smsCode("13800000001"))).act("click realLogin")
                .act("until Sign in with code");
        // a refused code (401): the dialog offers the code login again; cancelling clears the typed code
        app.act("click akey_dialog_negative");
        assertTrue(app.screen(), app.screen().contains("codeInput: (Enter the verification code)"));
    }

    private static String wrong(String code) {
        return code.equals("0000") ? "1111" : "0000";
    }
}
