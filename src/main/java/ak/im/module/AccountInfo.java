package ak.im.module;

/**
 * One account saved on this device, for switching between accounts and restoring them.
 */
public class AccountInfo {
    private String unitId;
    private String uName;
    private String pwd;
    private boolean token;
    private String akey;
    private String phone;
    private boolean userPhone;
    private String countryName;
    private String countryCode;
    private String countryRegion;
    private String serverId;
    private Server ent;
    private String headUrl;
    private int savePwdTag;
    private long savePwdData;

    /**
     * The account's user name.
     */
    public String getUnitId() {
        return unitId;
    }

    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }

    /**
     * The name shown for the account.
     */
    public String getUName() {
        return uName;
    }

    public void setUName(String uName) {
        this.uName = uName;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    /**
     * The saved pwd is a login token, not a password the user typed.
     */
    public boolean isToken() {
        return token;
    }

    public void setToken(boolean token) {
        this.token = token;
    }

    /**
     * The account's akey id, for accounts that log in with it.
     */
    public String getAkey() {
        return akey;
    }

    public void setAkey(String akey) {
        this.akey = akey;
    }

    /**
     * What the account logs in with: a phone number, or an akey id when isUserPhone is false.
     */
    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public boolean isUserPhone() {
        return userPhone;
    }

    public void setUserPhone(boolean userPhone) {
        this.userPhone = userPhone;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryRegion() {
        return countryRegion;
    }

    public void setCountryRegion(String countryRegion) {
        this.countryRegion = countryRegion;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    /**
     * The server (enterprise) the account belongs to.
     */
    public Server getEnt() {
        return ent;
    }

    public void setEnt(Server ent) {
        this.ent = ent;
    }

    public String getHeadUrl() {
        return headUrl;
    }

    public void setHeadUrl(String headUrl) {
        this.headUrl = headUrl;
    }

    /**
     * For how many days the password is kept; 0 keeps it not at all.
     */
    public int getSavePwdTag() {
        return savePwdTag;
    }

    public void setSavePwdTag(int savePwdTag) {
        this.savePwdTag = savePwdTag;
    }

    /**
     * When the password was saved, in milliseconds.
     */
    public long getSavePwdData() {
        return savePwdData;
    }

    public void setSavePwdData(long savePwdData) {
        this.savePwdData = savePwdData;
    }

    @Override
    public String toString() {
        return "AccountInfo{" + unitId + "," + uName + ",phone-login=" + userPhone + ",server=" + serverId + "}";
    }
}
