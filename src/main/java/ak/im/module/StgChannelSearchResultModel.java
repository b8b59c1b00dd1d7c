package ak.im.module;

import android.util.SparseArray;

/**
 * A channel found on the server, not followed yet (type 20).
 */
public class StgChannelSearchResultModel extends ChannelSearchResultModel {
    public StgChannelSearchResultModel(int type, String name, SparseArray<String> contentArray, int count, String displayName) {
        super(type, name, contentArray, count, displayName);
    }
}
