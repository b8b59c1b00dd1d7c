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
 * A group chat as its members see it: alice makes a group with bob, mentions him, sends a voice message and forwards
 * the mention into the open group chat while he is away; bob logs in later, the group brings him what he missed, and its chat shows the unread mention above
 * the list.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class GroupChatJobsTest {
    @Test
    public void mentionMissedWhileAwayShowsAboveTheGroupChat() throws Exception {
        AppDriver app = StandIn.secureLogin("alice", "pw1")
                .act("click tab_contacts_layout").act("click group_btn").act("click add_friend_or_group").act("until UserListActivity")
                .act("click \"bob\"").act("click confirm_btn").act("until GroupChatActivity");
        assertTrue(app.screen(), app.screen().contains("tv_title: alice, bob") // the group's name as its title, in the security style
                && app.screen().contains("tv_title_status: Restricted"));
        app.act("type chat_content @").act("until UserListActivity").act("click \"bob\"").act("click confirm_btn")
                .act("until GroupChatActivity").act("click chat_normal_sendbtn").act("until btn_right_text: @bob")
                .act("grant android.permission.RECORD_AUDIO").act("click chat_voice_btn").act("hold voice_record_img 2500").act("wait 1500");
        assertTrue(app.screen(), app.screen().contains("btn_right_audio"));
        // a copy forwarded to the group from the chat picker shows in the open group chat
        app.act("longclick \"@bob\"").act("click \"Forward\"").act("until RecentChatListActivity").act("click \"alice, bob\"").act("click akey_dialog_positive")
                .act("until GroupChatActivity").act("wait 1500");
        assertTrue(app.screen(), app.screen().lastIndexOf("btn_right_text: @bob") > app.screen().indexOf("btn_right_audio")); // after the voice
        app = ChangeAccountTest.switchTo(app.act("back").act("until MainActivity"), "Add account");
        app.act("type accountInput 13800000002").act("type codeInput pw2").act("click check_privacy").act("click realLogin")
                .act("until MainActivity").act("click tab_mine").act("click ll_start_settings").act("until SettingsActivity")
                .act("click security_setting_txt").act("until SecuritySettingActivity").act("click \"ASKey\"").act("click \"OK\"")
                .act("back").act("back").act("click tab_message").act("click aukey_online_img").act("until session_unread_txt: 3");
        app.act("click session_unread_txt").act("until GroupChatActivity");
        assertTrue(app.screen(), app.screen().contains("tv_msg_sender: 「alice @ mentioned you」") && app.screen().contains("somebody_at_you: @bob")
                && app.screen().contains("btn_left_text: @bob") && app.screen().contains("btn_left_audio"));
    }
}
