/*
 * Keeps a header for the top visible group drawn over an ExpandableListView. The header view comes
 * from the OnHeaderUpdateListener and is never added as a child, so this class measures it, lays
 * it out, draws it and hit-tests it itself. Scroll callbacks drive refreshHeader, which asks the
 * listener to fill the header and sets its vertical offset. onLayout and dispatchDraw then reuse
 * that offset. The list registers itself as its own scroll listener and passes each callback on to
 * any listener set from outside.
 */
package ak.im.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

/**
 * An ExpandableListView that keeps the header of the group at the top pinned while its children
 * scroll under it; the next group's header pushes it out. The listener supplies the header view
 * and fills it for the group in view. A tap on the pinned header opens or closes that group.
 */
public class PinnedHeaderExpandableListView extends ExpandableListView implements AbsListView.OnScrollListener {

    public interface OnHeaderUpdateListener {
        View getPinnedHeader();

        void updatePinnedHeader(View headerView, int firstVisibleGroupPos);
    }

    private OnHeaderUpdateListener headerUpdateListener;
    private OnScrollListener scrollListener;
    private View headerView;
    private int headerWidth;
    private int headerHeight;
    private boolean headerTouched = false;

    public PinnedHeaderExpandableListView(Context context) {
        this(context, null);
    }

    public PinnedHeaderExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Registers through super so the list receives scroll events itself; the override below
        // only stores the outside listener.
        super.setOnScrollListener(this);
    }

    public PinnedHeaderExpandableListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        super.setOnScrollListener(this);
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        // Stores the outside listener rather than replacing the list's own, so header updates keep
        // running and onScroll and onScrollStateChanged still reach this listener.
        scrollListener = l;
    }

    public void setOnHeaderUpdateListener(OnHeaderUpdateListener listener) {
        headerUpdateListener = listener;
        // The header is fetched once per listener; a null listener drops it, and every header step
        // then stops.
        headerView = listener == null ? null : listener.getPinnedHeader();
        requestLayout();
        refreshHeader();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (headerView == null) return;
        // The header is not a child, so nothing else measures it; it is measured with the list's
        // own specs.
        measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
        headerWidth = headerView.getMeasuredWidth();
        headerHeight = headerView.getMeasuredHeight();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (headerView == null) return;
        int top = headerView.getTop();
        // Keeps the top that refreshHeader last set, so a layout pass does not undo a push-up
        // already in progress.
        headerView.layout(0, top, headerWidth, top + headerHeight);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after the list's children so it sits on top, and only while the first visible row
        // belongs to a group (group >= 0).
        if (headerView != null && getPackedPositionGroup(getExpandableListPosition(getFirstVisiblePosition())) >= 0) {
            drawChild(canvas, headerView, getDrawingTime());
        }
    }

    /** Fills the header for the first group in view and moves it up when the next group nears. */
    private void refreshHeader() {
        if (headerView == null || headerUpdateListener == null) return;
        int firstPos = getFirstVisiblePosition();
        int group = getPackedPositionGroup(getExpandableListPosition(firstPos));
        if (group < 0) return;
        headerUpdateListener.updatePinnedHeader(headerView, group);
        int top = 0;
        // Flat position of the following group's row, turned into a child index relative to the
        // first visible row. If that row is not on screen, next is null and the header stays at
        // top 0.
        int nextGroupPos = getFlatListPosition(getPackedPositionForGroup(group + 1));
        View next = getChildAt(nextGroupPos - firstPos);
        // The next group pushes the header up. With headerHeight 100 and the next row's top at 60,
        // top becomes -40, so the header spans -40..60 and touches that row. A top at or past 100
        // leaves it at 0.
        if (next != null && next.getTop() < headerHeight) top = next.getTop() - headerHeight;
        headerView.layout(0, top, headerWidth, top + headerHeight);
        invalidate();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (headerView != null && headerView.getVisibility() == VISIBLE) {
            // The header's own top and bottom are used, so the hit area moves with the pushed-up
            // header.
            boolean inHeader = ev.getY() >= headerView.getTop() && ev.getY() <= headerView.getBottom();
            int action = ev.getAction();
            // A down inside the header claims the whole gesture, and the list never sees it.
            if (action == MotionEvent.ACTION_DOWN && inHeader) {
                headerTouched = true;
                return true;
            }
            // While claimed, every later event is consumed so the list does not scroll. Only an up
            // that is still inside the header toggles the group; a cancel just releases the
            // gesture.
            if (headerTouched) {
                if (action == MotionEvent.ACTION_UP) {
                    headerTouched = false;
                    if (inHeader) toggleFirstGroup();
                } else if (action == MotionEvent.ACTION_CANCEL) {
                    headerTouched = false;
                }
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    private void toggleFirstGroup() {
        int group = getPackedPositionGroup(getExpandableListPosition(getFirstVisiblePosition()));
        if (group < 0) return;
        if (isGroupExpanded(group)) {
            collapseGroup(group);
            // After a collapse the children vanish, so the collapsed group's row is selected to
            // keep it at the top under the header.
            setSelectedGroup(group);
        } else {
            expandGroup(group);
        }
        // The first visible group or its row position may have changed, so the header is filled
        // and placed again.
        refreshHeader();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollListener != null) scrollListener.onScrollStateChanged(view, scrollState);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Skipped for an empty list, where there is no group to show.
        if (totalItemCount > 0) refreshHeader();
        if (scrollListener != null) scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
    }
}
