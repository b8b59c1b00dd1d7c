/*
 * Lets the user drag the activity's content to the right from a strip along the left edge, and
 * finishes the activity once the content has moved its full width. attachToActivity must run
 * first, because it makes the decor's first child this layout's contentView. Touch events go to a
 * ViewDragHelper, whose DragCallback captures the content only when the down event fell in the
 * edge strip. The callback stores the offset in contentLeft and scrollPercent and notifies the
 * SwipeListeners, and onLayout, drawChild and computeScroll use that shared state to place, shade
 * and animate the content.
 */
package ak.im.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps an activity's content so that a drag from the left edge slides the screen away to the
 * right; let go past the threshold, the activity finishes. attachToActivity puts it between the
 * window's decor view and the content.
 */
public class SwipeBackLayout extends FrameLayout {
    public static final int EDGE_LEFT = ViewDragHelper.EDGE_LEFT;
    /** Share of the width past which a released drag finishes the activity. */
    private static final float SCROLL_THRESHOLD = 0.3f;
    private static final int SCRIM_COLOR = 0x99000000;

    public interface SwipeListener {
        void onScrollStateChange(int state, float scrollPercent);

        void onEdgeTouch(int edgeFlag);

        void onScrollOverThreshold();
    }

    private final ViewDragHelper dragHelper;
    private final List<SwipeListener> listeners = new ArrayList<>();
    private Activity activity;
    private View contentView;
    private boolean enableGesture = true;
    private float scrollPercent;
    private int contentLeft;
    private boolean overThreshold;
    private int edgeSize;
    private boolean edgeTouched;

    public SwipeBackLayout(Context context) {
        this(context, null);
    }

    public SwipeBackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragHelper = ViewDragHelper.create(this, new DragCallback());
        float density = getResources().getDisplayMetrics().density;
        // Release speeds below 400 dp per second reach onViewReleased as 0, which is the case
        // where the threshold decides; the edge strip is 20 dp wide.
        dragHelper.setMinVelocity(400 * density);
        setEdgeSize((int) (20 * density));
    }

    public void setEnableGesture(boolean enable) {
        enableGesture = enable;
    }

    /** Width in pixels of the strip along the left edge where a drag may start. */
    public void setEdgeSize(int size) {
        edgeSize = size;
    }

    public void addSwipeListener(SwipeListener listener) {
        listeners.add(listener);
    }

    public void removeSwipeListener(SwipeListener listener) {
        listeners.remove(listener);
    }

    /** Moves the activity's content into this layout, which takes its place in the decor view. */
    public void attachToActivity(Activity activity) {
        this.activity = activity;
        // The theme's window background is set on the content itself, so the content carries it
        // along as it slides away.
        TypedArray a = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
        int background = a.getResourceId(0, 0);
        a.recycle();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        ViewGroup decorChild = (ViewGroup) decor.getChildAt(0);
        if (background != 0) decorChild.setBackgroundResource(background);
        // The content must leave the decor before it can be added here, since a view has only one
        // parent.
        decor.removeView(decorChild);
        addView(decorChild);
        contentView = decorChild;
        decor.addView(this);
    }

    /** Slides the content out to the right; the activity finishes when it is gone. */
    public void scrollToFinishActivity() {
        if (contentView == null) return;
        overThreshold = true;
        // Setting overThreshold first keeps onScrollOverThreshold from firing during this slide;
        // computeScroll drives the slide, and reaching the full width finishes the activity in
        // onViewPositionChanged.
        dragHelper.smoothSlideViewTo(contentView, getWidth(), 0);
        invalidate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!enableGesture) return false;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Only a down event within edgeSize of the left edge allows a later capture, and each
            // edge touch resets overThreshold so a new drag can report crossing the threshold
            // again.
            edgeTouched = event.getX() <= edgeSize;
            if (edgeTouched) {
                overThreshold = false;
                for (SwipeListener l : listeners) l.onEdgeTouch(EDGE_LEFT);
            }
        }
        try {
            return dragHelper.shouldInterceptTouchEvent(event);
        } catch (ArrayIndexOutOfBoundsException e) {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!enableGesture) return false;
        dragHelper.processTouchEvent(event);
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (contentView != null) {
            // Placing the content at contentLeft keeps the dragged offset through a layout pass in
            // mid-drag, so the content does not snap back to 0.
            contentView.layout(contentLeft, 0, contentLeft + contentView.getMeasuredWidth(), contentView.getMeasuredHeight());
        } else {
            super.onLayout(changed, left, top, right, bottom);
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean result = super.drawChild(canvas, child, drawingTime);
        // The shading is drawn only while a drag or settle is under way, and it covers the strip
        // from 0 to the content's left edge. Example: the alpha byte of SCRIM_COLOR is 153, so at
        // scrollPercent 0.25 the strip is drawn at alpha 114 (153 × 0.75, truncated).
        if (child == contentView && dragHelper.getViewDragState() != ViewDragHelper.STATE_IDLE) {
            // The uncovered part on the left darkens less the further the screen has moved.
            int alpha = (int) (((SCRIM_COLOR & 0xff000000) >>> 24) * (1 - scrollPercent));
            canvas.save();
            canvas.clipRect(0, 0, child.getLeft(), getHeight());
            canvas.drawColor(alpha << 24 | (SCRIM_COLOR & 0xffffff));
            canvas.restore();
        }
        return result;
    }

    @Override
    public void computeScroll() {
        // Each frame advances the settle started by onViewReleased or scrollToFinishActivity and
        // schedules the next frame, until the helper reports the settle done.
        if (dragHelper.continueSettling(true)) ViewCompat.postInvalidateOnAnimation(this);
    }

    private class DragCallback extends ViewDragHelper.Callback {
        @Override
        public boolean tryCaptureView(@NonNull View child, int pointerId) {
            // Only the content view can be dragged, and only after a down event in the edge strip.
            return child == contentView && edgeTouched;
        }

        @Override
        public int getViewHorizontalDragRange(@NonNull View child) {
            // A non-zero range lets ViewDragHelper treat horizontal movement as a drag.
            return getWidth();
        }

        @Override
        public int clampViewPositionHorizontal(@NonNull View child, int left, int dx) {
            // Keeps the content between 0 and its own width, so it can neither move left of its
            // start nor beyond one full width.
            return Math.min(child.getWidth(), Math.max(left, 0));
        }

        @Override
        public void onViewPositionChanged(@NonNull View changedView, int left, int top, int dx, int dy) {
            contentLeft = left;
            // Example: width 1000 and left 300 give 0.3, which reaches SCROLL_THRESHOLD and fires
            // onScrollOverThreshold; overThreshold then stays set, so it fires once per drag.
            scrollPercent = Math.abs((float) left / contentView.getWidth());
            invalidate();
            if (scrollPercent >= SCROLL_THRESHOLD && !overThreshold) {
                overThreshold = true;
                for (SwipeListener l : listeners) l.onScrollOverThreshold();
            }
            // The activity finishes once the content has moved its full width. The isFinishing
            // check stops repeat calls as further position updates arrive, and the zero transition
            // drops the exit animation.
            if (scrollPercent >= 1 && activity != null && !activity.isFinishing()) {
                activity.finish();
                activity.overridePendingTransition(0, 0);
            }
        }

        @Override
        public void onViewReleased(@NonNull View releasedChild, float xvel, float yvel) {
            // A rightward release speed, or a stop past the threshold, slides the content out, and
            // a leftward release sends it back to 0. Example: width 1000, left 400 and xvel 0 give
            // 0.4 > 0.3, so the content settles at 1000 and the activity finishes.
            int left = xvel > 0 || (xvel == 0 && scrollPercent > SCROLL_THRESHOLD) ? releasedChild.getWidth() : 0;
            dragHelper.settleCapturedViewAt(left, 0);
            invalidate();
        }

        @Override
        public void onViewDragStateChanged(int state) {
            // Listeners get every drag state change, together with the current share of the width
            // moved.
            for (SwipeListener l : listeners) l.onScrollStateChange(state, scrollPercent);
        }
    }
}
