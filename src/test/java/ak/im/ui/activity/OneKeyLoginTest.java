package ak.im.ui.activity;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import ak.im.AppDriver;
import ak.im.StandIn;

/** Part 7: one-key phone login, refused by the carrier SDK's stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class OneKeyLoginTest {
    /**
     * The app's configuration offers one-key login on this server: the launcher, started again with the server chosen,
     * asks the carrier SDK, whose stand-in refuses; the form stays and logs in.
     */
    @Test
    public void oneKeyLoginRefusedFallsBackToForm() throws Exception {
        ak.im.uitls.AKCAppConfiguration.INSTANCE.getConfig().put("canLoginByOneKey", java.util.Collections.singletonList(StandIn.ADDRESS));
        AppDriver app = StandIn.loginForm().act("start").act("until accountInput");
        assertTrue(app.find("back").hasOnClickListeners()); // one-key login set up
        app.act("type accountInput alice").act("type codeInput pw1").act("click check_privacy").act("click realLogin").act("until MainActivity");
    }
}
