package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import ak.im.AppDriver;
import ak.im.StandIn;

/**
 * Changing the phone number: the password first, then an SMS code to the new number. ModifyPhoneActivity is
 * started by its intent (the own profile's phone row is where it belongs; nothing in the first commit starts it).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class ChangePhoneJobsTest {
    @Test
    public void newPhoneTakenWithItsSmsCode() throws Exception {
        AppDriver app = StandIn.login("alice", "pw1").act("click akey_dialog_negative")
                .act("start ModifyPhoneActivity").act("click \"Change phone number\"");
        assertEquals("IdentityVerifyActivity", app.activity().getClass().getSimpleName());
        app.act("type et_pwd wrong").act("click \"Next\"").act("wait 2000");
        assertEquals("IdentityVerifyActivity", app.activity().getClass().getSimpleName());
        app.act("type et_pwd pw1").act("click \"Next\"").act("until ChangePhoneActivity");

        app.act("click \"Confirm\"");
        assertTrue(app.screen(), app.screen().contains("Enter the phone number."));
        app.act("type et_phone 13900000009").act("click tv_sms_code").act("wait 2000");
        app.act("type et_sms_code " + StandIn.smsCode("13900000009")).act("click \"Confirm\"").act("until MainActivity");
        assertEquals("MainActivity", app.activity().getClass().getSimpleName());
    }
}
