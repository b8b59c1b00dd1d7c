/*
 * Mutable holder for one login's settings: server, user name, credentials, login category, country
 * code, phone and status flags. Most members are plain accessors, with two side effects.
 * getCountryCode fills an empty code from the local area code resource and marks it
 * auto-recognized, while setCountryCode clears that mark. setServer also passes the new server's
 * app host to HttpURLTools.
 */
package ak.im.module;

import ak.im.res.BroadcastHelper;
import ak.im.R;
import ak.im.utils.HttpURLTools;
import ak.im.utils.ResourceUtils;

import android.text.TextUtils;

import app.config.FlavorConfig;

public class LoginConfig {
    /**
     * Starts with a fresh Server, so getServer returns non-null until setServer(null);
     * HttpURLTools is not told about this default.
     */
    private Server server = new Server();
    private String uuid;
    private String username;
    private String loginKey;
    /**
     * Initial category comes from the build flavor's config.
     */
    private int loginCategory = FlavorConfig.getDefaultLoginCategory();
    private String password;
    private String rootPath;
    private String countryCode;
    private boolean isOnline, isComplete;
    private String collect_log;//是否采集日志
    private String reSendCollectLogNotice;//再次是否采集日志
    private String countryName;
    private String countryRegion;
    /**
     * 用户的phone信息
     */
    private String phone;
    private boolean isAutoRecognize = false; // 是否自动识别了国别区号

    //新用户名的版本
    private int userNameVersion = INFO_VER1;
    /**
     * userNameVersion starts at INFO_VER1; setUserNameVersion stores any int without checking it
     * against these two values.
     */
    public static final int INFO_VER1 = 1;
    public static final int INFO_VER2 = 2;

    private boolean isToken;
    private String encryptedPassword;//加密后的密码
    private String oldUserName;

    public String getCollect_log() {
        return collect_log;
    }

    public String getCountryCode() {
        // This getter writes the field, so once filled the local code stays and later calls return
        // it without re-marking.
        if (TextUtils.isEmpty(countryCode)) { // 若未设置，默认填充本地的国别区号
            countryCode = ResourceUtils.getString(BroadcastHelper.getResource(), R.string.local_area_code);
            // For example, after setCountryCode("") the next call fills in the local code and sets
            // the flag back to true.
            setAutoRecognize(true); // 标记位自动识别的状态
        }
        return countryCode;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getCountryRegion() {
        return countryRegion;
    }

    public String getEncryptedPassword() {
        return encryptedPassword;
    }

    public int getLoginCategory() {
        return loginCategory;
    }

    public String getLoginKey() {
        return loginKey;
    }

    public String getOldUserName() {
        return oldUserName;
    }

    public String getPassword() {
        return password;
    }

    public String getPhone() {
        return phone;
    }

    public String getReSendCollectLogNotice() {
        return reSendCollectLogNotice;
    }

    public String getRootPath() {
        return rootPath;
    }

    public Server getServer() {
        return server;
    }

    public int getUserNameVersion() {
        return userNameVersion;
    }

    public String getUsername() {
        return username;
    }

    public String getUuid() {
        return uuid;
    }

    public boolean isAutoRecognize() {
        return isAutoRecognize;
    }

    public boolean isComplete() {
        return isComplete;
    }

    public boolean isOnline() {
        return isOnline;
    }

    public boolean isToken() {
        return isToken;
    }

    public void setAutoRecognize(boolean autoRecognize) {
        isAutoRecognize = autoRecognize;
    }

    public void setCollect_log(String collect_log) {
        this.collect_log = collect_log;
    }

    public void setComplete(boolean complete) {
        isComplete = complete;
    }

    public void setCountryCode(String countryCode) {
        // An explicit set clears the auto flag even when the value given is empty.
        setAutoRecognize(false);
        this.countryCode = countryCode;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public void setCountryRegion(String countryRegion) {
        this.countryRegion = countryRegion;
    }

    public void setEncryptedPassword(String encryptedPassword) {
        this.encryptedPassword = encryptedPassword;
    }

    public void setLoginCategory(int loginCategory) {
        this.loginCategory = loginCategory;
    }

    public void setLoginKey(String loginKey) {
        this.loginKey = loginKey;
    }

    public void setOldUserName(String oldUserName) {
        this.oldUserName = oldUserName;
    }

    public void setOnline(boolean online) {
        isOnline = online;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setReSendCollectLogNotice(String reSendCollectLogNotice) {
        this.reSendCollectLogNotice = reSendCollectLogNotice;
    }

    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
    }

    public void setServer(Server server) {
        this.server = server;
        // A null server is stored, but HttpURLTools is not called.
        if (null != server) HttpURLTools.initMainServerHosts(server.getAppSrvHost());
    }


    public void setToken(boolean token) {
        isToken = token;
    }

    public void setUserNameVersion(int userNameVersion) {
        this.userNameVersion = userNameVersion;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public String toString() {
        // Reads countryCode directly, so no default is filled in; countryName, countryRegion,
        // phone, encryptedPassword, oldUserName and isAutoRecognize are left out.
        return "LoginConfig{" +
                "server=" + server +
                ", uuid='" + uuid + '\'' +
                ", username='" + username + '\'' +
                ", loginKey='" + loginKey + '\'' +
                ", loginCategory=" + loginCategory +
                ", password='" + password + '\'' +
                ", rootPath='" + rootPath + '\'' +
                ", countryCode='" + countryCode + '\'' +
                ", isOnline=" + isOnline +
                ", isComplete=" + isComplete +
                ", collect_log='" + collect_log + '\'' +
                ", reSendCollectLogNotice='" + reSendCollectLogNotice + '\'' +
                ", userNameVersion=" + userNameVersion +
                ", istoken=" + isToken +
                '}';
    }
}
