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
 * The tools of a one-to-one chat, in security mode: its settings, its files, the custom emoticons of the emoji
 * panel, a mention in a group chat, and an ephemeral chat from the "+" grid.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class ChatToolsJobsTest {
    @Test
    public void settingsFilesEmoticonsMentionAndEphemeralChat() throws Exception {
        AppDriver app = StandIn.secureLogin("alice", "pw1")
                .act("click tab_contacts").act("click \"bob\"").act("until NewUserInfoActivity").act("click chat_btn")
                .act("until ChatActivity");
        // the single-chat settings: its rows
        app.act("click iv_other_op").act("until SingleChatSettingActivity");
        assertTrue(app.screen(), app.screen().contains("name: bob") && app.screen().contains("file: Chat files") && app.screen().contains("share: Share contact card")
                && app.screen().contains("Message notifications") && app.screen().contains("btnDeleteFriend: Delete contact"));
        // the chat's files
        app.act("click file").act("until AttachManageActivity");
        assertTrue(app.screen(), app.screen().contains("tv: No files"));
        app.act("back").act("back").act("until ChatActivity");
        // the custom emoticons, from the emoji panel
        app.act("click chat_emoji_btn").act("click emoticon_set").act("until EmoticonManagerActivity");
        assertTrue(app.screen(), app.screen().contains("num: 0 stickers"));
        app.act("click manager");
        assertTrue(app.screen(), app.screen().contains("manager: Done") && app.screen().contains("delete: Delete"));
        app.act("click manager");
        assertTrue(app.screen(), app.screen().contains("manager: Edit") && !app.screen().contains("delete: Delete"));
        app.act("back").act("until ChatActivity");
        // a group chat: "@" opens the members to pick, the pick goes into the text as a mention
        app.act("back").act("back").act("until MainActivity").act("click tab_contacts_layout").act("click group_btn")
                .act("click add_friend_or_group").act("until UserListActivity").act("click \"bob\"").act("click confirm_btn")
                .act("until GroupChatActivity").act("type chat_content @").act("until UserListActivity").act("click \"bob\"")
                .act("click confirm_btn").act("until GroupChatActivity");
        assertTrue(app.screen(), app.screen().contains("chat_content: @bob"));
        app.act("click chat_normal_sendbtn").act("until btn_right_text: @bob");
        app.act("back").act("until MainActivity").act("click tab_contacts").act("click contact_btn").act("click \"bob\"").act("until NewUserInfoActivity")
                .act("click chat_btn").act("until ChatActivity");
        // an ephemeral chat: the invitation goes out and its screen opens
        app.act("click chat_add_more_btn").act("click \"Unstable chat\"").act("until NewUnStableChatActivity");
        assertTrue(app.screen(), app.screen().contains("Disappearing timer: 15 s"));
    }
}
