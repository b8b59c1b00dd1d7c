/*
 * Holds the fields of one application as plain strings. newBuilder returns a fresh empty instance,
 * and each setter stores its value and returns that same instance so the calls can be chained.
 * Each getter hands back what was set, or null when its setter was never called. Nothing is
 * checked on set, and calling a setter again replaces the earlier value.
 */
package app.presenter;

/**
 * The fields of one account application, set in a chain and read when the request is sent.
 */
public class ApplyRequest {
    private String reqId;
    private String smsCode;
    private String password;
    private String nickname;
    private String gander;
    private String group;
    private String idNo;
    private String remark;

    /**
     * Not a separate builder: the returned object is itself the request that is read later.
     */
    public static ApplyRequest newBuilder() {
        return new ApplyRequest();
    }

    public ApplyRequest setReqid(String reqId) {
        this.reqId = reqId;
        return this;
    }

    public ApplyRequest setSMSCode(String smsCode) {
        this.smsCode = smsCode;
        return this;
    }

    public ApplyRequest setPassword(String password) {
        this.password = password;
        return this;
    }

    public ApplyRequest setNickname(String nickname) {
        this.nickname = nickname;
        return this;
    }

    public ApplyRequest setGander(String gander) {
        this.gander = gander;
        return this;
    }

    public ApplyRequest setGroup(String group) {
        this.group = group;
        return this;
    }

    public ApplyRequest setIDNO(String idNo) {
        this.idNo = idNo;
        return this;
    }

    public ApplyRequest setRemark(String remark) {
        this.remark = remark;
        return this;
    }

    public String getReqId() {
        return reqId;
    }

    public String getSMSCode() {
        return smsCode;
    }

    public String getPassword() {
        return password;
    }

    public String getNickname() {
        return nickname;
    }

    public String getGander() {
        return gander;
    }

    public String getGroup() {
        return group;
    }

    public String getIDNO() {
        return idNo;
    }

    public String getRemark() {
        return remark;
    }
}
