package ak.im.module;

import android.util.SparseArray;

/**
 * A user found on the server, not yet a contact (type 13); name is the user name ("name#serverId" for another server's user).
 */
public class StgUSearchResultModel extends USearchResultModel {
    public StgUSearchResultModel(int type, String name, SparseArray<String> contentArray, int count, String displayName) {
        super(type, name, contentArray, count, displayName);
    }
}
