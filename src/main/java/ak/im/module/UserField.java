package ak.im.module;

import com.google.gson.annotations.SerializedName;

/**
 * A field filled with users ("user", e.g. the approvers): whether it takes several and at most
 * how many (negative for no limit).
 */
public class UserField extends BaseField {
    @SerializedName("multiple")
    private boolean multiple;

    @SerializedName("max_count")
    private int maxCount = -1;

    public boolean isMultiple() {
        return multiple;
    }

    public int getMaxCount() {
        return maxCount;
    }
}
