package ak.im.ui.view;

import android.content.Context;
import android.widget.ExpandableListView;

/**
 * An ExpandableListView that is as tall as all its rows (open groups included), for use inside
 * another list; it does not scroll by itself.
 */
public class ExpandListView extends ExpandableListView {

    /** groupCount: the number of groups the caller will put in it. */
    public ExpandListView(Context context, int groupCount) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
