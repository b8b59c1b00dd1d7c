package ak.im.module;

import android.util.SparseArray;

/**
 * A bot found among the followed bots (type 23).
 * mContentArray holds the matched fields' texts keyed by field code (5381 id, 5382 description, 5383 name).
 */
public class BotSearchResultModel extends SearchResultModel {
    private final SparseArray<String> mContentArray;

    public BotSearchResultModel(int type, String name, SparseArray<String> contentArray, int count, String displayName) {
        super(type, name, count, displayName);
        this.mContentArray = contentArray == null ? new SparseArray<>() : contentArray;
    }

    public SparseArray<String> getmContentArray() {
        return mContentArray;
    }
}
