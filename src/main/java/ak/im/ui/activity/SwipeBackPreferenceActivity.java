/*
 * Gives a PreferenceActivity the swipe-to-close behaviour by routing creation, view lookup and
 * gesture control through a SwipeBackHelper. The helper is created in onCreate and finished in
 * onPostCreate, so the swipe methods only work after onCreate has run.
 */
package ak.im.ui.activity;

import ak.im.ui.activity.SlideBaseActivity.SwipeBackHelper;
import ak.im.ui.view.SwipeBackLayout;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.View;

public class SwipeBackPreferenceActivity extends PreferenceActivity implements SwipeBackCallback {
    private SwipeBackHelper swipeBackHelper;

    /**
     * When the activity's own layout has no view with this id, the lookup falls back to the
     * helper; before onCreate creates the helper, a miss returns null.
     */
    @Override public View findViewById(int resId) {
        View v = super.findViewById(resId);
        if (v == null && this.swipeBackHelper != null) {
            return this.swipeBackHelper.findViewById(resId);
        } else {
            return v;
        }
    }

    @Override
    public SwipeBackLayout getSwipeBackLayout() {
        return swipeBackHelper.getSwipeBackLayout();
    }

    @Override
    protected void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        // Created after super.onCreate, so the activity's window exists when the helper attaches
        // to it.
        this.swipeBackHelper = new SwipeBackHelper(this);
        this.swipeBackHelper.onActivityCreate();
    }

    @Override
    protected void onPostCreate(Bundle paramBundle) {
        super.onPostCreate(paramBundle);
        // Completes the helper's setup after the activity's views have been created.
        this.swipeBackHelper.onPostCreate();
    }

    @Override
    public void scrollToFinishActivity() {
        getSwipeBackLayout().scrollToFinishActivity();
    }

    @Override
    public void setSwipeBackEnable(boolean paramBoolean) {
        // Turns the swipe gesture on or off on the helper's layout; an activity that turns it off
        // can still be closed through scrollToFinishActivity.
        getSwipeBackLayout().setEnableGesture(paramBoolean);
    }
}
