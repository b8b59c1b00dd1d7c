package ak.im.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The message list of a chat: a RecyclerView that tells, like a ListView, the adapter positions
 * of its first and last visible rows (NO_POSITION without a LinearLayoutManager or rows).
 */
public class PullDownList extends RecyclerView {
    public PullDownList(Context context) {
        super(context);
    }

    public PullDownList(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public PullDownList(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public int getFirstVisiblePosition() {
        LayoutManager lm = getLayoutManager();
        return lm instanceof LinearLayoutManager ? ((LinearLayoutManager) lm).findFirstVisibleItemPosition() : NO_POSITION;
    }

    public int getLastVisiblePosition() {
        LayoutManager lm = getLayoutManager();
        return lm instanceof LinearLayoutManager ? ((LinearLayoutManager) lm).findLastVisibleItemPosition() : NO_POSITION;
    }
}
