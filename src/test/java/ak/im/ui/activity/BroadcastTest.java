/*
 * Drives alice's Me tab through AppDriver: it composes a broadcast to bob, checks that it is
 * listed with its recipient count, then deletes every broadcast and checks the empty state.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ak.im.AppDriver;
import ak.im.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

/** Broadcasts: from the Me tab, a text to a chosen friend, listed, then the list cleared. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class BroadcastTest {
    @Test
    public void composeListAndClear() throws Exception {
        AppDriver app = StandIn.login("alice", "pw1");
        // The first "until BroadcastMessageActivity" waits for the screen and the second waits for
        // the new entry to be shown.
        app.act("click tab_mine").act("click tv_broadcast_message").act("until BroadcastMessageActivity")
                .act("click btn_new_broadcast").act("until UserListActivity").act("click \"bob\"").act("click confirm_btn")
                .act("until NewBroadcastActivity").act("type chat_content hello all").act("click chat_normal_sendbtn")
                .act("until BroadcastMessageActivity").act("until hello all");
        // Only bob was chosen, so the count is 1.
        assertTrue(app.screen().contains("1 recipients"));
        // Deleting all broadcasts leaves the empty-list text, and the sent text is gone from the
        // screen.
        app.act("click iv_other_op").act("click btn_delete_all").act("until No broadcasts sent yet");
        assertFalse(app.screen().contains("hello all"));
    }
}
