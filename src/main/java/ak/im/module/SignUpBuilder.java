/*
 * Collects the sign-up values as public string fields, each with a getter and a setter that stores
 * the argument and returns the same builder, so values can be set by chaining calls in any order
 * or by assigning the fields directly. Nothing is required, defaulted or checked: a field never
 * set stays null, and the sender has to decide what a null means.
 */
package ak.im.module;

/**
 * The data of a new account, sent by AccountManager2.doRealSignUp: the sign-up request id, the
 * chosen name/password/nickname, the bound AKey's key data and serial number and the contact ids.
 * Set through the chained setters, or (from Kotlin) the fields directly.
 */
public class SignUpBuilder {
    /**
     * The fields are public and the getters return them unchanged, so writing a field directly and
     * calling its setter have the same effect.
     */
    public String reqId;
    public String password;
    public String userName;
    public String nickname;
    public String keydata;
    public String sn;
    public String emailAddress;
    public String weChatNickName;
    public String bdsId;
    public String thurayaId;
    public String whatsAppId;

    public String getReqId() {
        return reqId;
    }

    /**
     * Returns this rather than a copy: new SignUpBuilder().setReqId("r1").setSn("s1") is one
     * object holding both values, and calling a setter again overwrites the earlier value.
     */
    public SignUpBuilder setReqId(String reqId) {
        this.reqId = reqId;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public SignUpBuilder setPassword(String password) {
        this.password = password;
        return this;
    }

    public String getUserName() {
        return userName;
    }

    public SignUpBuilder setUserName(String userName) {
        this.userName = userName;
        return this;
    }

    public String getNickname() {
        return nickname;
    }

    public SignUpBuilder setNickname(String nickname) {
        this.nickname = nickname;
        return this;
    }

    public String getKeydata() {
        return keydata;
    }

    public SignUpBuilder setKeydata(String keydata) {
        this.keydata = keydata;
        return this;
    }

    public String getSn() {
        return sn;
    }

    public SignUpBuilder setSn(String sn) {
        this.sn = sn;
        return this;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    /**
     * Null is stored as given, so a setter call can also clear a field set earlier.
     */
    public SignUpBuilder setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
        return this;
    }

    public String getWeChatNickName() {
        return weChatNickName;
    }

    public SignUpBuilder setWeChatNickName(String weChatNickName) {
        this.weChatNickName = weChatNickName;
        return this;
    }

    public String getBdsId() {
        return bdsId;
    }

    public SignUpBuilder setBdsId(String bdsId) {
        this.bdsId = bdsId;
        return this;
    }

    public String getThurayaId() {
        return thurayaId;
    }

    public SignUpBuilder setThurayaId(String thurayaId) {
        this.thurayaId = thurayaId;
        return this;
    }

    public String getWhatsAppId() {
        return whatsAppId;
    }

    public SignUpBuilder setWhatsAppId(String whatsAppId) {
        this.whatsAppId = whatsAppId;
        return this;
    }
}
