package ak.im.ui.activity;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import ak.im.AppDriver;
import ak.im.StandIn;
import ak.im.sdk.manager.BotManager;

/** The stand-in's bot "helper" in the workspace tab, found on the server from the bot list's search, followed, and its chat from the contacts' bots. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class BotJobsTest {
    static {
        System.setProperty("standin.more", "--bots helper:Helper");
    }

    @Test
    public void botFoundOnTheServerIsFollowedAndAnswersInItsChat() throws Exception {
        // its info opened by name before any search (as its chat's title opens it) is fetched from the server
        AppDriver app = StandIn.login("alice", "pw1").act("start BotInfoActivity 40AD75F28615AD86=helper")
                .act("until Bot ID:helper").act("back").act("until MainActivity");
        // the workspace tab lists the server's bot; tapping it opens its info, looked up on the server
        app.act("click tab_app").act("until Helper").act("click \"Helper\"")
                .act("until BotInfoActivity").act("until Bot ID:helper").act("back").act("until MainActivity")
                .act("click tab_contacts_layout").act("click add_friend_or_group").act("until AddUserActivity")
                .act("click ll_bot").act("until BotListActivity").act("click iv_title_search").act("until SearchActivity")
                .act("type global_search_input Helper").act("wait 1500").act("click view").act("until Other bots")
                .act("click op_btn").act("until ChatActivity");
        assertTrue(BotManager.getSingleton().isFollowBot("helper"));
        // the followed bot's chat from the contacts' bots: the bot answers what it is sent
        app.act("back").act("back").act("back").act("back").act("until MainActivity").act("click bot_btn").act("click \"Helper\"")
                .act("until ChatActivity")
                .act("type chat_content hello").act("click chat_normal_sendbtn").act("until Helper got: hello");
    }
}
