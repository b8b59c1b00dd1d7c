/*
 * Draws a vertical picker whose rows come from an AbstractWheelTextAdapter, with the current row
 * centred under the foreground. A drag feeds scrollBy, which moves scrollOffset and steps
 * currentItem each time the offset passes half a row. Lifting the finger runs settle, which
 * animates the offset back to 0. Built rows are kept in rows and, like itemHeight, hold only for
 * the current adapter and width.
 */
package ak.im.ui.wheelview;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * A picker wheel: a column of rows from an AbstractWheelTextAdapter of which visibleItems show,
 * the current one in the middle under the foreground drawable. A drag turns the wheel and it
 * settles on the nearest row; a tap on a row tells the clicking listeners. When cyclic, the first
 * row follows the last.
 */
public class WheelView extends View {

    public interface OnWheelClickedListener {
        void onItemClicked(WheelView wheel, int itemIndex);
    }

    private AbstractWheelTextAdapter adapter;
    private int visibleItems = 5;
    private int currentItem = 0;
    private boolean cyclic = false;
    private Drawable foreground;
    /**
     * Pixels the rows are shifted from their resting place, positive downwards; scrollBy keeps it
     * within half a row of 0.
     */
    private float scrollOffset = 0f;
    private int itemHeight = 0;
    private ValueAnimator settleAnimator;
    /** Rows already built and laid out for the current width, by adapter index. */
    private final SparseArray<View> rows = new SparseArray<>();
    private final List<OnWheelClickedListener> clickingListeners = new ArrayList<>();
    private final GestureDetector gestureDetector;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                if (settleAnimator != null) settleAnimator.cancel();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceY is the old position minus the new one, so negating it makes a downward
                // drag positive.
                scrollBy(-distanceY);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                int h = getItemHeight();
                float centreTop = (getHeight() - h) / 2f;
                // This is the slot that was tapped, counted from the middle one. With h 40, a
                // 200-pixel view and no offset, centreTop is 80. A tap at y 150 gives floor(1.75)
                // = 1, the row below. A tap at y 70 gives floor(-0.25) = -1, where a plain int
                // cast would give 0.
                int row = (int) Math.floor((e.getY() - centreTop - scrollOffset) / h);
                int index = indexAt(currentItem + row);
                if (index >= 0) {
                    for (OnWheelClickedListener l : clickingListeners) l.onItemClicked(WheelView.this, index);
                }
                return true;
            }
        });
    }

    public void setViewAdapter(AbstractWheelTextAdapter adapter) {
        this.adapter = adapter;
        // The cached height and rows belong to the old adapter. currentItem is pulled into the new
        // range, or to 0 when the adapter is empty.
        itemHeight = 0;
        rows.clear();
        if (currentItem >= itemsCount()) currentItem = Math.max(0, itemsCount() - 1);
        requestLayout();
        invalidate();
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        requestLayout();
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        int count = itemsCount();
        if (count == 0) return;
        // Cyclic wheels wrap: with 10 rows, -3 becomes ((-3 % 10) + 10) % 10 = 7. Otherwise the
        // index is clamped to 0..count-1.
        if (cyclic) index = ((index % count) + count) % count;
        else index = Math.max(0, Math.min(count - 1, index));
        currentItem = index;
        scrollOffset = 0f;
        invalidate();
    }

    public void setWheelBackground(int resId) {
        setBackgroundResource(resId);
    }

    /** Drawn over the middle row, the one that is selected. */
    public void setWheelForeground(int resId) {
        foreground = ContextCompat.getDrawable(getContext(), resId);
        invalidate();
    }

    public void addClickingListener(OnWheelClickedListener listener) {
        clickingListeners.add(listener);
    }

    private int itemsCount() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    /** The adapter index shown at this (unwrapped) position, or -1 for none. */
    private int indexAt(int position) {
        int count = itemsCount();
        if (count == 0) return -1;
        if (cyclic) return ((position % count) + count) % count;
        return position >= 0 && position < count ? position : -1;
    }

    private View rowView(int index) {
        View row = rows.get(index);
        if (row != null) return row;
        row = adapter.getItem(index, null, null);
        rows.put(index, row);
        // Each row is measured at the view's width (at least 1 pixel) and at its natural height,
        // then laid out at 0,0 so onDraw only has to translate and draw it. onSizeChanged clears
        // these rows when the width changes.
        int widthSpec = MeasureSpec.makeMeasureSpec(Math.max(getWidth(), 1), MeasureSpec.EXACTLY);
        row.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        row.layout(0, 0, row.getMeasuredWidth(), row.getMeasuredHeight());
        return row;
    }

    private int getItemHeight() {
        if (itemHeight > 0) return itemHeight;
        if (itemsCount() > 0 && getWidth() > 0) itemHeight = rowView(0).getMeasuredHeight();
        // With no rows or no width yet it falls back to 40dp, which stays cached until the adapter
        // or size changes.
        if (itemHeight <= 0) itemHeight = (int) (40 * getResources().getDisplayMetrics().density);
        return itemHeight;
    }

    /** Moves the wheel by dy pixels, changing the current row each time half a row is passed. */
    private void scrollBy(float dy) {
        int h = getItemHeight();
        scrollOffset += dy;
        int count = itemsCount();
        // Each half row passed makes the row above current and pulls the offset back by a row.
        // With h 40, an offset of 15 and dy 10 give 25, so currentItem drops by one and the offset
        // becomes -15.
        while (scrollOffset > h / 2f) {
            // A non-cyclic wheel stops half a row past its first row; the second loop does the
            // same at the last row.
            if (!cyclic && currentItem == 0) {
                scrollOffset = Math.min(scrollOffset, h / 2f);
                break;
            }
            currentItem = indexAt(currentItem - 1);
            scrollOffset -= h;
        }
        while (scrollOffset < -h / 2f) {
            if (!cyclic && currentItem == count - 1) {
                scrollOffset = Math.max(scrollOffset, -h / 2f);
                break;
            }
            currentItem = indexAt(currentItem + 1);
            scrollOffset += h;
        }
        invalidate();
    }

    private void settle() {
        // scrollBy already switched rows at the half-row point, so animating the offset to 0
        // centres the nearest row. onDown cancels this animation.
        settleAnimator = ValueAnimator.ofFloat(scrollOffset, 0f);
        settleAnimator.setDuration(150);
        settleAnimator.addUpdateListener(a -> {
            scrollOffset = (float) a.getAnimatedValue();
            invalidate();
        });
        settleAnimator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int rowHeight = getItemHeight();
        // Before the first layout getWidth() is 0 and getItemHeight gives only its fallback, so
        // row 0 is measured here at the offered width. This row is not cached.
        if (getWidth() == 0 && width > 0 && itemsCount() > 0) {
            View row = adapter.getItem(0, null, null);
            row.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            if (row.getMeasuredHeight() > 0) rowHeight = row.getMeasuredHeight();
        }
        // For example, 5 visible rows of 40 pixels ask for 200 pixels plus padding.
        int height = rowHeight * visibleItems + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        itemHeight = 0;
        rows.clear();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (itemsCount() == 0) return;
        int h = getItemHeight();
        int middle = visibleItems / 2;
        float centreTop = (getHeight() - h) / 2f;
        // Drawing one row beyond visibleItems / 2 on each side covers a row sliding in under the
        // offset: 5 visible items draw positions -3 to 3.
        for (int row = -middle - 1; row <= middle + 1; row++) {
            int index = indexAt(currentItem + row);
            if (index < 0) continue;
            View view = rowView(index);
            int save = canvas.save();
            canvas.translate(0, centreTop + row * h + scrollOffset);
            view.draw(canvas);
            canvas.restoreToCount(save);
        }
        if (foreground != null) {
            foreground.setBounds(0, (int) centreTop, getWidth(), (int) centreTop + h);
            foreground.draw(canvas);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || itemsCount() == 0) return false;
        gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) getParent().requestDisallowInterceptTouchEvent(true);
        // Every lift or cancel settles the wheel, taps included. Consuming every event keeps the
        // rest of the gesture coming to this view.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) settle();
        return true;
    }
}
