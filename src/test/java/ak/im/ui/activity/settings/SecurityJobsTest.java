/*
 * Exercises the security settings in one session: it opens a trusted device's detail, sets the
 * password validity, tries the calculator passcode against each of its rules, and sets a pattern
 * lock. It checks results through the current activity, the latest toast and the AccountManager2
 * singleton. Two helpers carry the input: draw feeds one synthetic touch stroke across the pattern
 * grid, and calc fills and submits the calculator password form.
 */
package ak.im.ui.activity.settings;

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
import org.robolectric.shadows.ShadowToast;

import ak.im.AppDriver;
import ak.im.StandIn;
import ak.im.sdk.manager.AccountManager2;

/** The security settings: trusted devices, the saved password's validity, the app lock pattern and the calculator passcode. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class SecurityJobsTest {
    /** Draws the pattern through the cells (row, column pairs) of the 3 x 3 grid in one stroke. */
    private static void draw(View grid, int... cells) {
        // The cell side is a third of the view's shorter side, so the grid is square. For example,
        // a 300 x 450 view gives cells of 100.
        float cell = Math.min(grid.getWidth(), grid.getHeight()) / 3f;
        // This centres the square in the view. For 300 x 450, left is 0 and top is (450 - 300) / 2
        // = 75.
        float left = (grid.getWidth() - cell * 3) / 2, top = (grid.getHeight() - cell * 3) / 2;
        // All events share this downTime, so the view treats them as one gesture.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i += 2) {
            // Only the first pair presses down; the rest move, so the pattern is drawn in one
            // stroke.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            // Column cells[i + 1] gives x and row cells[i] gives y, and + 0.5f aims at the cell's
            // centre. For row 1, column 2 in the 300 x 450 view, that is x = 250 and y = 75 + 150
            // = 225. The event times rise with i.
            grid.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, left + cell * (cells[i + 1] + 0.5f),
                    top + cell * (cells[i] + 0.5f), 0));
        }
        // The up event comes after the last move and ends the stroke, so its coordinates are not
        // used as a cell.
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + cells.length, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /**
     * This fills the old password and the new one twice, then submits. The caller reads the
     * outcome from the latest toast or the current activity.
     */
    private static void calc(AppDriver app, String old, String new1, String new2) throws Exception {
        app.act("type old_password_input_txt " + old).act("type new_pwd_1 " + new1).act("type new_pwd_2 " + new2)
                .act("click modify_btn");
    }

    @Test
    public void devicesPasswordValidityCalculatorAndPatternLock() throws Exception {
        AppDriver app = StandIn.login("alice", "pw1").act("click akey_dialog_negative").act("click tab_mine");
        // trusted devices: this session is listed; its row opens the detail
        app.act("click user_device_layout").act("until " + "Main device");
        app.act("click \"127.0.0.1\"");
        assertEquals("DeviceDetailActivity", app.activity().getClass().getSimpleName());
        app.act("back").act("back").act("click ll_start_settings").act("click security_setting_txt");

        // how long the saved password stays valid
        app.act("click tv_pwd_valid_date").act("click rl_7");
        // Choosing rl_7 stores 7 both in the manager and in the first saved account's tag.
        assertEquals(7, AccountManager2.getInstance().getPwdSaveValidDate());
        assertEquals(7, AccountManager2.getInstance().getAccountInfos().get(0).getSavePwdTag());
        app.act("back");

        // the calculator passcode and its rules
        app.act("click \"Calculator password\"");
        // Each call breaks one rule, so each toast names one check: the wrong old password, too
        // short, and more than one operator.
        calc(app, "999999", "12+34", "12+34");
        assertEquals("The old password is wrong.", ShadowToast.getTextOfLatestToast());
        calc(app, "123456", "12", "12");
        assertEquals("The calculator password needs at least 4 characters.", ShadowToast.getTextOfLatestToast());
        calc(app, "123456", "1+2+3", "1+2+3");
        assertEquals("Use digits, with at most one of + - x / . between them.", ShadowToast.getTextOfLatestToast());
        // One operator between digits is accepted, and the form closes back to the security
        // settings.
        calc(app, "123456", "12*34", "12*34");
        assertEquals("SecuritySettingActivity", app.activity().getClass().getSimpleName());

        // the app lock pattern, drawn twice
        app.act("click app_lock_line").act("click \"Pattern lock\"");
        assertEquals("SetPatternActivity", app.activity().getClass().getSimpleName());
        // This draws the cells (0,0), (0,1), (0,2), (1,2): the top row, then down one, four cells
        // in all. The second identical draw confirms the pattern.
        draw(app.find("pl_pattern"), 0, 0, 0, 1, 0, 2, 1, 2);
        app.act("wait 500");
        draw(app.find("pl_pattern"), 0, 0, 0, 1, 0, 2, 1, 2);
        app.act("wait 1000");
        // Once the pattern is set, the lock mode stored in AccountManager2 is 1.
        assertEquals(1, AccountManager2.getInstance().getLockMode());
        assertTrue(app.screen(), app.screen().contains("Pattern lock"));
    }
}
