/*
 * Checks the password-change form reached from alice's security settings. Mismatched new
 * passwords, a wrong old password and a refused new password each leave the form open with their
 * own outcome. Only a valid change returns to SecuritySettingActivity with a confirmation toast.
 * security() reaches the form's parent screen, and change() fills in the form and submits it.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import ak.im.AppDriver;
import ak.im.StandIn;

/**
 * Changing the sign-in password from the security settings, with the rules its
 * input must meet. The sign-in password changes on the stand-in, so it comes last in a class of its own JVM.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class ModifyPasswordJobsTest {
    private static AppDriver security() throws Exception {
        return StandIn.login("alice", "pw1").act("click akey_dialog_negative").act("click tab_mine")
                .act("click ll_start_settings").act("click security_setting_txt");
    }

    private static void change(AppDriver app, String old, String new1, String new2) throws Exception {
        // The two-second wait after modify_btn gives the submission time before the toast or the
        // current activity is checked.
        app.act("type old_password_input_txt " + old).act("type new_pwd_1 " + new1).act("type new_pwd_2 " + new2)
                .act("click modify_btn").act("wait 2000");
    }

    @Test
    public void signInPasswordRulesThenChange() throws Exception {
        AppDriver app = security().act("click tv_modify_pwd");
        change(app, "pw1", "Newpass123", "Newpass124");
        assertEquals("The new passwords do not match.", ShadowToast.getTextOfLatestToast());
        change(app, "wrong", "Newpass123", "Newpass123");
        assertEquals("wrong password", ShadowToast.getTextOfLatestToast());
        // An all-lowercase new password is refused: the form stays open. No toast text is checked
        // for this case.
        change(app, "pw1", "newpass", "newpass");
        assertEquals("ModifyPasswordActivity", app.activity().getClass().getSimpleName());
        change(app, "pw1", "Newpass123", "Newpass123");
        assertEquals("Password changed.", ShadowToast.getTextOfLatestToast());
        assertEquals("SecuritySettingActivity", app.activity().getClass().getSimpleName());
    }
}
