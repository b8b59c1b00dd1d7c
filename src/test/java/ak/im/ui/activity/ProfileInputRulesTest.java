/*
 * Starts two form activities directly, without logging in, and checks their input rules. On the ID
 * form, each refused ID gets a toast and no confirmation dialog, while an accepted one gets the
 * dialog. The friend-request message form refuses 21 characters and finishes with RESULT_OK at 20.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import ak.im.AppDriver;

/** The input checks of part 9's forms: my ID's format, and the length of a friend request's message. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class ProfileInputRulesTest {
    @Test
    public void myIdStartsWithALetterAndHasSixToTwentyCharacters() throws Exception {
        AppDriver app = new AppDriver().act("start ModifyAsimIdActivity");
        // Each bad ID breaks one rule: a leading digit, only five characters, or a hyphen. Every
        // one gets the same toast.
        for (String bad : new String[]{"1alice2", "alice", "alice-2"}) {
            app.act("type modify_asim_id_txt " + bad).act("click modify_asim_cfm_btn");
            assertTrue(bad, app.screen().contains("[toast] The ID must have 6-20 letters or digits."));
            assertFalse(bad, app.screen().contains("Set your ID"));
        }
        // Seven characters with a dot, an underscore and an at sign are accepted, so those three
        // symbols are allowed along with letters and digits.
        app.act("type modify_asim_id_txt a.b_c@1").act("click modify_asim_cfm_btn");
        assertTrue(app.screen(), app.screen().contains("Set your ID"));
    }

    @Test
    public void requestMessageOfMoreThanTwentyCharactersIsRefused() throws Exception {
        AppDriver app = new AppDriver().act("start TipsInputActivity aim_user=carol@localhost")
                .act("type add_user_tips_txt 123456789012345678901").act("click add_user_cfm_btn");
        assertTrue(app.screen(), app.screen().contains("[toast] The message contains characters that are not allowed."));
        assertFalse(app.activity().isFinishing());
        app.act("type add_user_tips_txt 12345678901234567890").act("click add_user_cfm_btn");
        assertTrue(app.activity().isFinishing());
        assertEquals(android.app.Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(app.activity()).getResultCode());
    }
}
