package ak.im.module;

import com.google.gson.annotations.SerializedName;

/**
 * A field filled with uploaded files ("attachment"): whether it takes several and at most
 * how many (negative for no limit), and the largest file it takes in bytes (0 or less for no limit).
 */
public class AttachField extends BaseField {
    @SerializedName("multiple")
    private boolean multiple;

    @SerializedName("max_count")
    private int maxCount = -1;

    @SerializedName("max_size")
    private long maxSize = -1;

    public boolean isMultiple() {
        return multiple;
    }

    public int getMaxCount() {
        return maxCount;
    }

    public long getMaxSize() {
        return maxSize;
    }
}
