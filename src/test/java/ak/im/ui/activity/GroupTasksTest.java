package ak.im.ui.activity;

import static org.junit.Assert.assertTrue;

import ak.im.AppDriver;
import ak.im.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

/**
 * Group votes in a group made from the app's start (Contacts' "+" -> group chat): start one, answer it, see
 * the result and its voters, close and delete it, from the chat's grid once the group's settings allow votes; a
 * member who was away finds the group by its name and votes in his grid after his login.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class GroupTasksTest {
    /** Logs alice in and makes a group with bob; returns the group chat's group JID. */
    static String newGroup(AppDriver app) throws Exception {
        app.act("click more_btn").act("click group_chat").act("until UserListActivity").act("click \"bob\"")
                .act("click confirm_btn").act("until GroupChatActivity");
        return app.activity().getIntent().getStringExtra("aim_group");
    }

    @Test
    public void startAnswerCloseAndDeleteAVote() throws Exception {
        AppDriver app = StandIn.secureLogin("alice", "pw1");
        newGroup(app);
        // the group's settings let members vote: the server tells the members, and the chat's grid offers votes
        app.act("click iv_other_op").act("until GroupInfoActivity").act("click tb_allow_members_vote").act("until Changed.")
                .act("back").act("until GroupChatActivity").act("click chat_add_more_btn").act("click \"Vote\"")
                .act("until No votes yet").act("click btn_launch_vote")
                .act("until LaunchVoteActivity").act("type et_vote_subject Lunch").act("type tv_des#1 noodles").act("type tv_des#2 rice");
        app.act("click tv_launch_vote").act("until VoteInfoActivity").act("until rice").act("click \"noodles\"")
                .act("click btn_vote").act("until 1 votes in total");
        // the voters of an option (VoteDetailActivity), then back to close and delete the vote
        app.act("click \"noodles\"").act("until VoteDetailActivity");
        assertTrue(app.screen().contains("1 votes for this option"));
        app.act("back").act("click iv_other_op").act("click btn_close_vote").act("until Closed");
        app.act("click iv_other_op").act("click btn_do").act("until GroupVoteActivity").act("until No votes yet");
        // bob, away meanwhile, logs in: the login's group sync brings the group's first name and its settings (votes)
        app = asBob(app.act("back").act("back").act("back").act("until MainActivity")).act("click tab_contacts_layout").act("click group_btn")
                .act("until Groups I joined(1)").act("click \"Groups I joined(1)\"").act("click \"alice, bob\"").act("until NewGroupInfoActivity")
                .act("click chat_btn").act("until GroupChatActivity").act("click chat_add_more_btn");
        assertTrue(app.screen(), app.screen().contains("tv_chat_op: Vote"));
    }

    /** Another account on the phone: bob, in the app's security mode (the chat screens need it). */
    static AppDriver asBob(AppDriver app) throws Exception {
        return ChangeAccountTest.switchTo(app, "Add account").act("type accountInput 13800000002").act("type codeInput pw2")
                .act("click check_privacy").act("click realLogin").act("until MainActivity").act("click tab_mine").act("click ll_start_settings")
                .act("until SettingsActivity").act("click security_setting_txt").act("until SecuritySettingActivity").act("click \"ASKey\"")
                .act("click \"OK\"").act("back").act("back").act("click tab_message").act("click aukey_online_img");
    }
}
