package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import ak.im.AppDriver;
import ak.im.StandIn;

/**
 * Part 7: confirm a new trusted device at login. alice's devices need the code sent to her phone (stand-in
 * --untrusted alice): the login asks for it; a wrong code is refused in the dialog, the right one logs in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class NewDeviceTrustTest {
    @Test
    public void newDeviceConfirmedWithTheCodeSentToThePhone() throws Exception {
        System.setProperty("standin.more", "--untrusted alice");
        AppDriver app = StandIn.loginForm().act("type accountInput alice").act("type codeInput pw1").act("click check_privacy")
                .act("click realLogin").act("until A code was sent to your phone 13800000001");
        app.act("type smsCodeInput 00000").act("click akey_dialog_positive").act("until Wrong code. Enter it again.");
        app.act("type smsCodeInput " + StandIn.smsCode("13800000001")).act("click akey_dialog_positive").act("until MainActivity");
        assertEquals("MainActivity", app.activity().getClass().getSimpleName());
    }
}
