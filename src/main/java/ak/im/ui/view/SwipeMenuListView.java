/*
 * A ListView that keeps one decelerating interpolator for opening swipe menus and one for closing
 * them, and hands them out through getters; apart from the standard constructors it adds nothing
 * else.
 */
package ak.im.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ListView;

/**
 * A ListView whose rows (SwipeItemView) can be swiped left to uncover a menu.
 */
public class SwipeMenuListView extends ListView {

    /**
     * Callback for a tap on a menu button, given the list position, the menu and the button's
     * index.
     */
    public interface OnMenuItemClickListener {
        void onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private final Interpolator openInterpolator = new DecelerateInterpolator();
    private final Interpolator closeInterpolator = new DecelerateInterpolator();

    public SwipeMenuListView(Context context) {
        super(context);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Interpolator getOpenInterpolator() {
        return openInterpolator;
    }

    public Interpolator getCloseInterpolator() {
        return closeInterpolator;
    }
}
