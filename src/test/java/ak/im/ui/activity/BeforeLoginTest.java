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

/** What the login form offers before a login: the country code, and the settings (language, also of the texts made outside a screen; feedback). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class BeforeLoginTest {
    @Test
    public void pickCountryCodeThenLanguage() throws Exception {
        AppDriver app = StandIn.loginForm().act("click countryCodeTV").act("until SelectCountryActivity")
                .act("type search_text Fra").act("wait 1000").act("click \"France\"").act("until AKeyLauncherActivity");
        assertTrue(app.screen(), app.screen().contains("countryCodeTV: +33"));
        app.act("click beep_set_btn").act("click currency").act("click lan_setting").act("until ChangeLanguageActivity")
                .act("click \"简体中文\"").act("click lan_save").act("wait 2000").act("until BeepSettingActivity");
        assertEquals("zh", ak.im.utils.LocaleHelper.getInstance(app.activity()).getCurrentLocale().getLanguage());
        assertTrue(app.screen(), app.screen().contains("currency: 通用"));
        // a text made outside a screen (a chat's subtitle) takes the chosen language too
        assertEquals("离线", ak.im.sdk.manager.UserManager.getInstance().getAvailablePlatform("bob"));
        assertTrue(ak.im.sdk.manager.AccountManager2.getInstance().getCurrentLanguageCountryList().toString().contains("法国"));
        assertEquals("1 分钟 8 秒", ak.im.utils.DateUtils.getTimeDifference(new java.util.Date(0), new java.util.Date(68000)));
    }
}
