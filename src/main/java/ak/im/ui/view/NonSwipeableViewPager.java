/*
 * Makes the ViewPager's swipe handling depend on one flag. While swipe is false, the pager neither
 * intercepts touches from its pages nor handles them itself, so the events stay with the page
 * content.
 */
package ak.im.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose pages can be turned by a swipe only while setSwipe(true); setCurrentItem
 * works either way.
 */
public class NonSwipeableViewPager extends ViewPager {
    private boolean swipe = true;

    public NonSwipeableViewPager(Context context) {
        super(context);
    }

    public NonSwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipe(boolean swipe) {
        this.swipe = swipe;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The flag is checked first, so a disabled pager never begins tracking a drag.
        return swipe && super.onInterceptTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return swipe && super.onTouchEvent(ev);
    }
}
