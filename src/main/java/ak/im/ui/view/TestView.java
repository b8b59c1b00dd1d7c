/*
 * An ExpandableListView that only passes each of the three standard view constructors on to its
 * superclass and adds no behaviour of its own.
 */
package ak.im.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

/**
 * The contact list of the organisation screen: an ExpandableListView.
 */
public class TestView extends ExpandableListView {
    public TestView(Context context) {
        super(context);
    }

    public TestView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TestView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
