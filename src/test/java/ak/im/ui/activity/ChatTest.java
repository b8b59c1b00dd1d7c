package ak.im.ui.activity;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import ak.im.AppDriver;
import ak.im.StandIn;

/**
 * One-to-one chat against the server stand-in: alice binds the phone's security key, turns security mode on,
 * opens her friend bob from the contacts (its subtitle: the platform of his phone online, then offline) and sends him a text (the server's acknowledgement shows it sent), after one she
 * recalls while he is away; then, through "Switch account", bob logs in (by his phone number), binds his key and finds
 * the text in his sessions (unread, marked read) and in the chat, and not the recalled one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class ChatTest {
    @Test
    public void textSentToAFriendIsSeenByHimWhenHeLogsIn() throws Exception {
        StandIn.start();
        org.jivesoftware.smack.tcp.XMPPTCPConnection bobsPhone = StandIn.client("bob", "pw2", "android.1");
        bobsPhone.connect().login();
        AppDriver app = StandIn.secureLogin("alice", "pw1");
        app.act("click tab_contacts").act("click \"bob\"").act("until NewUserInfoActivity").act("click chat_btn")
                .act("until ChatActivity");
        assertTrue(app.screen(), app.screen().contains("tv_title_status: android-Restricted")); // the platform of his device online
        bobsPhone.disconnect();
        app.act("until Offline-Restricted").act("type chat_content oops").act("click chat_normal_sendbtn").act("wait 1000")
                .act("longclick \"oops\"").act("click \"Recall\"").act("wait 1500")
                .act("type chat_content hello bob").act("click chat_normal_sendbtn").act("wait 1000");
        assertTrue(app.screen(), app.screen().contains("btn_right_text: hello bob") && app.screen().contains("receipts_txt: Sent"));
        app.act("back").act("back").act("click tab_message").act("wait 1000");
        assertTrue(app.screen(), app.screen().contains("session_last_msg_txt: hello bob"));

        app.act("click tab_mine").act("click ll_start_settings").act("until SettingsActivity").act("click changeAccount")
                .act("until ChangeAccountActivity").act("click \"Add account\"").act("click akey_dialog_positive");
        Thread.sleep(8000); // the sign-out closes the XMPP session
        app.act("start").act("until accountInput");
        app.act("type accountInput 13800000002").act("type codeInput pw2").act("click check_privacy").act("click realLogin").act("until MainActivity");
        app.act("click tab_mine").act("click ll_start_settings").act("until SettingsActivity").act("click security_setting_txt")
                .act("until SecuritySettingActivity").act("click \"ASKey\"").act("click \"OK\"") // bob binds the phone's key
                .act("back").act("back").act("click tab_message").act("click aukey_online_img");
        assertTrue(app.screen(), app.screen().contains("contact_name_txt: alice") && app.screen().contains("session_last_msg_txt: hello bob")
                && app.screen().contains("session_unread_txt: 1")); // the recalled message no longer counts
        app.act("longclick \"hello bob\"").act("click all_msg_read_btn"); // mark read
        assertTrue(app.screen(), !app.screen().contains("session_unread_txt"));
        app.act("click \"alice\"").act("until ChatActivity").act("wait 1000");
        assertTrue(app.screen(), app.screen().contains("btn_left_text: hello bob") && !app.screen().contains("oops"));
    }
}
