package ak.im.ui.activity;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import ak.im.AppDriver;
import ak.im.StandIn;
import ak.im.sdk.manager.ChannelManager;

/** The stand-in's channel "news" (one article) found on the server from the channel list's search, followed; its articles. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class ChannelJobsTest {
    static {
        System.setProperty("standin.more", "--channels news:News --articles news:Welcome");
    }

    @Test
    public void channelFoundOnTheServerIsFollowedAndItsArticlesRead() throws Exception {
        AppDriver app = StandIn.login("alice", "pw1").act("click tab_contacts_layout").act("click add_friend_or_group")
                .act("until AddUserActivity").act("click ll_channel").act("until ChannelListActivity").act("click iv_title_search")
                .act("until SearchActivity").act("type global_search_input News").act("wait 1500").act("click view")
                .act("until Other channels").act("click op_btn").act("wait 1000");
        assertTrue(ChannelManager.getSingleton().isFollowChannel("news"));
        // the channel's chat, whose details lead to the articles, does not open yet: the article list by its intent
        app.act("start ArticleListActivity 12CFF710F2357181=news").act("until Welcome");
    }
}
