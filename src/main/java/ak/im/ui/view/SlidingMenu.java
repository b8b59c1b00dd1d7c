/*
 * Slides the second child sideways to uncover the first child beneath it, either through toggle,
 * showMenu and showContent or through a horizontal fling caught in dispatchTouchEvent. Every path
 * ends in moveContent, which sets or animates the content's translationX. menuShowing records the
 * state last asked for, and the fling handler reads it to decide whether a fling should act.
 */
package ak.im.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A side menu under the screen's content: its first child is the menu, its second the content.
 * Showing the menu slides the content right by the menu's width. While sliding is enabled, a
 * sideways fling opens (right) or closes (left) the menu as well.
 */
public class SlidingMenu extends FrameLayout {
    /**
     * Length in milliseconds of the animated slide in moveContent.
     */
    private static final long DURATION = 250;
    private boolean slidingEnabled = true;
    private boolean menuShowing = false;
    private final GestureDetector gestureDetector;

    public SlidingMenu(Context context) {
        this(context, null);
    }

    public SlidingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Flings that are more vertical than horizontal are ignored, so vertical scrolling
                // in the content keeps working; returning false lets the event reach the children.
                if (Math.abs(velocityX) <= Math.abs(velocityY)) return false;
                if (velocityX > 0 && !menuShowing) showMenu(true);
                else if (velocityX < 0 && menuShowing) showContent(true);
                else return false;
                return true;
            }
        });
    }

    public void setSlidingEnabled(boolean enabled) {
        slidingEnabled = enabled;
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    public void toggle() {
        toggle(true);
    }

    public void toggle(boolean animate) {
        if (menuShowing) showContent(animate);
        else showMenu(animate);
    }

    public void showMenu(boolean animate) {
        View menu = getChildAt(0);
        // The menu's laid-out width is used, so before layout, or with no menu child, the content
        // moves to 0 while the menu is still marked as showing.
        moveContent(menu == null ? 0 : menu.getWidth(), animate);
        menuShowing = true;
    }

    public void showContent(boolean animate) {
        moveContent(0, animate);
        menuShowing = false;
    }

    private void moveContent(float x, boolean animate) {
        View content = getChildAt(1);
        if (content == null) return;
        if (animate) content.animate().translationX(x).setDuration(DURATION).start();
        else content.setTranslationX(x);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // When the detector takes an event (a fling that changed state), the children get a copy
        // turned into ACTION_CANCEL, which ends whatever touch they were tracking, and the
        // original event goes no further.
        if (slidingEnabled && gestureDetector.onTouchEvent(ev)) {
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }
}
