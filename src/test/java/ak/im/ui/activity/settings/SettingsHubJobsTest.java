package ak.im.ui.activity.settings;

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
 * The Mine page and the settings hub: clear the cache, about the app, the system settings (font size, language). One login a JVM
 * (the app's singletons outlive a test), so the jobs run one after the other.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class SettingsHubJobsTest {
    @Test
    public void mineHubCacheAboutAndSystem() throws Exception {
        // the first login's security key prompt (no key bound) is closed first
        AppDriver app = StandIn.login("alice", "pw1").act("click akey_dialog_negative").act("click tab_mine");
        assertTrue(app.screen().contains("Server ID: " + StandIn.ADDRESS));
        app.act("click ll_start_settings");
        assertEquals("SettingsActivity", app.activity().getClass().getSimpleName());

        app.act("click clean_cache").act("wait 1500");
        assertTrue(app.screen(), app.screen().contains("Cache size:"));
        app.act("click akey_dialog_negative").act("click ll_about_asim");
        assertTrue(app.screen().contains("Version 1.0.0"));
        app.act("back").act("click system_set_txt");
        assertTrue(app.screen().contains("English"));
        app.act("click font_size");
        assertEquals("FontSizeActivity", app.activity().getClass().getSimpleName());
        // a language, then "Follow the system" again: English, and no restart of the main screen after it
        app.act("back").act("click lan_setting").act("click \"简体中文\"").act("click lan_save").act("wait 2000").act("until SystemSettingActivity")
                .act("click lan_setting").act("click \"跟随系统\"").act("click lan_save").act("wait 2000").act("until SystemSettingActivity")
                .act("back").act("back").act("until MainActivity").act("wait 3000");
        assertTrue(app.screen(), app.screen().contains("tab_mine: Me") && !app.screen().contains("Press back again to exit"));
    }
}
