package ak.im.module;

import android.util.SparseArray;

/**
 * A bot found on the server, not followed yet (type 24).
 */
public class StgBotSearchResultModel extends BotSearchResultModel {
    public StgBotSearchResultModel(int type, String name, SparseArray<String> contentArray, int count, String displayName) {
        super(type, name, contentArray, count, displayName);
    }
}
