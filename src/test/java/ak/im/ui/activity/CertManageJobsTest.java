/*
 * Drives alice's Mine page through AppDriver into certificate management. First it walks the
 * install form's checks in order (name first, then ID number) until no error hint is left. Then it
 * uses the PIN reset form, which checks the PIN length on the device and the password on the
 * server, and returns to CertManageActivity only when both pass.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import ak.im.AppDriver;
import ak.im.StandIn;

/** The personal certificate from the Mine page: the checks of its install form, and its PIN reset form, which ends when the password holds. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class CertManageJobsTest {
    @Test
    public void installChecksAndPinReset() throws Exception {
        // The negative button closes the dialog that shows after login, so the tabs can be
        // reached.
        AppDriver app = StandIn.login("alice", "pw1").act("click akey_dialog_negative").act("click tab_mine").act("click tv_ca");
        assertEquals("CertManageActivity", app.activity().getClass().getSimpleName());
        app.act("click ll_install");
        // With every field empty, the first error shown concerns the name.
        assertTrue(app.screen(), app.screen().contains("tv_error_hint: Enter the name."));
        app.act("type et_name 张三").act("type et_phone 13800000001").act("type et_id_no 110105194912310021")
                .act("type et_pin 123456").act("click ll_install");
        // The two ID numbers differ only in their final check character; only the one ending in X
        // passes.
        assertTrue(app.screen(), app.screen().contains("tv_error_hint: The ID number is not valid."));
        app.act("type et_id_no 11010519491231002X").act("click ll_install");
        // Once every field is valid, the error hint is hidden (GONE) rather than left empty.
        assertEquals(View.GONE, app.find("tv_error_hint").getVisibility());

        app.act("click \"Reset the certificate PIN\"");
        assertEquals("ResetPinActivity", app.activity().getClass().getSimpleName());
        app.act("type et_pwd pw1").act("type et_pin 123").act("click \"Next\"");
        // A three-digit PIN is rejected on the device before anything is sent.
        assertTrue(app.screen(), app.screen().contains("The PIN is too short."));
        app.act("type et_pwd pw2").act("type et_pin 123456").act("click \"Next\"").act("until wrong password"); // the server checks the password
        // The correct password leads back to certificate management.
        app.act("type et_pwd pw1").act("click \"Next\"").act("until CertManageActivity");
    }
}
