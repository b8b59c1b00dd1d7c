/*
 * The nested abstract adapter routes the list's child requests to its two "real" methods.
 * Subclasses supply rows and counts there and never override getChildView or getChildrenCount. The
 * listener interface reports a tap on an entry of a row's menu.
 */
package ak.im.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * An ExpandableListView for adapters that give their child rows through getRealChildView and
 * getRealChildrenCount (the list's own getChildView/getChildrenCount pass those on), and whose
 * rows may carry swipe menus.
 */
public class AnimatedExpandableListView extends ExpandableListView {

    /**
     * Receives the tapped row's position, the menu it belongs to, and the index of the entry
     * within that menu.
     */
    public interface OnMenuItemClickListener {
        void onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    public AnimatedExpandableListView(Context context) {
        super(context);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {
        public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent);

        public abstract int getRealChildrenCount(int groupPosition);

        /**
         * Declared final so adapters cannot bypass getRealChildView; every child row comes from
         * that method.
         */
        @Override
        public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            return getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);
        }

        /**
         * Declared final for the same reason; the list's child count is always
         * getRealChildrenCount.
         */
        @Override
        public final int getChildrenCount(int groupPosition) {
            return getRealChildrenCount(groupPosition);
        }
    }
}
