package ak.im.module;

import com.google.gson.annotations.SerializedName;

/**
 * A multi-line text field ("textarea"): the least and most characters it takes (negative for no
 * limit) and the hint shown while it is empty.
 */
public class TextAreaField extends BaseField {
    @SerializedName("min_len")
    private int minLen = -1;

    @SerializedName("max_len")
    private int maxLen = -1;

    @SerializedName("hint")
    private String hint;

    public int getMinLen() {
        return minLen;
    }

    public int getMaxLen() {
        return maxLen;
    }

    public String getHint() {
        return hint;
    }
}
