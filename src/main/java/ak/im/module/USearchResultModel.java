package ak.im.module;

import android.util.SparseArray;

/**
 * A user found among the local contacts (type 1), with the user itself.
 * mContentArray holds the matched fields' texts keyed by field code (4097 phone, 4098 id,
 * 4099 nickname, 4100 signature, 4101 region).
 */
public class USearchResultModel extends SearchResultModel {
    private final SparseArray<String> mContentArray;
    private User user;

    public USearchResultModel(int type, String name, SparseArray<String> contentArray, int count, String displayName) {
        super(type, name, count, displayName);
        this.mContentArray = contentArray == null ? new SparseArray<>() : contentArray;
    }

    public SparseArray<String> getmContentArray() {
        return mContentArray;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
