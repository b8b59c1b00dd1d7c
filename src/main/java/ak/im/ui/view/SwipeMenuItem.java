package ak.im.ui.view;

import android.view.View;
import android.widget.LinearLayout;

/**
 * The buttons uncovered when a row is swiped: a horizontal row of views. A tap on the one at
 * index tells the listener, with the menu and the position of the list row.
 */
public class SwipeMenuItem extends LinearLayout {

    public interface SwipeItemClickListener {
        void onItemClick(SwipeMenuItem menuItem, SwipeMenu menu, int index);
    }

    private final SwipeMenu mMenu;
    private SwipeItemClickListener listener;
    private int position;

    public SwipeMenuItem(SwipeMenu menu, SwipeMenuListView listView) {
        super(menu.getContext());
        mMenu = menu;
        setOrientation(HORIZONTAL);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        child.setOnClickListener(v -> {
            if (listener != null) listener.onItemClick(this, mMenu, indexOfChild(v));
        });
    }

    public SwipeMenu getmMenu() {
        return mMenu;
    }

    public void setOnSwipeItemClickListener(SwipeItemClickListener listener) {
        this.listener = listener;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
