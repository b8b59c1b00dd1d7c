/*
 * Feeds login results to LoginPresenterImpl and ID numbers to IdNumberPresenter. One Screen fake
 * serves both presenters: it records each thing it is asked to show as a string in shown, and
 * getIDNO supplies the number to check. The tests then compare the recorded strings, the started
 * activity and the returned codes.
 */
package app.presenter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import ak.im.res.BroadcastHelper;
import ak.smack.AKLoginException;
import ak.smack.LoginResultEvent;
import app.presenter.view.IdNumberView;
import app.presenter.view.MainUiCallback;

/** The presenters' rules: what the main screen shows for each login result, and the ID number checks of the forms. */
@RunWith(RobolectricTestRunner.class)
public class PresenterRulesTest {
    /** The main screen as the login presenter sees it: it notes what it is asked to show. */
    static class Screen extends ContextWrapper implements MainUiCallback, IdNumberView {
        /**
         * Each entry records one call in the order it came, as code:text or kind:text.
         */
        final List<String> shown = new ArrayList<>();
        /**
         * This is the ID number that checkIDNO reads, set before each check.
         */
        String idNo;

        Screen() {
            super(RuntimeEnvironment.getApplication());
        }

        /**
         * This always answers true, so the presenter treats the login success view as visible.
         */
        @Override public boolean isLoginSuccessViewVisible() { return true; }
        @Override public void showBindDialog(String s) { shown.add("bind:" + s); }
        @Override public void showUpgradeHintDialog(String res) { shown.add("upgrade:" + res); }
        @Override public void showLoginResultDialog(String res, int code) { shown.add(code + ":" + res); }
        @Override public void showLoginResultDialogHasDetailErrorInfo(AKLoginException e, int code) { shown.add(code + ":detail:" + e.des); }
        @Override public void showVerifyDialog(String userKey, boolean show, String masterName) { shown.add("verify"); }
        @Override public void showToast(String t) { shown.add("toast:" + t); }
        @Override public void dismissLoginResultDialog() { shown.add("dismiss"); }
        @Override public void showReportView(AKLoginException e) { shown.add("report"); }
        @Override public String getIDNO() { return idNo; }
        @Override public void showToastView(String message) { shown.add("toast:" + message); }
    }

    @Test
    public void eachLoginResultShowsItsOwnHint() {
        // The helper is pointed at this test's application so that the activity started below is
        // recorded for it.
        BroadcastHelper.getInstance().resetContext(RuntimeEnvironment.getApplication()); // this test's app, as in a fresh process
        Screen screen = new Screen();
        LoginPresenterImpl presenter = new LoginPresenterImpl(screen);
        presenter.handleLoginResult(new LoginResultEvent(403, ""));
        presenter.handleLoginResult(new LoginResultEvent(904, ""));
        presenter.handleLoginResult(new LoginResultEvent(12, "2.0 or later"));
        LoginResultEvent unreadable = new LoginResultEvent(4, "");
        unreadable.exception = new AKLoginException(4, "bad answer");
        presenter.handleLoginResult(unreadable);
        // The expected list has only four entries, so result 401 adds nothing to shown.
        presenter.handleLoginResult(new LoginResultEvent(401, ""));
        assertEquals(List.of("403:This account is locked.", "904:This account has been deleted.", "upgrade:2.0 or later",
                "4:detail:bad answer"), screen.shown);

        // Result 901 is not shown on the screen; it starts UserConflictActivity with the result's
        // text as its description.
        presenter.handleLoginResult(new LoginResultEvent(901, "signed in elsewhere"));
        Intent conflict = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("ak.im.ui.activity.UserConflictActivity", conflict.getComponent().getClassName());
        assertEquals("signed in elsewhere", conflict.getStringExtra("description"));
    }

    @Test
    public void anIdNumberNeedsSeventeenDigitsAndACheckCharacter() {
        Screen screen = new Screen();
        IdNumberPresenter checker = new IdNumberPresenter(screen);
        // From the first input on: the empty and 17-digit inputs give 1, as does the 19-character
        // one. The 18-character inputs ending in Y or | give 2, and the one ending in X gives 0.
        String[] inputs = {"", "11010519491231002", "11010519491231002Y", "11010519491231002X",
                "11010519491231002|", "110105194912310021X"};
        short[] codes = new short[inputs.length];
        for (int i = 0; i < inputs.length; i++) {
            screen.idNo = inputs[i];
            codes[i] = checker.checkIDNO();
        }
        assertEquals("[1, 1, 2, 0, 2, 1]", java.util.Arrays.toString(codes));
        // The five inputs that fail each add one message, and the valid one adds none.
        assertEquals(5, screen.shown.size());
    }
}
