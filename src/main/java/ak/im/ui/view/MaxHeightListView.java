package ak.im.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView that is as tall as its rows, so it can sit inside another scrolling view or a
 * dialog without a scroll bar of its own. When built with a row limit, it grows to at most that
 * many rows and scrolls the rest.
 */
public class MaxHeightListView extends ListView {
    private int maxRows = 0;

    public MaxHeightListView(Context context) {
        super(context);
    }

    /** maxRows: the most rows shown at once (0: no limit). */
    public MaxHeightListView(Context context, int maxRows) {
        super(context);
        this.maxRows = maxRows;
    }

    public MaxHeightListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
        ListAdapter adapter = getAdapter();
        if (maxRows <= 0 || adapter == null || adapter.getCount() <= maxRows) return;
        int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int height = getListPaddingTop() + getListPaddingBottom();
        for (int i = 0; i < maxRows; i++) {
            View row = adapter.getView(i, null, this);
            row.measure(width, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            height += row.getMeasuredHeight() + getDividerHeight();
        }
        setMeasuredDimension(getMeasuredWidth(), height);
    }
}
