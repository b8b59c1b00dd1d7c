package ak.im.module;

import android.util.SparseArray;

/**
 * A group found on the server, not joined yet (type 14).
 */
public class StgGSearchResultModel extends GSearchResultModel {
    public StgGSearchResultModel(int type, String name, SparseArray<String> contentArray, int count, String displayName) {
        super(type, name, contentArray, count, displayName);
    }
}
