package ak.im.module;

import com.google.gson.annotations.SerializedName;

/**
 * One account application of an applicant: who applied, when (ms), its state ("applying",
 * "approved", "rejected") and the reviewer's reason for a rejection.
 */
public class ApplyItem {
    @SerializedName("name")
    private String name;
    @SerializedName("status")
    private String status;
    @SerializedName("request_timestamp")
    private long requestTimestamp;
    @SerializedName("suggest")
    private String suggest;

    public String getName() {
        return name;
    }

    public String getStatus() {
        return status;
    }

    public long getRequestTimestamp() {
        return requestTimestamp;
    }

    public String getSuggest() {
        return suggest;
    }
}
