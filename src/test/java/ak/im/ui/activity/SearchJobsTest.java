package ak.im.ui.activity;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import ak.im.AppDriver;
import ak.im.StandIn;

/** The main screen's global search against the server stand-in: a friend's name finds the contact. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class SearchJobsTest {
    @Test
    public void globalSearchFindsAContact() throws Exception {
        AppDriver app = StandIn.login("alice", "pw1").act("click beepSearch").act("until SearchActivity")
                .act("type global_search_input bo").act("until display_name_txt: bob");
        assertTrue(app.screen(), app.screen().contains("search_category_title: Contacts"));
    }
}
