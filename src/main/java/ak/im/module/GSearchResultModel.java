package ak.im.module;

import android.util.SparseArray;

/**
 * A group found among the local groups (type 3).
 * mContentArray holds the matched fields' texts keyed by field code (4353 group id, 4354 members as a JSON array of names, 4355 description).
 */
public class GSearchResultModel extends SearchResultModel {
    private final SparseArray<String> mContentArray;

    public GSearchResultModel(int type, String name, SparseArray<String> contentArray, int count, String displayName) {
        super(type, name, count, displayName);
        this.mContentArray = contentArray == null ? new SparseArray<>() : contentArray;
    }

    public SparseArray<String> getmContentArray() {
        return mContentArray;
    }
}
