package ak.im.ui.activity.settings;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import ak.im.AppDriver;
import ak.im.StandIn;

/** Message notification, privacy and chat settings: each switch keeps what was set; all messages deleted. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class SettingsSwitchesJobsTest {
    /** Flips the switch on the page opened by row, reopens the page and checks that it kept the new state. */
    private static void flip(AppDriver app, String row, String id) throws Exception {
        app.act("click " + row);
        boolean before = ((CompoundButton) app.find(id)).isChecked();
        app.act("click " + id).act("wait 1500").act("back").act("click " + row);
        assertNotEquals(id, before, ((CompoundButton) app.find(id)).isChecked());
        app.act("back");
    }

    @Test
    public void switchesKeepTheirStateAndMessagesAreDeleted() throws Exception {
        AppDriver app = StandIn.login("alice", "pw1").act("click akey_dialog_negative").act("click tab_mine")
                .act("click ll_start_settings");
        flip(app, "setPush", "msg_sound_switch");
        flip(app, "privacy_setting_txt", "common_msg_recepits_toggle_btn");
        flip(app, "chat_set_txt", "switch_session_stick");
        app.act("click chat_set_txt").act("click delete_all_message").act("click akey_dialog_positive").act("wait 2000");
        assertTrue(app.screen(), app.screen().contains("All messages deleted."));
    }
}
