/*
 * Logs in as alice, closes the key prompt, opens the security settings and turns on the Bluetooth
 * key scan, then opens the key found at its address, binds it, renames it and unbinds it. Each
 * step is checked against the text that app.screen() renders and against the AKeyManager
 * singleton. The steps must run in this order, because renaming and unbinding act on the key that
 * the bind step stored.
 */
package ak.im.ui.activity.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import ak.im.AppDriver;
import ak.im.StandIn;
import ak.im.sdk.manager.AKeyManager;

/** The Bluetooth key (ABKey, through the device's stand-in): found by the scan, paired (bound) with a press of its button, renamed, unbound. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class ABKeyJobsTest {
    @Test
    public void pairAndManageAnABKey() throws Exception {
        AppDriver app = StandIn.login("alice", "pw1").act("click akey_dialog_negative").act("click tab_mine")
                .act("click ll_start_settings").act("click security_setting_txt");
        // The scan reports devices only after a delay, so the 1500 ms wait comes before the screen
        // is read.
        app.act("click abkey_scan_switch").act("wait 1500");
        assertTrue(app.screen(), app.screen().contains("device_name_txt: AB0000000001"));
        app.act("click \"Device address: C0:FF:EE:00:00:01\"").act("until ABKeySettingActivity");
        // The abkey_bind row both binds and unbinds. OK answers the dialog that follows the button
        // press, and the second wait lets the result reach the screen.
        app.act("click abkey_bind").act("wait 2000").act("click \"OK\"").act("wait 2000");
        assertTrue(AKeyManager.getInstance().isBindABKey());
        String info = app.screen();
        assertTrue(info, info.contains("abkey_isbind_name: Bound") && info.contains("abkey_sn_name: AB0000000001")
                && info.contains("abkey_batterylevel_name: 90%") && info.contains("My ABKey"));

        // manage it: rename it; unbind it (a press of its button, then OK)
        app.act("click abkey_name").act("wait 1500").act("type dialog_edit Desk").act("click dialog_btn2").act("wait 1000");
        assertTrue(app.screen(), app.screen().contains("abkey_name: Desk"));
        // This is the same row clicked again, now bound, so it takes the unbind path.
        app.act("click abkey_bind").act("wait 2000").act("click \"OK\"").act("wait 2000");
        assertFalse(AKeyManager.getInstance().isBindAKey());
        assertTrue(app.screen(), app.screen().contains("abkey_isbind_name: Not bound"));
    }
}
