/*
 * Lays out a row's content at full width with a SwipeMenuItem just past its right edge, and
 * reveals the menu by scrolling the row itself sideways. A GestureDetector fed from
 * dispatchTouchEvent moves the scroll offset while a horizontal drag lasts. On release, one of two
 * Scrollers animates the offset to fully open or closed, and computeScroll applies whichever one
 * is running. The swiping flag is set by the drag and cleared on each down event, and
 * onInterceptTouchEvent uses it to take the rest of the gesture from the child views.
 */
package ak.im.ui.view;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;
import android.widget.Scroller;

/**
 * A list row that slides left under a horizontal swipe to uncover its menu on the right, and
 * settles open or closed when let go. Swiping can be turned off per row.
 */
public class SwipeItemView extends LinearLayout {
    private final View contentView;
    private SwipeMenuItem menuView;
    private final Scroller openScroller;
    private final Scroller closeScroller;
    private final GestureDetector gestureDetector;
    private boolean swipEnable = true;
    private boolean swiping;
    private int position;

    public SwipeItemView(View contentView, SwipeMenuItem menuView, Interpolator closeInterpolator, Interpolator openInterpolator) {
        super(contentView.getContext());
        this.contentView = contentView;
        openScroller = new Scroller(getContext(), openInterpolator);
        closeScroller = new Scroller(getContext(), closeInterpolator);
        setOrientation(HORIZONTAL);
        addView(contentView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setMenuView(menuView);
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (Math.abs(distanceX) <= Math.abs(distanceY)) return false;
                swiping = true;
                // distanceX is the previous x minus the current x, so a leftward finger motion
                // raises the scroll offset and uncovers the menu; the result is clamped to 0..menu
                // width.
                scrollTo(Math.max(0, Math.min(menuWidth(), getScrollX() + (int) distanceX)), 0);
                return true;
            }
        });
    }

    private int menuWidth() {
        // Uses the menu's laid-out width, so this is 0 before layout or when there is no menu.
        return menuView == null ? 0 : menuView.getWidth();
    }

    public View getContentView() {
        return contentView;
    }

    public SwipeMenuItem getMenuView() {
        return menuView;
    }

    public void setMenuView(SwipeMenuItem menuView) {
        if (this.menuView != null) removeView(this.menuView);
        this.menuView = menuView;
        addView(menuView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The new menu gets the row's position at once, so it matches the row from the start.
        menuView.setPosition(position);
    }

    public void setPosition(int position) {
        this.position = position;
        if (menuView != null) menuView.setPosition(position);
    }

    public void setSwipEnable(boolean enable) {
        swipEnable = enable;
        // Turning swiping off also slides any open menu shut.
        if (!enable) closeMenu();
    }

    public void closeMenu() {
        // The open animation is stopped first, because computeScroll prefers the open scroller and
        // would otherwise keep overriding this one.
        openScroller.forceFinished(true);
        closeScroller.startScroll(getScrollX(), 0, -getScrollX(), 0, 250);
        invalidate();
    }

    private void openMenu() {
        closeScroller.forceFinished(true);
        openScroller.startScroll(getScrollX(), 0, menuWidth() - getScrollX(), 0, 250);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The content takes the whole width; the menu lies beyond the right edge.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        contentView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        if (menuView != null) {
            // The menu takes its natural width but exactly the content's height, so its buttons
            // fill the row's height.
            menuView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(contentView.getMeasuredHeight(), MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, contentView.getMeasuredHeight());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        contentView.layout(0, 0, contentView.getMeasuredWidth(), contentView.getMeasuredHeight());
        if (menuView != null) {
            int left = contentView.getMeasuredWidth();
            menuView.layout(left, 0, left + menuView.getMeasuredWidth(), contentView.getMeasuredHeight());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!swipEnable) return false;
        // Once a horizontal drag has begun, events are taken from the children so they stop acting
        // on this gesture.
        return swiping || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (swipEnable) {
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) swiping = false;
            // The detector sees every event, including those the children go on to handle, so a
            // drag that starts over a clickable child is still tracked.
            gestureDetector.onTouchEvent(ev);
            int action = ev.getActionMasked();
            if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && getScrollX() > 0) {
                // Settles to whichever end is nearer. Example: with a menu 200 wide, an offset of
                // 120 is more than 100, so the menu opens; at 80 it closes.
                if (getScrollX() > menuWidth() / 2) openMenu();
                else closeMenu();
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void computeScroll() {
        Scroller s = openScroller.computeScrollOffset() ? openScroller : closeScroller.computeScrollOffset() ? closeScroller : null;
        if (s != null) {
            scrollTo(s.getCurrX(), 0);
            postInvalidate();
        }
    }
}
