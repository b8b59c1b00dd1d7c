/*
 * Drives the app with a bare start action and checks, by simple class name and by the screen text,
 * which activity and labels come up.
 */
package ak.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

/** The app started from its launcher: a fresh install asks for the privacy consent first. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class LauncherTest {
    @Test
    public void freshStartAsksForPrivacyConsent() throws Exception {
        // Unlike StandIn.loginForm, no tvAgree click follows, so the consent screen stays open.
        AppDriver app = new AppDriver().act("start");
        assertEquals("StartActivity", app.activity().getClass().getSimpleName());
        String screen = app.screen();
        assertTrue(screen, screen.contains("User Agreement and Privacy Policy"));
        // The screen text pairs a view's id with its text, so this checks the button's id and its
        // label together.
        assertTrue(screen, screen.contains("tvAgree: Agree"));
    }
}
