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

/** The stand-in's bot "helper" found on the server from the bot list's search, and followed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class BotJobsTest {
    static {
        System.setProperty("standin.more", "--bots helper:Helper");
    }

    @Test
    public void botFoundOnTheServerIsFollowed() throws Exception {
        StandIn.login("alice", "pw1").act("click tab_contacts_layout").act("click add_friend_or_group").act("until AddUserActivity")
                .act("click ll_bot").act("until BotListActivity").act("click iv_title_search").act("until SearchActivity")
                .act("type global_search_input Helper").act("wait 1500").act("click view").act("until Other bots")
                .act("click op_btn").act("wait 1000");
        assertTrue(BotManager.getSingleton().isFollowBot("helper"));
    }
}
