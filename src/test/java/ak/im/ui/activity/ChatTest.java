package ak.im.ui.activity;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import ak.im.AppDriver;
import ak.im.StandIn;

/** One-to-one chat against the server stand-in: alice opens her friend bob from the contacts and sends him a text. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class ChatTest {
    @Test
    public void textSentToAFriendShowsInTheChat() throws Exception {
        AppDriver app = StandIn.login("alice", "pw1");
        app.act("click tab_contacts").act("until bob").act("click \"bob\"").act("until NewUserInfoActivity")
                .act("click chat_btn").act("until ChatActivity")
                .act("type chat_content hello bob").act("click chat_normal_sendbtn").act("wait 1000");
        assertTrue(app.screen(), app.screen().contains("btn_right_text: hello bob"));
    }
}
