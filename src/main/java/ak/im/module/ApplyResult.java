package ak.im.module;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import ak.im.net.BaseResult;

/**
 * Answer of the query of someone's account applications.
 */
public class ApplyResult extends BaseResult {
    @SerializedName("apply_items")
    private ArrayList<ApplyItem> applyItems = new ArrayList<>();

    public ArrayList<ApplyItem> getApplyItems() {
        return applyItems;
    }
}
