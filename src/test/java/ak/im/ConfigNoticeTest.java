package ak.im;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

/** The configuration files of a start come from the stand-in: the system notice it serves shows on the sessions page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class ConfigNoticeTest {
    @Test
    public void theSystemNoticeOfTheConfigurationShowsOnTheSessionsPage() throws Exception {
        System.setProperty("standin.more", "--notice Upgrade-tonight:tonight");
        AppDriver app = StandIn.login("alice", "pw1").act("until Upgrade-tonight");
        assertTrue(app.screen(), app.screen().contains("content: Upgrade-tonight"));
    }
}
