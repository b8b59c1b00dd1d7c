package ak.im.module;

/**
 * A security phone being bound: the number and the request id of the SMS code sent to it, which the
 * bind request sends back with the code.
 */
public class SecurityPhone {
    private String reqId;
    private String mPhoneNum;

    public String getReqId() {
        return reqId;
    }

    public void setReqId(String reqId) {
        this.reqId = reqId;
    }

    public String getmPhoneNum() {
        return mPhoneNum;
    }

    public void setmPhoneNum(String mPhoneNum) {
        this.mPhoneNum = mPhoneNum;
    }
}
