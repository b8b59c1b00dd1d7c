package ak.presenter.impl;

import static org.junit.Assert.assertTrue;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import ak.im.AppDriver;
import ak.im.StandIn;
import ak.smack.LoginResultEvent;

/**
 * The login results and the errors they show, as a user meets them: a server that does not answer,
 * a wrong password (the server's refusal), then the sign-in (with the push registration's answer) and results that
 * reach the main screen: a certificate error, whose "Search again" starts the app again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class LoginResultTest {
    @Test
    public void eachFailureOfTheLoginShowsItsError() throws Exception {
        StandIn.start();
        AppDriver app = new AppDriver().act("start").act("click tvAgree").act("click join_server_btn")
                .act("type edit_enterprise_name 127.0.0.63").act("click sure") // no server there
                .act("until could not be reached");
        assertTrue(app.screen().startsWith("[NewChooseEnterpriseActivity]"));

        app.act("click akey_dialog_positive").act("type edit_enterprise_name " + StandIn.ADDRESS).act("click sure")
                .act("until accountInput").act("type accountInput alice").act("type codeInput wrong")
                .act("click check_privacy").act("click realLogin").act("until Sign-in failed.");
        assertTrue(app.screen().startsWith("[AKeyLauncherActivity]"));
        assertTrue(app.screen().contains("Sign in with code"));

        app.act("click akey_dialog_negative").act("type codeInput pw1").act("click realLogin").act("until MainActivity");
        // the push registration ran: without Google's service the phone gets no token, and the app says so
        assertTrue(app.screen(), app.screen().contains("Push notifications need Google Play services."));
        android.app.Activity main = app.activity();
        EventBus.getDefault().post(new LoginResultEvent(1004, "The server's certificate could not be verified."));
        app.act("click \"Search again\""); // the app starts again at its launcher, which signs in again
        for (int i = 0; i < 300 && app.activity() == main; i++) app.act("wait 100");
        app.act("until MainActivity");
        assertTrue(app.activity() != main && main.isFinishing());
    }
}
