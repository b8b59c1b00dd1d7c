package ak.im.ui.activity;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import ak.im.AppDriver;
import ak.im.StandIn;

/** Part 7: the server screen's history of logins (written at each login), after leaving the account. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class ServerHistoryTest {
    /** The login is kept in the history of the server screen: picking it brings back the server and the account. */
    @Test
    public void serverAndAccountFromHistory() throws Exception {
        AppDriver app = ChangeAccountTest.switchTo(StandIn.login("alice", "pw1").act("click akey_dialog_negative"), "Add account")
                .act("type accountInput");
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_MEDIA_AUDIO);
        app.act("click server_name_txt").act("until NewChooseEnterpriseActivity").act("click restoreBtn").act("wait 1000");
        app.act("click \"Server QR code: " + StandIn.ADDRESS + "\"").act("until accountInput");
        assertTrue(app.screen(), app.screen().contains("accountInput: alice"));
        app.act("type codeInput pw1").act("click check_privacy").act("click realLogin").act("until MainActivity");
    }
}
