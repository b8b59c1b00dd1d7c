/*
 * Gson model of a response envelope: a numeric code, a message and a list of AKCDiscoverNode
 * entries under the JSON keys code, message and data.
 */
package app.network;

import ak.im.module.AKCDiscoverNode;

import java.util.List;
import com.google.gson.annotations.SerializedName;

public class DiscoverNodeResponse {

    @SerializedName("code")
    int code;

    @SerializedName("message")
    String message;

    @SerializedName("data")
    List<AKCDiscoverNode> data;

    public DiscoverNodeResponse(int code, String message, List<AKCDiscoverNode> data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public List<AKCDiscoverNode> getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setData(List<AKCDiscoverNode> data) {
        this.data = data;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * The no-argument constructor leaves code at 0 and the other fields null until they are set or
     * filled by deserialization.
     */
    public DiscoverNodeResponse() {

    }

}
