package ak.im;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

/** The login of the launcher against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class LoginTest {
    @Test
    public void accountAndPasswordReachTheMainScreen() throws Exception {
        AppDriver app = StandIn.login("alice", "pw1");
        assertEquals("MainActivity", app.activity().getClass().getSimpleName());
    }
}
