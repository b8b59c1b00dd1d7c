package ak.im.module;

import android.util.SparseArray;

/**
 * A call-log row (type 10): the calls with one contact that match; mSecurity is the calls' security mode ("plain" or encrypted).
 * mContentArray holds the matched fields' texts keyed by field code (5122 id, 5123 phone, 5124 nickname; the lowest is the call count text).
 */
public class CSearchResultModel extends SearchResultModel {
    private final SparseArray<String> mContentArray;
    private String mSecurity;

    public CSearchResultModel(int type, String name, SparseArray<String> contentArray, int count, String displayName) {
        super(type, name, count, displayName);
        this.mContentArray = contentArray == null ? new SparseArray<>() : contentArray;
    }

    public SparseArray<String> getmContentArray() {
        return mContentArray;
    }

    public String getmSecurity() {
        return mSecurity;
    }

    public void setmSecurity(String mSecurity) {
        this.mSecurity = mSecurity;
    }
}
