package ak.im.ui.activity.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import ak.im.AppDriver;
import ak.im.StandIn;
import ak.im.sdk.manager.AccountManager2;

/** The app lock pattern: set it, unlock the app with it when the main screen starts again, turn the lock off with it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class PatternLockJobsTest {
    private static final int[] PATTERN = {0, 0, 0, 1, 0, 2, 1, 2};
    private static final int[] OTHER = {2, 0, 2, 1, 2, 2};

    /** Draws through the cells (row, column pairs) of the 3 x 3 grid pl_pattern in one stroke. */
    private static void draw(AppDriver app, int... cells) throws Exception {
        View grid = app.find("pl_pattern");
        float cell = Math.min(grid.getWidth(), grid.getHeight()) / 3f;
        float left = (grid.getWidth() - cell * 3) / 2, top = (grid.getHeight() - cell * 3) / 2;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i += 2) {
            grid.dispatchTouchEvent(MotionEvent.obtain(t, t + i, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE,
                    left + cell * (cells[i + 1] + 0.5f), top + cell * (cells[i] + 0.5f), 0));
        }
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + cells.length, MotionEvent.ACTION_UP, 0, 0, 0));
        app.act("wait 500");
    }

    @Test
    public void setUnlockAndTurnOff() throws Exception {
        AppDriver app = StandIn.login("alice", "pw1").act("click akey_dialog_negative").act("click tab_mine")
                .act("click ll_start_settings").act("click security_setting_txt")
                .act("click app_lock_line").act("click \"Pattern lock\"");
        draw(app, PATTERN);
        draw(app, PATTERN);
        assertEquals(1, AccountManager2.getInstance().getLockMode());

        // the main screen started again shows the lock; a wrong pattern keeps it, the set one opens the app
        app.act("start MainActivity");
        assertEquals("PatternLockActivity", app.activity().getClass().getSimpleName());
        draw(app, OTHER);
        assertEquals("PatternLockActivity", app.activity().getClass().getSimpleName());
        draw(app, PATTERN);
        assertEquals("MainActivity", app.activity().getClass().getSimpleName());

        // turning the lock off asks for the pattern first
        app.act("click tab_mine").act("click ll_start_settings").act("click security_setting_txt")
                .act("click app_lock_line").act("click \"Off\"");
        assertEquals("ModifyPatternToOtherLockActivity", app.activity().getClass().getSimpleName());
        draw(app, PATTERN);
        assertEquals(3, AccountManager2.getInstance().getLockMode());
        assertTrue(app.screen(), app.screen().contains("app_lock_mode_now_text: Off"));
    }
}
