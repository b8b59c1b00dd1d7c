package ak.im.module;

import android.util.SparseArray;

/**
 * A channel found among the followed channels (type 19).
 * mContentArray holds the matched fields' texts keyed by field code (5377 id, 5378 organization, 5379 introduction, 5380 name).
 */
public class ChannelSearchResultModel extends SearchResultModel {
    private final SparseArray<String> mContentArray;

    public ChannelSearchResultModel(int type, String name, SparseArray<String> contentArray, int count, String displayName) {
        super(type, name, count, displayName);
        this.mContentArray = contentArray == null ? new SparseArray<>() : contentArray;
    }

    public SparseArray<String> getmContentArray() {
        return mContentArray;
    }
}
