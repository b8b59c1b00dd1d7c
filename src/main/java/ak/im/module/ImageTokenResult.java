/*
 * Gson model of a server reply, binding JSON keys through @SerializedName, including the
 * capitalized key "Host". Fields are read and written only through plain getters and setters.
 */
package ak.im.module;

import com.google.gson.annotations.SerializedName;

public class ImageTokenResult {

    @SerializedName("address")
    private String address;

    @SerializedName("description")
    private String description;

    @SerializedName("Host")
    private String host;

    /**
     * Left at 0 when the reply lacks this key, since Gson then keeps the field's default.
     */
    @SerializedName("return_code")
    private int return_code;

    @SerializedName("sign")
    private String sign;

    /**
     * ts and sign are kept as the strings received, with no parsing.
     */
    @SerializedName("ts")
    private String ts;

    public String getAddress() {
        return address;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The answer's message, which the server sends as its description.
     */
    public String getReturn_msg() {
        return description;
    }

    public String getHost() {
        return host;
    }

    public int getReturn_code() {
        return return_code;
    }

    public String getSign() {
        return sign;
    }

    public String getTs() {
        return ts;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setReturn_code(int return_code) {
        this.return_code = return_code;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public void setTs(String ts) {
        this.ts = ts;
    }
}
