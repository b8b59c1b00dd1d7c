/*
 * Logs alice in, turns on security mode with the ASKey choice, then walks the main screen.
 * Switching to the Contacts and Me tabs changes the title, and a chat with bob leaves a session
 * that shows its last message. That session is pinned, unpinned and deleted through its long-press
 * menu. Last, the plus menu lists its entries and opens the add-contact screen.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import ak.im.AppDriver;
import ak.im.StandIn;

/** The main screen against the server stand-in: its tabs, a session's pin and delete, the "+" menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class MainScreenTest {
    @Test
    public void tabsSessionMenuAndPlusMenu() throws Exception {
        // The positive button of the first dialog leads to SecuritySettingActivity, where ASKey is
        // picked and confirmed before going back to the main screen.
        AppDriver app = StandIn.login("alice", "pw1").act("click akey_dialog_positive").act("until SecuritySettingActivity")
                .act("click \"ASKey\"").act("click \"OK\"").act("back").act("click aukey_online_img");
        app.act("click tab_contacts");
        assertTrue(app.screen(), app.screen().contains("tv_main_title: Contacts"));
        app.act("click tab_mine");
        assertTrue(app.screen(), app.screen().contains("tv_main_title: Me"));

        // a session: alice writes to bob, then pins, unpins and deletes it from the sessions list
        app.act("click tab_contacts").act("click \"bob\"").act("until NewUserInfoActivity").act("click chat_btn").act("until ChatActivity")
                .act("type chat_content hi").act("click chat_normal_sendbtn").act("back").act("back").act("click tab_message");
        assertTrue(app.screen(), app.screen().contains("session_last_msg_txt: hi"));
        // The btn_stick label flips with the pin state, so reopening the long-press menu after
        // each click shows whether the pin took effect.
        app.act("longclick \"hi\"").act("click btn_stick").act("longclick \"hi\"");
        assertTrue(app.screen(), app.screen().contains("btn_stick: Unpin"));
        app.act("click btn_stick").act("longclick \"hi\"");
        assertTrue(app.screen(), app.screen().contains("btn_stick: Pin to top"));
        app.act("click del_btn").act("click akey_dialog_positive");
        assertFalse(app.screen(), app.screen().contains("session_last_msg_txt"));

        app.act("click more_btn");
        assertTrue(app.screen(), app.screen().contains("New group chat") && app.screen().contains("Scan"));
        app.act("click \"Add contact\"").act("until AddUserActivity");
    }
}
