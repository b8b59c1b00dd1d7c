/*
 * Opens the phone sign-up screen directly and asks for an SMS code, then switches to e-mail
 * sign-up and asks again with an address. It then enters the code, a nickname and a password, and
 * waits for MainActivity as the result of the auto login.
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

/** Sign-up by e-mail when the SMS does not come: the code goes by mail, then password and nickname, then auto login. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class EmailRegisterTest {
    @Test
    public void signUpByEmail() throws Exception {
        // The two-second waits give each code request time to finish before the next click.
        AppDriver app = StandIn.loginForm().act("start BeepRegisterActivity").act("type accountInput 13600000006")
                .act("click get_code").act("wait 2000").act("click change_sign_method").act("click to_email")
                .act("until EmailRegisterActivity").act("type accountInput carol@example.org").act("click get_code").act("wait 2000");
        // The code is looked up by the phone number, not by the e-mail address. On the password
        // screen, the field named codeInput takes the password Secret123.
        app.act("type codeInput " + StandIn.smsCode("13600000006")).act("click sign_continue").act("until BoxTalkRegisterPwdActivity")
                .act("type nickNameInput Carol").act("type codeInput Secret123").act("click sign_continue").act("until MainActivity");
        assertEquals("MainActivity", app.activity().getClass().getSimpleName());
    }
}
