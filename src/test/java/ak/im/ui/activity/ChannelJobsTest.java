package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import ak.im.AppDriver;
import ak.im.StandIn;
import ak.im.sdk.manager.ChannelManager;

/** The stand-in's channel "news" (one article) found on the server from the channel list's search, followed on its info screen; its chat, its articles and one read; then the main screen's news page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class ChannelJobsTest {
    static {
        System.setProperty("standin.more", "--channels news:News --articles news:Welcome");
    }

    @Test
    public void channelFoundOnTheServerIsFollowedAndItsArticlesReadFromItsChat() throws Exception {
        AppDriver app = StandIn.login("alice", "pw1").act("click tab_contacts_layout").act("click add_friend_or_group")
                .act("until AddUserActivity").act("click ll_channel").act("until ChannelListActivity").act("click iv_title_search")
                .act("until SearchActivity").act("type global_search_input News").act("wait 1500").act("click view")
                .act("until Other channels").act("click view").act("until ChannelInfoActivity").act("click btn_x").act("until Channel followed.");
        assertTrue(ChannelManager.getSingleton().isFollowChannel("news"));
        // the info screen offers the followed channel's chat at once
        assertEquals("Open channel", ((android.widget.TextView) app.find("btn_x")).getText().toString());
        app.act("click btn_x").act("until ChatActivity");
        // the channel's chat: its details lead to its articles
        app.act("click iv_other_op").act("until ChannelInfoActivity").act("click tv_check_history").act("until ArticleListActivity")
                .act("until Welcome").act("click \"Welcome\"").act("until WebViewActivity");
        // the article's page, a file of the server
        assertEquals("https://" + StandIn.ADDRESS + ":30149/files/article-news-1",
                org.robolectric.Shadows.shadowOf((android.webkit.WebView) app.find("web_view")).getLastLoadedUrl());
        // the main screen's news page (the server gives news): the followed channel's article
        app.act("start MainActivity").act("until MainActivity").act("click tab_news_layout").act("until Welcome");
        java.util.ArrayList<android.view.View> shown = new java.util.ArrayList<>();
        app.find("rv_approval_list").findViewsWithText(shown, "Welcome", android.view.View.FIND_VIEWS_WITH_TEXT);
        assertTrue(!shown.isEmpty());
        assertEquals("News", ((android.widget.TextView) app.find("tv_main_title")).getText().toString());
    }
}
