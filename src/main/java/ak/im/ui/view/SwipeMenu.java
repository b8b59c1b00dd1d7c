package ak.im.ui.view;

import android.content.Context;
import android.view.View;

/**
 * What a swipe menu belongs to: the row's content view and its kind (viewType), so rows of one
 * kind can share a menu.
 */
public class SwipeMenu {
    private final Context context;
    private int viewType;
    private View contentView;

    public SwipeMenu(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public View getContentView() {
        return contentView;
    }

    public void setContentView(View contentView) {
        this.contentView = contentView;
    }
}
