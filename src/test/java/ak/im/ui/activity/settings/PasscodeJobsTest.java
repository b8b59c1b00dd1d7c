package ak.im.ui.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import ak.im.AppDriver;
import ak.im.StandIn;
import ak.im.sdk.manager.UserManager;

/**
 * The passcode of the bound key (the phone's own): set it (twice, a mismatch first), enter it (wrong, right) to take
 * the key off; then, with a security phone, reset it by SMS codes to both phones.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class PasscodeJobsTest {
    /** Taps the digits on the passcode screen's shuffled keypad, then Confirm. */
    private static void passcode(AppDriver app, String digits) throws Exception {
        for (char c : digits.toCharArray()) app.act("click \"" + c + "\"");
        app.act("click confirm").act("wait 1000");
    }

    @Test
    public void setEnterAndResetThePasscode() throws Exception {
        AppDriver app = StandIn.login("alice", "pw1").act("click akey_dialog_positive").act("until SecuritySettingActivity")
                .act("click \"ASKey\"").act("click \"OK\"").act("wait 1500");
        app.act("click sec_mode_passcode_btn");
        passcode(app, "1234");
        passcode(app, "1235");
        assertTrue(app.screen(), app.screen().contains("The two passcodes differ."));
        passcode(app, "1234");
        passcode(app, "1234");
        assertEquals("The passcode is on.", ShadowToast.getTextOfLatestToast());
        assertTrue(UserManager.getInstance().getUserMe().getPasscodeSwitch());

        app.act("click sec_mode_passcode_btn");
        passcode(app, "1235");
        assertEquals("Setting the passcode failed.", ShadowToast.getTextOfLatestToast());
        app.act("click sec_mode_passcode_btn");
        passcode(app, "1234");
        assertTrue(app.screen(), app.screen().contains("Unbind"));
        app.act("click \"Cancel\"");

        // reset the security password: a security phone first, then codes to both phones
        app.act("click binding_phone_layout").act("type binding_phone_input_txt 13900000008")
                .act("click get_bind_phone_btn").act("wait 2000").act("type binding_get_code_txt " + StandIn.smsCode("13900000008"))
                .act("click set_btn").act("until SecuritySettingActivity");
        app.act("click reset_akey_and_password").act("click send_verification_code").act("wait 2000");
        app.act("type encrypted_phone_input_et " + StandIn.smsCode("13900000008"))
                .act("type reg_phone_input_et " + StandIn.smsCode("13800000001"));
        app.act("click reset_akey_password_btn").act("click akey_dialog_positive").act("until SecuritySettingActivity");
        assertFalse(UserManager.getInstance().getUserMe().getPasscodeSwitch());
        assertEquals("ASKey", UserManager.getInstance().getUserMe().getBindingID());
    }
}
