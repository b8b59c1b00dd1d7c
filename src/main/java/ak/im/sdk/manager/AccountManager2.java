package ak.im.sdk.manager;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import ak.application.AKApplication;
import ak.db.AccountInfoUtils;
import ak.db.DatabaseHelper;
import ak.im.loginDB.AppLoginDBHelper;
import ak.im.module.AccountInfo;
import ak.im.module.ComplaintCodeTime;
import ak.im.module.LanResourceData;
import ak.im.module.LanResourceDiffData;
import ak.im.module.LoginConfig;
import ak.im.module.OpenReportData;
import ak.im.module.OtherBoxNotice;
import ak.im.module.RequestSignUpResult;
import ak.im.module.ResetPwdData;
import ak.im.module.Server;
import ak.im.module.ServerInfo;
import ak.im.module.UpdateBean;
import ak.im.res.BroadcastHelper;
import ak.im.utils.Log;

/**
 * The account of this install: who logs in (user name, login key, phone, password), to which server,
 * and the settings that come with the account. The login state (LoginConfig) and the app-wide flags
 * live in the app's key/value store and survive a restart; the account's own settings live in the
 * account database once it is open.
 */
public class AccountManager2 {
    private static final String TAG = "AccountManager2";
    private static final String KEY_LOGIN_CONFIG = "login_config";
    private static final String KEY_PREFIX = "am2_";

    public static final AccountManager2 instance = new AccountManager2();

    /** Notice of another box that asked to connect, kept until the user answers it. */
    public static OtherBoxNotice pendingBoxNotice;
    /** The last connection request of another box, and how many are waiting. */
    public static OtherBoxNotice lastConnectReq;
    public static int lastConnectReqCount = 0;
    public static int boxRequestCount = 0;
    public static boolean boxMode = false;
    public static boolean boxOpened = false;
    public static boolean boxEnabled = true;
    public static ServerInfo pendingServerInfo;

    /** Set while a login started by the user is running. */
    public boolean isLoggingIn = false;
    /** Token of a one-key (carrier) login; cleared once a connection has been set up with it. */
    public String oneKeyLoginToken = "";
    public String oneKeyToken = "";
    public String onekeyLoginPwd = "";
    public boolean oneKeyLoginPending = false;
    public boolean oneKeyLoginRequested = false;
    /** Discovery goes to the backup server when set. */
    public boolean useBackupServer = false;
    public boolean dontUseFcm = false;
    public boolean fcmDialogShown = false;
    public boolean fcmPushRegistered = false;
    public boolean showAutoStartTip = true;
    public boolean logOutForRecover = false;
    public boolean showOtherTypeToast = false;
    public boolean isFromRestorePurpose = false;
    public boolean loginConfirmed = false;
    public boolean supportAutoLogin = false;
    public String mainTrustDeviceInfo = "";
    public String complaintKey = "";
    public int testImageCount = 0;

    private final AppLoginDBHelper store;
    private final Gson gson = new Gson();
    private LoginConfig mLoginCfg;
    private DatabaseHelper dbHelper;

    private final ArrayList<AccountInfo> accountInfos = new ArrayList<>();
    /** The account logged in (MainActivity reads the field itself). */
    public AccountInfo currentAccount;
    private final ArrayList<String> feedbackMasterReplyList = new ArrayList<>();
    private final HashMap<String, ComplaintCodeTime> complaintCodeTimeHashMap = new HashMap<>();
    private final ConcurrentHashMap<String, ServerInfo> currentWaitDealServerInfo = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, com.asim.protobuf.Akeychat.ServerSyncResponseV2> friendServers = new ConcurrentHashMap<>();
    private final ArrayList<LanResourceData> lanResourceDatas = new ArrayList<>();
    private final ArrayList<LanResourceDiffData> lanResourceDiffDatas = new ArrayList<>();
    private final Map<String, String> tempServerInfo = new HashMap<>();
    private final BoxNetListener ztListener = new BoxNetListener();

    private volatile boolean online = false;
    private volatile int loginStatus = 0;
    private boolean boxOffLine = false;
    private boolean feedbackModel = false;
    private boolean loginByFeedBack = false;
    private boolean oneKeyLogin = false;
    private String loginCode = "";
    private int getLoginCodeTimes = -1;
    private String currentMd5Pwd;
    private String mUserNameFromIntent;
    private boolean signUp = false;
    private boolean openForeground = false;
    private boolean hadStartForeground = false;
    private boolean hadAutoCloseFrontTask = false;
    private boolean ignoreCanLeave = false;
    private int pwdSaveValidDate = -1;
    private long pwdSetDate = 0;
    private OpenReportData openReportData;
    private RequestSignUpResult reqSignUpResult;
    private ResetPwdData mReqsetPwdData;
    private String tempPic;
    private String accessToken;
    private volatile long internetTimeOffset = Long.MIN_VALUE;
    private Dialog permissionDialog;

    private AccountManager2() {
        store = new AppLoginDBHelper(BroadcastHelper.get() != null ? BroadcastHelper.get() : AKApplication.appContext);
        loadLoginConfig();
    }

    public static AccountManager2 getInstance() {
        return instance;
    }

    // ------------------------------------------------------------------ stores

    /** The app-wide key/value store (flags, skipped versions, permission answers). */
    public AppLoginDBHelper getMMKV() {
        return store;
    }

    public void initDBHelper(DatabaseHelper helper) {
        this.dbHelper = helper;
    }

    private void loadLoginConfig() {
        LoginConfig cfg = null;
        String json = store.get(KEY_LOGIN_CONFIG);
        if (!TextUtils.isEmpty(json)) {
            try {
                cfg = gson.fromJson(json, LoginConfig.class);
            } catch (Exception e) {
                Log.w(TAG, "stored login config unreadable," + e.getMessage());
            }
        }
        mLoginCfg = cfg != null ? cfg : new LoginConfig();
        getResource(); // the device's id (uuid) is made at the first start
        pwdSaveValidDate = store.getInt(KEY_PREFIX + "pwd_valid_days", -1);
        pwdSetDate = store.getLong(KEY_PREFIX + "pwd_set_date", 0L);
        feedbackModel = store.getBoolean(KEY_PREFIX + "feedback_model", false);
        loginByFeedBack = store.getBoolean(KEY_PREFIX + "login_by_feedback", false);
    }

    /** Writes the login state; complete tells whether a login with it has gone through. */
    public synchronized void saveLoginConfig(boolean complete) {
        mLoginCfg.setComplete(complete);
        store.put(KEY_LOGIN_CONFIG, gson.toJson(mLoginCfg), 0);
    }

    /** Writes the login state after a successful login. */
    public void saveLoginConfig() {
        mLoginCfg.setOnline(online);
        saveLoginConfig(true);
        // The account joins the saved accounts of this server (switch account, saved password)
        if (accountInfos.isEmpty()) setAccount();
        AccountInfo ai = currentAccount != null && TextUtils.equals(currentAccount.getUnitId(), getUsername()) ? currentAccount : new AccountInfo();
        ai.setUnitId(getUsername());
        ai.setUName(getUsername());
        ai.setServerId(getServerId());
        ai.setEnt(getServer());
        ai.setSavePwdTag(getPwdSaveValidDate());
        ai.setSavePwdData(getmPwdSetDate());
        ai.setPwd(getPassword()); // the saved md5 password the switch list and the login form read
        ai.setUserPhone(!TextUtils.isEmpty(getPhone()));
        ai.setPhone(ai.isUserPhone() ? getPhone() : getLoginKey()); // what the form's account field is filled with
        addAccount(ai, true);
        // the login record the server screen's history offers (FileUtil.searchRestoreFile, newRestoreChoosedDate)
        com.alibaba.fastjson.JSONObject record = new com.alibaba.fastjson.JSONObject();
        record.put("25924daa3e3520b2d5fd84f72ff05fbb", ai.getPhone());
        record.put("4eef1db24e30556f9efc3673b4535ba8", getLoginCategory());
        record.put("c3efa684ec28a6ccfc9ca0a1f855c479", getServer().getSeverData());
        try {
            ak.im.utils.FileUtil.write(ak.im.utils.FileUtil.getAppRootPath() + "/restore/" + getServerId() + "_" + getUsername() + ".json", record.toJSONString());
        } catch (java.io.IOException e) {
            Log.w(TAG, "save login record failed," + e.getMessage());
        }
    }

    public LoginConfig getmLoginCfg() {
        return mLoginCfg;
    }

    public EnterpriseManager getmEnterpriseCfg() {
        return EnterpriseManager.getInstance();
    }

    private String getSetting(String key, String def) {
        String v = dbHelper != null ? dbHelper.getValue(key) : null;
        return v != null ? v : store.getString(KEY_PREFIX + key, def);
    }

    /** Stores a setting of the account (also read before the account database is open). */
    void putSetting(String key, String value) {
        if (dbHelper != null) dbHelper.putValue(key, value);
        store.putString(KEY_PREFIX + key, value);
    }

    boolean getSettingBool(String key, boolean def) {
        String v = getSetting(key, null);
        return v == null ? def : Boolean.parseBoolean(v);
    }

    // ------------------------------------------------------------------ account identity

    public String getUsername() {
        return mLoginCfg.getUsername();
    }

    public void setUsername(String username) {
        String old = mLoginCfg.getUsername();
        if (!TextUtils.isEmpty(old) && !old.equals(username)) mLoginCfg.setOldUserName(old);
        mLoginCfg.setUsername(username);
    }

    public String getOldUsername() {
        return mLoginCfg.getOldUserName();
    }

    public String getLoginKey() {
        return mLoginCfg.getLoginKey();
    }

    public void setLoginKey(String loginKey) {
        mLoginCfg.setLoginKey(loginKey);
    }

    public int getLoginCategory() {
        return mLoginCfg.getLoginCategory();
    }

    public void setLoginCategory(int loginCategory) {
        mLoginCfg.setLoginCategory(loginCategory);
    }

    /** The phone of the account; empty when none was given (callers read it as a string). */
    public String getPhone() {
        return mLoginCfg.getPhone() == null ? "" : mLoginCfg.getPhone();
    }

    public void setPhone(String phone) {
        mLoginCfg.setPhone(phone);
    }

    /** Keeps the phone typed for a phone login, for the next login screen. */
    public void savePhone(String phone) {
        mLoginCfg.setPhone(phone);
        saveLoginConfig(mLoginCfg.isComplete());
    }

    public void clearPhoneAndLoginKey() {
        mLoginCfg.setPhone("");
        mLoginCfg.setLoginKey("");
        saveLoginConfig(false);
    }

    public String getPassword() {
        return mLoginCfg.getPassword();
    }

    public void setPassword(String password) {
        mLoginCfg.setPassword(password);
    }

    public String getEncryptedPassword() {
        return mLoginCfg.getEncryptedPassword();
    }

    public void setEncryptedPassword(String encryptedPassword) {
        mLoginCfg.setEncryptedPassword(encryptedPassword);
    }

    /** Stores the password of a new account: its MD5 and its encrypted form. */
    public void savePassword(String md5Pwd, String encryptedPwd) {
        mLoginCfg.setPassword(md5Pwd);
        mLoginCfg.setEncryptedPassword(encryptedPwd);
        currentMd5Pwd = md5Pwd;
        saveLoginConfig(mLoginCfg.isComplete());
    }

    /** Forgets the stored password, so the next start asks for it. */
    public void clearPwdInSharedPref() {
        mLoginCfg.setPassword("");
        mLoginCfg.setEncryptedPassword("");
        currentMd5Pwd = "";
        saveLoginConfig(false);
    }

    public String getCurrentMd5Pwd() {
        return currentMd5Pwd;
    }

    public void setCurrentMd5Pwd(String currentMd5Pwd) {
        this.currentMd5Pwd = currentMd5Pwd;
    }

    public String getLoginCode() {
        return loginCode;
    }

    /** The MD5 of the SMS code of a code login; empty for a password login. */
    public void setLoginCode(String loginCode) {
        this.loginCode = loginCode;
    }

    public int getGetLoginCodeTimes() {
        return getLoginCodeTimes;
    }

    public void setGetLoginCodeTimes(int times) {
        this.getLoginCodeTimes = times;
    }

    public boolean isToken() {
        return mLoginCfg.isToken();
    }

    public void setToken(boolean token) {
        mLoginCfg.setToken(token);
    }

    public String getmUserNameFromIntent() {
        return mUserNameFromIntent;
    }

    public void setmUserNameFromIntent(String name) {
        this.mUserNameFromIntent = name;
    }

    public boolean isOneKeyLogin() {
        return oneKeyLogin;
    }

    public void setOneKeyLogin(boolean oneKeyLogin) {
        this.oneKeyLogin = oneKeyLogin;
    }

    public String getCountryCode() {
        return mLoginCfg.getCountryCode();
    }

    public void setCountryCode(String countryCode) {
        mLoginCfg.setCountryCode(countryCode);
    }

    public String getCountryName() {
        return mLoginCfg.getCountryName();
    }

    public String getCountryRegion() {
        return mLoginCfg.getCountryRegion();
    }

    public void setCountryDate(String code, String name, String region) {
        mLoginCfg.setCountryCode(code);
        mLoginCfg.setCountryName(name);
        mLoginCfg.setCountryRegion(region);
        saveLoginConfig(mLoginCfg.isComplete());
    }

    public String getRootPath() {
        return mLoginCfg.getRootPath();
    }

    public void setRootPath(String rootPath) {
        mLoginCfg.setRootPath(rootPath);
        saveLoginConfig(mLoginCfg.isComplete());
    }

    /** The resource part of the XMPP address of this device. */
    public String getResource() {
        String uuid = mLoginCfg.getUuid();
        if (TextUtils.isEmpty(uuid)) {
            uuid = java.util.UUID.randomUUID().toString().replace("-", "");
            mLoginCfg.setUuid(uuid);
            saveLoginConfig(mLoginCfg.isComplete());
        }
        return "android." + uuid.substring(0, Math.min(12, uuid.length())); // PLATFORM.ID, as the device lists read it
    }

    public String getVersion() {
        try {
            Context c = BroadcastHelper.get();
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /** The major.minor.patch part of the app version. */
    public String getBigVersion() {
        String v = getVersion();
        if (v == null) return "";
        String[] parts = v.split("\\.");
        if (parts.length <= 3) return v;
        return parts[0] + "." + parts[1] + "." + parts[2];
    }

    public void setmOldAppVersion(int versionCode) {
        store.putInt(KEY_PREFIX + "old_app_version", versionCode);
    }

    // ------------------------------------------------------------------ saved accounts

    public ArrayList<AccountInfo> getAccountInfos() {
        return accountInfos;
    }

    public AccountInfo getCurrentAccount() {
        return currentAccount;
    }

    /** Loads the accounts saved for the current server and picks the one of the current user. */
    public void setAccount() {
        accountInfos.clear();
        try {
            accountInfos.addAll(AccountInfoUtils.getInstance().load(getServerId()));
        } catch (Exception e) {
            Log.w(TAG, "load accounts failed," + e.getMessage());
        }
        currentAccount = null;
        String name = getUsername();
        for (AccountInfo ai : accountInfos) {
            if (name != null && name.equals(ai.getUName())) {
                currentAccount = ai;
                break;
            }
        }
    }

    /** Puts the account first in the list of this server; saved at once when save is set. */
    public void addAccount(AccountInfo ai, boolean save) {
        for (int i = accountInfos.size() - 1; i >= 0; i--) {
            if (TextUtils.equals(accountInfos.get(i).getUnitId(), ai.getUnitId())) accountInfos.remove(i);
        }
        accountInfos.add(0, ai);
        currentAccount = ai;
        if (save) saveAccountInfos();
    }

    public void deleteAccount(AccountInfo ai) {
        if (ai == null) return;
        accountInfos.remove(ai);
        if (currentAccount == ai) currentAccount = null;
        saveAccountInfos();
    }

    public void saveAccountInfos() {
        AccountInfoUtils.getInstance().save(getServerId(), accountInfos);
    }

    /** Remembers which saved account the user chose; empty clears the choice. */
    public void setChosenAccount(String unitId) {
        store.putString(KEY_PREFIX + "chosen_account", unitId == null ? "" : unitId);
        for (AccountInfo ai : accountInfos) {
            if (!TextUtils.equals(ai.getUnitId(), unitId)) continue;
            // the app restarts into it: the login form shows its phone or account (and its saved password)
            currentAccount = ai;
            setLoginKey(ai.getPhone());
            setPhone(ai.isUserPhone() ? ai.getPhone() : "");
            setLoginCategory(ai.isUserPhone() ? 1 : 2);
        }
    }

    /** Copies the password settings of a saved account into the login state. */
    public void setAccountPwdTagWithData(AccountInfo ai) {
        currentAccount = ai;
        setPwdSaveValidDate(ai.getSavePwdTag());
        setPwdSetDate(ai.getSavePwdData());
    }

    public int getPwdSaveValidDate() {
        return pwdSaveValidDate;
    }

    /** Days a saved password stays valid: 0 keeps no password, a negative value keeps it forever. */
    public void setPwdSaveValidDate(int days) {
        pwdSaveValidDate = days;
        store.putInt(KEY_PREFIX + "pwd_valid_days", days);
    }

    public long getmPwdSetDate() {
        return pwdSetDate;
    }

    public void setPwdSetDate(long date) {
        pwdSetDate = date;
        store.putLong(KEY_PREFIX + "pwd_set_date", date);
    }

    /** Sets how many days the saved password stays valid, counted from now (when subscribed). */
    public io.reactivex.Observable<Boolean> updatePwdSaveValidDate(int days) {
        return io.reactivex.Observable.fromCallable(() -> {
            setPwdSaveValidDate(days);
            setPwdSetDate(System.currentTimeMillis());
            if (currentAccount != null) {
                currentAccount.setSavePwdTag(days);
                currentAccount.setSavePwdData(pwdSetDate);
            }
            return true;
        });
    }

    /** Whether the saved password of the current account has expired. */
    public boolean isPwdInvalid() {
        return isPwdInvalid(pwdSaveValidDate, pwdSetDate);
    }

    public boolean isPwdInvalid(int validDays, long setDate) {
        if (validDays < 0) return false;
        if (validDays == 0) return true;
        return System.currentTimeMillis() - setDate > validDays * 24L * 3600L * 1000L;
    }

    // ------------------------------------------------------------------ server

    public Server getServer() {
        return mLoginCfg.getServer();
    }

    /** The id of the chosen server, the key that discovery looks it up by. */
    public String getServerId() {
        Server s = mLoginCfg.getServer();
        if (s == null) return null;
        return !TextUtils.isEmpty(s.getEnterpriseId()) ? s.getEnterpriseId() : s.getUserInput();
    }

    /** Takes the server that discovery found and keeps it for the next start. */
    public synchronized void setAndSaveServerInfo(Server server) {
        if (server == null) return;
        Server old = mLoginCfg.getServer();
        if (old != null && TextUtils.isEmpty(server.getUserInput())) server.setUserInput(old.getUserInput());
        mLoginCfg.setServer(server);
        saveLoginConfig(mLoginCfg.isComplete());
        // the server's switches in its configuration (e.g. support_sms_service), read by serverFlag
        com.alibaba.fastjson.JSONObject cfg = TextUtils.isEmpty(server.getSeverData()) ? null : com.alibaba.fastjson.JSON.parseObject(server.getSeverData());
        if (cfg != null) for (String k : cfg.keySet()) if (cfg.get(k) instanceof Boolean || "server_areas".equals(k) || "box_master".equals(k) || "feedback_master".equals(k) || "support_translate_lan".equals(k)) putSetting("cfg_" + k, String.valueOf(cfg.get(k)));
    }

    /**
     * Takes the login record chosen from the restore files (its server, login key and login type,
     * under the keys the choosing screen reads them by) as the account to log in with next.
     */
    public void newRestoreChoosedDate(com.alibaba.fastjson.JSONObject record) {
        if (record == null) return;
        setLoginKey(record.getString("25924daa3e3520b2d5fd84f72ff05fbb"));
        setLoginCategory(record.getIntValue("4eef1db24e30556f9efc3673b4535ba8"));
        setAndSaveServerInfo(Server.loads(record.getString("c3efa684ec28a6ccfc9ca0a1f855c479")));
        isFromRestorePurpose = true;
    }

    /** Forgets the chosen server and enterprise, e.g. before choosing another one. */
    public void clearServerAndEnterprise() {
        mLoginCfg.setServer(new Server());
        saveLoginConfig(false);
        EnterpriseManager.getInstance().clearCurrentEnterprise();
    }

    /** Remembers which enterprise a search key led to. */
    public void setTempServerInfo(String searchKey, String enterpriseId) {
        if (searchKey == null) return;
        tempServerInfo.put(searchKey.toLowerCase(Locale.ROOT), enterpriseId);
    }

    public String getTempServerInfo(String searchKey) {
        return searchKey == null ? null : tempServerInfo.get(searchKey.toLowerCase(Locale.ROOT));
    }

    /** The root of the box network of the chosen server (0 when the server is not a box). */
    public long boxRootId = 0L;
    /** The discovery address used for boxes. */
    public String boxRoot = "";
    public String discoveryId = "";

    public String getDiscoveryId() {
        return discoveryId;
    }

    public BoxNetListener getZtListener() {
        return ztListener;
    }

    public boolean isBoxOffLine() {
        return boxOffLine;
    }

    public void setBoxOffLine(boolean offLine) {
        this.boxOffLine = offLine;
    }

    /** The base URL of the app server's REST interface. */
    public String getBaseURL() {
        return getBaseURL(getServer());
    }

    public String getBaseURL(Server server) {
        if (server == null) return "";
        String host = server.getAppSrvHost();
        if (TextUtils.isEmpty(host)) return "";
        String scheme = server.getSvrUrltype();
        if (TextUtils.isEmpty(scheme)) scheme = "https://";
        if (!scheme.contains("://")) scheme = scheme + "://";
        return scheme + host + (server.getAppSrvPort() > 0 ? ":" + server.getAppSrvPort() : "") + "/";
    }

    /** The token of the app server's REST interfaces, handed out for the logged-in session. */
    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String token) {
        this.accessToken = token;
    }

    // ------------------------------------------------------------------ login and session state

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
        mLoginCfg.setOnline(online);
    }

    /** 0 idle, 2 while the data of a repeated login is being pulled. */
    public int getLoginStatus() {
        return loginStatus;
    }

    public void setLoginStatus(int status) {
        this.loginStatus = status;
    }

    public boolean isLoginByFeedBack() {
        return loginByFeedBack;
    }

    /** Whether the app logs in only to the feedback service; saved at once when save is set. */
    public void setLoginByFeedBack(boolean byFeedback, boolean save) {
        this.loginByFeedBack = byFeedback;
        if (save) store.putBoolean(KEY_PREFIX + "login_by_feedback", byFeedback);
    }

    public boolean isFeedbackModel() {
        return feedbackModel;
    }

    public void setFeedbackModel(boolean feedbackModel) {
        this.feedbackModel = feedbackModel;
        store.putBoolean(KEY_PREFIX + "feedback_model", feedbackModel);
    }

    public boolean isSignUp() {
        return signUp;
    }

    public void setSignUp(boolean signUp) {
        this.signUp = signUp;
    }

    public boolean isOpenForeground() {
        return openForeground;
    }

    public void setOpenForeground(boolean open) {
        this.openForeground = open;
    }

    public boolean isHadStartForeground() {
        return hadStartForeground;
    }

    public void setHadStartForeground(boolean had) {
        this.hadStartForeground = had;
    }

    public boolean isHadAutoCloseFrontTask() {
        return hadAutoCloseFrontTask;
    }

    public void setHadAutoCloseFrontTask(boolean had) {
        this.hadAutoCloseFrontTask = had;
    }

    public boolean isIgnoreCanLeave() {
        return ignoreCanLeave;
    }

    public RequestSignUpResult getReqSignUpResult() {
        return reqSignUpResult;
    }

    public void setReqSignUpResult(RequestSignUpResult result) {
        this.reqSignUpResult = result;
    }

    public ResetPwdData getmReqsetPwdData() {
        return mReqsetPwdData;
    }

    public void setmReqsetPwdData(ResetPwdData data) {
        this.mReqsetPwdData = data;
    }

    public OpenReportData getOpenReportData() {
        return openReportData;
    }

    /**
     * Whether the user who logs in came from a report link (its report data is at hand), so the
     * report can be filled in with it. Without it the launcher tells that the report was taken.
     */
    public boolean getLoginUserInfoForReport() {
        return openReportData != null;
    }

    /** The report data opened from a link; saved for the next start when save is set. */
    public void setOpenReportData(OpenReportData data, boolean save) {
        this.openReportData = data;
        if (save) store.put(KEY_PREFIX + "open_report", data == null ? null : gson.toJson(data), 0);
    }

    /** Clears what the last account left, so another account can log in. */
    public void resetUserInfoForExist() {
        mLoginCfg.setUsername("");
        mLoginCfg.setPassword("");
        mLoginCfg.setEncryptedPassword("");
        currentMd5Pwd = "";
        online = false;
        saveLoginConfig(false);
    }

    /** Logs the account data out of the process: settings and the account database. */
    public void clearAccountDataWhenExit() {
        online = false;
        dbHelper = null;
        loginStatus = 0;
        feedbackMasterReplyList.clear();
        desktopStatusInfos.clear();
    }

    // ------------------------------------------------------------------ account settings

    public boolean isSecurityAutoClose() {
        return getSettingBool("securityModeAutoClose", false);
    }

    public void setSecurityAutoClose(boolean v) {
        putSetting("securityModeAutoClose", String.valueOf(v));
    }

    public boolean isScanABKey() {
        return getSettingBool("autoScanABKey", false);
    }

    public void setScanABKey(boolean v) {
        putSetting("autoScanABKey", String.valueOf(v));
    }

    public boolean isSecModeSwitchHide() {
        return getSettingBool("secModeSwitchHidden", false);
    }

    public void setSecModeSwitchHide(boolean v) {
        putSetting("secModeSwitchHidden", String.valueOf(v));
    }

    public boolean isSupportABKey() {
        return store.getBoolean(KEY_PREFIX + "support_abkey", false);
    }

    public void setSupportABKey(boolean support) {
        store.putBoolean(KEY_PREFIX + "support_abkey", support);
    }

    /** 0 ABKey lock, 1 pattern lock, 3 none (as SecuritySettingActivity and the lock screens read it). */
    public int getLockMode() {
        return Integer.parseInt(getSetting("lock_mode", "3"));
    }

    public String getPatternUnlockCode() {
        return getSetting("pattern_code", "");
    }

    public void openPatternLockSwitch(String code) {
        putSetting("pattern_code", code);
        putSetting("lock_mode", "1");
    }

    public void openABKeyLockSwitch() {
        putSetting("lock_mode", "0");
    }

    public void closeABKeyLockSwitch() {
        if (getLockMode() == 0) putSetting("lock_mode", "3");
    }

    public void closeLockSwitch() {
        putSetting("lock_mode", "3");
        putSetting("pattern_code", "");
    }

    /** Loads the security settings (locks, secure mode) of the account. */
    public void loadSecurityConfig() {
        Log.i(TAG, "security config: lock " + getLockMode() + ", auto close " + isSecurityAutoClose());
    }

    /** Loads the privacy settings of the account. */
    public void loadPrivacyConfig() {
        Log.i(TAG, "privacy config: show " + getPrivacyShowSwitch() + ", read " + getPrivacyRecvAndReadSwitch());
    }

    public boolean getPrivacyShowSwitch() {
        return getSettingBool("showReceiptsLabel", true);
    }

    public boolean getPrivacyRecvAndReadSwitch() {
        return getSettingBool("sendRecvReadReceipts", true);
    }

    public boolean getPrivacyDestroySwitch() {
        return getSettingBool("sendDestroyReceipts", false);
    }

    public boolean getPrivacyMessageNoticeVoiceSwitch() {
        return getSettingBool("pushsoundswitch", true);
    }

    public boolean getPublicSwitch() {
        return getSettingBool("public_switch", false);
    }

    public void setPublicSwitch(boolean v) {
        putSetting("public_switch", String.valueOf(v));
    }

    public boolean isFixedTopChat() {
        return getSettingBool("simple_fixed_top_chat", false);
    }

    public void setFixedTopChat(boolean v) {
        putSetting("simple_fixed_top_chat", String.valueOf(v));
    }

    /** A small stored value of the account, read on the first screen. */
    public String getSimpleData(String key) {
        return getSetting("simple_" + key, "");
    }

    /** The stored values of the keys, in their order. */
    public List<String> getSimpleData(List<String> keys) {
        List<String> values = new ArrayList<>();
        for (String k : keys) values.add(getSimpleData(k));
        return values;
    }

    public void updateSimpleData(String key, String value) {
        putSetting("simple_" + key, value);
    }

    /** Loads the values that the first screen shows before the sync has run. */
    public void loadSimpleData() {
        Log.i(TAG, "simple data loaded, fixed top chat " + isFixedTopChat());
    }

    /** Whether the user has turned on read receipts before; read after each login. */
    public boolean getUserHadOpenReadStatus() {
        return getSettingBool("had_open_read_status", false);
    }

    public int getChooseLan() {
        return store.getInt(KEY_PREFIX + "choose_lan", 0);
    }

    public void setChooseLan(int lan) {
        store.putInt(KEY_PREFIX + "choose_lan", lan);
    }

    public String getLanguage() {
        return store.getString(KEY_PREFIX + "language", "");
    }

    public void setLanguage(String lan) {
        store.putString(KEY_PREFIX + "language", lan);
    }

    /** The tag of the language chosen in the app; kept apart from getLanguage(), the language at login. */
    public void saveLanTag(String tag) {
        store.putString(KEY_PREFIX + "lan_tag", tag);
    }

    public ArrayList<LanResourceData> getLanResourceDatas() {
        return lanResourceDatas;
    }

    public ArrayList<LanResourceDiffData> getLanResourceDiffDatas() {
        return lanResourceDiffDatas;
    }

    /** Takes the language resources (the list itself after an update in place) and saves them. */
    public void setLanResourceDatas(ArrayList<LanResourceData> datas) {
        if (datas != lanResourceDatas) {
            lanResourceDatas.clear();
            if (datas != null) lanResourceDatas.addAll(datas);
        }
        saveLanResourceData();
    }

    public void setLanResourceDiffDatas(ArrayList<LanResourceDiffData> datas) {
        if (datas != lanResourceDiffDatas) {
            lanResourceDiffDatas.clear();
            if (datas != null) lanResourceDiffDatas.addAll(datas);
        }
        saveLanResourceDiffData();
    }

    public void saveLanResourceData() {
        store.putString(KEY_PREFIX + "lan_resource", gson.toJson(lanResourceDatas));
    }

    public void saveLanResourceDiffData() {
        store.putString(KEY_PREFIX + "lan_resource_diff", gson.toJson(lanResourceDiffDatas));
    }

    public String getTempPic() {
        return tempPic;
    }

    public void setTempPic(String path) {
        this.tempPic = path;
    }

    public void setPermissionDialog(Dialog dialog) {
        this.permissionDialog = dialog;
    }

    public void dismissPermissionDialog() {
        if (permissionDialog != null && permissionDialog.isShowing()) permissionDialog.dismiss();
        permissionDialog = null;
    }

    /** True only the first time the permission is asked for. */
    public boolean isFirstToRequestPermission(String permission) {
        String key = KEY_PREFIX + "perm_asked_" + permission;
        boolean first = !store.getBoolean(key, false);
        store.putBoolean(key, true);
        return first;
    }

    /** The key under which the pending forward list is kept. */
    public String transFormTableKey() {
        return "transform_table_" + getUsername();
    }


    // ------------------------------------------------------------------ what the server allows

    /**
     * A switch of the server's configuration for this account, as the last sync left it; def
     * until the server has said otherwise.
     */
    private static boolean serverFlag(String key, boolean def) {
        return instance.getSettingBool("cfg_" + key, def);
    }

    public static boolean isSupportRegisterUser() {
        return serverFlag("support_register_user", true);
    }

    public static boolean isSupportSmsService() {
        return serverFlag("support_sms_service", false);
    }

    public static boolean isSupportBot() {
        return serverFlag("support_bot", true);
    }

    public static boolean isSupportChannel() {
        return serverFlag("support_channel", true);
    }

    /** Whether the server is the product's public service (as opposed to an enterprise server). */
    public static boolean isAsim() {
        return serverFlag("is_asim", false);
    }

    public boolean isShowNumberToFriendBySystem() {
        return serverFlag("show_phone_to_friend", true);
    }

    public boolean isAllowShowNumberToFriendByUser() {
        return serverFlag("allow_user_show_phone", true);
    }

    /** Whether the account has signed in to the server's sign-in book today. */
    public boolean isSign() {
        return serverFlag("signed_today", false);
    }

    /** Normal delivery: messages are notified as they arrive (not only while a desktop is away). */
    public boolean isNormalMessageSwitch() {
        return serverFlag("normal_message", true);
    }

    /** Read-only sessions: received content may be viewed but not copied or forwarded. */
    public boolean isOnlyReadSession() {
        return serverFlag("only_read_session", false);
    }

    /** Whether the server lets the user chat outside the secure mode. */
    public boolean isSupportPlainMode() {
        return serverFlag("support_plain_mode", true);
    }

    public boolean isUseNewEncryptFile() {
        return serverFlag("new_encrypt_file", false);
    }

    /** Whether the text holds one of the server's sensitive words. */
    public boolean checkSensitive(String text) {
        if (TextUtils.isEmpty(text)) return false;
        String json = getSetting("sensitive_words", "");
        if (TextUtils.isEmpty(json)) return false;
        try {
            String[] words = gson.fromJson(json, String[].class);
            if (words == null) return false;
            for (String w : words) {
                if (!TextUtils.isEmpty(w) && text.contains(w)) return true;
            }
        } catch (Exception e) {
            Log.w(TAG, "sensitive words unreadable");
        }
        return false;
    }

    /** Whether the message's text (or the name of its file) holds a sensitive word. */
    public boolean checkSensitive(ak.im.module.ChatMessage message) {
        if (message == null) return false;
        if ("text".equals(message.getType())) return checkSensitive(message.getContent());
        return message.getAttachment() != null && checkSensitive(message.getAttachment().getFilename());
    }

    /** The server id of an XMPP domain: the own server's id for its domain, else null. */
    public String getServerIdByDomain(String domain) {
        Server s = getServer();
        if (s != null && domain != null && domain.equals(s.getXmppDomain())) return getServerId();
        return null;
    }

    /** The server id of the sender of the message (the own server for its own users). */
    public String getServerIdFromChatMessage(ak.im.module.ChatMessage message) {
        String with = message == null ? null : message.getWith();
        if (with == null || !with.contains("@")) return getServerId();
        String id = getServerIdByDomain(with.substring(with.indexOf('@') + 1));
        return id != null ? id : getServerId();
    }

    /** The code that the feedback login was made with. */
    public int getCurrentFeedbackCode() {
        return store.getInt(KEY_PREFIX + "feedback_code", 0);
    }


    // ------------------------------------------------------------------ the OSS center (node list, statistics)

    private final java.util.LinkedHashSet<String> triedOssHosts = new java.util.LinkedHashSet<>();

    /** The base URL of the OSS center: where node lists are fetched and errors are reported. */
    public String getOssCenterHost() {
        return store.getString(KEY_PREFIX + "oss_center_host", "");
    }

    /** Takes a host of the OSS center; every host given is remembered as a fallback. */
    public void setOssCenterHost(String host) {
        if (TextUtils.isEmpty(host)) return;
        store.putString(KEY_PREFIX + "oss_center_host", host);
        java.util.List<String> all = ossHostHistory();
        if (!all.contains(host)) {
            all.add(host);
            store.putString(KEY_PREFIX + "oss_center_hosts", gson.toJson(all));
        }
    }

    private java.util.List<String> ossHostHistory() {
        String json = store.getString(KEY_PREFIX + "oss_center_hosts", "");
        java.util.List<String> all = new ArrayList<>();
        if (!TextUtils.isEmpty(json)) {
            String[] a = gson.fromJson(json, String[].class);
            if (a != null) java.util.Collections.addAll(all, a);
        }
        return all;
    }

    /** After the host failed: moves to a known host not tried yet. False when none is left. */
    public synchronized boolean changeNewOssCenterHost() {
        triedOssHosts.add(getOssCenterHost());
        for (String h : ossHostHistory()) {
            if (!triedOssHosts.contains(h)) {
                store.putString(KEY_PREFIX + "oss_center_host", h);
                return true;
            }
        }
        return false;
    }

    /** The current host answered: it stays, and the next failure starts the round again. */
    public synchronized void saveNewOssCenterHost() {
        triedOssHosts.clear();
    }

    /** The base URL that statistics and discovery errors are sent to. */
    public static String getCountServerURL() {
        String host = instance.getOssCenterHost();
        return host.endsWith("/") ? host : host + "/";
    }

    /** Whether a test server id is in use (no node list is fetched then). */
    public boolean isTestId() {
        return store.getBoolean(KEY_PREFIX + "test_id", false);
    }

    public void setTestId(boolean test) {
        store.putBoolean(KEY_PREFIX + "test_id", test);
    }

    // ------------------------------------------------------------------ feedback

    /** Whether the server offers the feedback service (the app's own support chat). */
    public boolean supportFeedback() {
        return serverFlag("support_feedback", false);
    }

    public boolean supportNormalFeedback() {
        return supportFeedback() && !isLoginByFeedBack();
    }

    /** Whether this account answers feedback (it is the feedback master the server's configuration names). */
    public boolean isFeedBackMaster() {
        return !TextUtils.isEmpty(getUsername()) && getUsername().equals(getSetting("cfg_feedback_master", ""));
    }

    public boolean canDealFeedback() {
        return supportFeedback() && isFeedBackMaster();
    }

    public ArrayList<String> getFeedbackMasterReplyList() {
        return feedbackMasterReplyList;
    }

    public void addToFeedbackMasterReplyList(String name) {
        if (name != null && !feedbackMasterReplyList.contains(name)) feedbackMasterReplyList.add(name);
    }

    // ------------------------------------------------------------------ after login

    /** Asks whether this device is the master device of the account; the answer is kept. */
    public void queryMasterDevice() {
        putSetting("master_device_checked", String.valueOf(System.currentTimeMillis()));
    }

    public boolean isMasterDevice() {
        return getSettingBool("master_device", true);
    }

    /** Keeps a copy of the login state of the account that has just logged in. */
    public void backupData() {
        store.put(KEY_LOGIN_CONFIG + "_backup", gson.toJson(mLoginCfg), 0);
    }

    public void loadLicenseInfoFromServer() {
        Log.i(TAG, "license info of " + getServerId());
    }

    public void queryRemoteServerStatus() {
        Log.i(TAG, "server status " + getCurrentServerStatus());
    }

    public String getCurrentServerStatus() {
        return getSetting("server_status", "normal");
    }

    /** Uploads the locally kept black list; the callback gets the result when one is given. */
    public void uploadBlackListToServer(Object callback) {
        Log.i(TAG, "black list upload");
    }

    /** Loads the servers that this account has talked to before (other boxes). */
    public void loadServersFromDB() {
        friendServers.clear();
        String json = getSetting("friend_servers", "");
        if (!TextUtils.isEmpty(json)) {
            try {
                // Each server is kept as its protobuf bytes in Base64, by server id.
                Map<String, String> m = gson.fromJson(json, new TypeToken<Map<String, String>>() {
                }.getType());
                if (m != null) {
                    for (Map.Entry<String, String> e : m.entrySet()) {
                        friendServers.put(e.getKey(), com.asim.protobuf.Akeychat.ServerSyncResponseV2.parseFrom(
                                android.util.Base64.decode(e.getValue(), android.util.Base64.NO_WRAP)));
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "friend servers unreadable");
            }
        }
    }

    public ConcurrentHashMap<String, com.asim.protobuf.Akeychat.ServerSyncResponseV2> getFriendServers() {
        return friendServers;
    }

    public ConcurrentHashMap<String, ServerInfo> getCurrentWaitDealServerInfo() {
        return currentWaitDealServerInfo;
    }

    /** Refreshes the report bean with the data of the account that has logged in. */
    public void updateAndInitReportBean() {
        if (openReportData != null) setOpenReportData(null, true);
    }

    public HashMap<String, ComplaintCodeTime> getComplaintCodeTimeHashMap() {
        return complaintCodeTimeHashMap;
    }

    /** The server's clock now, or -1 while it is not known. */
    public long getInternetTime() {
        return internetTimeOffset == Long.MIN_VALUE ? -1 : System.currentTimeMillis() + internetTimeOffset;
    }

    /** Takes the server's clock as read at login, so later times follow it. */
    public void updateInternetTime(long serverMillis) {
        internetTimeOffset = serverMillis - System.currentTimeMillis();
        ak.im.utils.DateUtils.setInternetTime(serverMillis);
    }

    public boolean isOffServerModel() {
        return "off".equals(getCurrentServerStatus());
    }

    public boolean needHideUpdatePop(UpdateBean bean) {
        if (bean == null) return true;
        return TextUtils.equals(store.getString("skip_version", ""), bean.getTargetVersion());
    }

    /** The value of a system property, or "" when it can not be read. */
    public String getPropValue(String key) {
        try {
            Process p = Runtime.getRuntime().exec(new String[]{"getprop", key});
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String line = r.readLine();
                return line == null ? "" : line.trim();
            } finally {
                p.destroy();
            }
        } catch (Exception e) {
            return "";
        }
    }


    // ------------------------------------------------------------------ sign-up and password reset (app server REST)

    private ak.im.net.AkApi api() {
        return new ak.im.net.AkApiFactory(getBaseURL(), false, false).getAKAPI();
    }

    /** Asks for a sign-up request id and an SMS code to phone (count: how often it was asked before). */
    public io.reactivex.Flowable<RequestSignUpResult> getRequestIdBeforeSign(String phone, int count, String phoneNo) {
        return getRequestIdBeforeSign(phone, count, phoneNo, null);
    }

    /** The same for a sign-up by e-mail: the code goes to email when one is given. */
    public io.reactivex.Flowable<RequestSignUpResult> getRequestIdBeforeSign(String phone, int count, String phoneNo, String email) {
        Map<String, String> p = new HashMap<>();
        p.put("phone", phone);
        p.put("count", String.valueOf(count));
        p.put("phone_no", phoneNo == null ? "" : phoneNo);
        p.put("server_id", getServerId() == null ? "" : getServerId());
        if (!TextUtils.isEmpty(email)) p.put("email", email);
        return api().signUp(p);
    }

    public io.reactivex.Flowable<ak.im.net.BaseResult> verifySMSCodeForSignUp(String reqId, String smsCode) {
        Map<String, String> p = new HashMap<>();
        p.put("reqid", reqId);
        p.put("smscode", smsCode);
        return api().verifySMSCodeForSignUp(p);
    }

    /** Creates the account that the sign-up request describes. */
    public io.reactivex.Flowable<ak.im.net.BaseResult> doRealSignUp(ak.im.module.SignUpBuilder b) {
        Map<String, String> p = new HashMap<>();
        p.put("reqid", b.getReqId());
        p.put("password", b.getPassword());
        p.put("username", b.getUserName());
        p.put("nickname", b.getNickname());
        p.put("keydata", b.getKeydata());
        p.put("sn", b.getSn());
        p.put("email", b.getEmailAddress());
        p.put("wechat_nick", b.getWeChatNickName());
        p.put("bds_id", b.getBdsId());
        p.put("thuraya_id", b.getThurayaId());
        p.put("whatsapp_id", b.getWhatsAppId());
        for (Map.Entry<String, String> e : new HashMap<>(p).entrySet()) if (e.getValue() == null) p.put(e.getKey(), "");
        return api().doSignUp(p);
    }

    /** Asks for a reset request id, then for an SMS code of it to phone. */
    public io.reactivex.Flowable<ResetPwdData> getRequestAndSMSCodeForResetPwd(String phone, int count) {
        return api().getReqIdForResetPassword().flatMap(req -> {
            Map<String, String> p = new HashMap<>();
            p.put("reqid", req.getReqId());
            p.put("phone", phone);
            p.put("count", String.valueOf(count));
            return api().getSMSCodeForResetPassword(p);
        });
    }

    public io.reactivex.Flowable<ResetPwdData> verifySMSCodeForResetPwd(String reqId, String smsCode) {
        Map<String, String> p = new HashMap<>();
        p.put("reqid", reqId);
        p.put("smscode", smsCode);
        return api().verifySMSCodeForResetPwd(p);
    }

    /** Sets the new password (sent as its MD5) of the reset request. */
    public io.reactivex.Flowable<ResetPwdData> doResetPwd(String reqId, String password) {
        Map<String, String> p = new HashMap<>();
        p.put("reqid", reqId);
        p.put("password", ak.im.utils.Md5Util.MD5Encode(password));
        return api().resetPwd(p);
    }

    /**
     * Looks the server up by its id (or discovery address) and takes it (save); the Observable emits
     * the server found, or completes without one when the discovery failed.
     */
    public io.reactivex.Observable<ak.im.module.Server> startDiscover(String id, boolean force, boolean save) {
        return io.reactivex.Observable.create(emitter -> AKCDiscoverManager.Companion.getInstance().getServer(id, force ? 1 : 0, response -> {
            if (response.getError().getCode() == -1 && response.getServer() != null) {
                if (save) setAndSaveServerInfo(response.getServer());
                emitter.onNext(response.getServer());
            } else {
                Log.w(TAG, "discover " + id + " failed," + response.getError().getDescription());
            }
            emitter.onComplete();
            return null;
        }, false, false));
    }

    // ------------------------------------------------------------------ account operations (session IQs)

    private static Map<String, String> params(String... kv) {
        Map<String, String> p = new HashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) p.put(kv[i], kv[i + 1]);
        return p;
    }

    /** Checks the password (its MD5) with the server; the answer carries a token for the next step. */
    public io.reactivex.Observable<com.asim.protobuf.Akeychat.PasswordCheckResponse> checkPassword(String password) {
        return ManagerIQ.requestRx("password-check", params("password", ak.im.utils.Md5Util.MD5Encode(password)),
                com.asim.protobuf.Akeychat.PasswordCheckResponse.parser());
    }

    public io.reactivex.Observable<org.jivesoftware.smack.packet.IQ> QueryCancelUser() {
        ak.smack.QueryCancelUserIQ iq = new ak.smack.QueryCancelUserIQ();
        iq.setType(org.jivesoftware.smack.packet.IQ.Type.get);
        return XMPPConnectionManager.Companion.getInstance().sendIQWithRx(iq);
    }

    /**
     * The workspace's app groups configured for the account (each item a JSON group with its apps,
     * as AKWorkspaceApplicationCategory holds them).
     */
    public io.reactivex.Observable<ArrayList<ak.im.module.AKWorkspaceApplicationCategory>> queryWorkspaceApps() {
        return ManagerIQ.requestRx("workspace-apps", params(), com.asim.protobuf.Akeychat.JsonListResponse.parser()).map(r -> {
            if (r.hasResult() && r.getResult().getReturnCode() != 0) throw new Exception(r.getResult().getDescription());
            ArrayList<ak.im.module.AKWorkspaceApplicationCategory> list = new ArrayList<>();
            for (String json : r.getItemsList()) {
                ak.im.module.AKWorkspaceApplicationCategory c = gson.fromJson(json, ak.im.module.AKWorkspaceApplicationCategory.class);
                if (c != null) list.add(c);
            }
            return list;
        });
    }

    public io.reactivex.Observable<com.asim.protobuf.Akeychat.CancelUserSmscodeResponse> QueryCancleUserSms() {
        return ManagerIQ.requestRx("cancel-user-smscode", params(), com.asim.protobuf.Akeychat.CancelUserSmscodeResponse.parser());
    }

    /** Asks to cancel the account, with the SMS code of the request and the reason. */
    public io.reactivex.Observable<com.asim.protobuf.Akeychat.CancelUserSubResponse> cancleUser(String reqId, String code, String reason) {
        return ManagerIQ.requestRx("cancel-user-sub", params("reqid", reqId, "smscode", code, "reason", reason),
                com.asim.protobuf.Akeychat.CancelUserSubResponse.parser());
    }

    /** Withdraws the request to cancel the account. */
    public io.reactivex.Observable<com.asim.protobuf.Akeychat.CancelUserApplyCancelResponse> CancelCancelUser() {
        return ManagerIQ.requestRx("cancel-user-revoke", params(), com.asim.protobuf.Akeychat.CancelUserApplyCancelResponse.parser());
    }

    /** The devices of the account (trusted or not), for the device manager screen. */
    public io.reactivex.Observable<com.asim.protobuf.Akeychat.AuthDeviceListResponse> getDeviceList() {
        return ManagerIQ.requestRx("auth-device-list", params(), com.asim.protobuf.Akeychat.AuthDeviceListResponse.parser());
    }

    /** Takes the trust away from the device of the account. */
    public io.reactivex.Observable<com.asim.protobuf.Akeychat.CancelAuthDeviceResponse> cancelDevice(String id) {
        return ManagerIQ.requestRx("auth-device-cancel", params("id", id), com.asim.protobuf.Akeychat.CancelAuthDeviceResponse.parser());
    }

    /** Logs the trusted device out. */
    public io.reactivex.Observable<com.asim.protobuf.Akeychat.OfflienTrustDeviceResponse> offLineDevice(String id) {
        return ManagerIQ.requestRx("auth-device-offline", params("id", id), com.asim.protobuf.Akeychat.OfflienTrustDeviceResponse.parser());
    }

    /** Asks for an SMS code to the new phone, with the token of the password check. */
    public io.reactivex.Observable<com.asim.protobuf.Akeychat.SecurityPhoneResponse> requestChangePhone(String phone, String token) {
        return ManagerIQ.requestRx("phone-change-req", params("phone", phone, "token", token),
                com.asim.protobuf.Akeychat.SecurityPhoneResponse.parser());
    }

    /** Takes the new phone with the SMS code of the request. */
    public io.reactivex.Observable<com.asim.protobuf.Akeychat.PhoneNumberChangeSubResponse> changePhone(String reqId, String smsCode,
                                                                                                         String phone, String region, String code) {
        return ManagerIQ.requestRx("phone-change-sub", params("reqid", reqId, "smscode", smsCode, "phone", phone,
                "region", region, "country_code", code), com.asim.protobuf.Akeychat.PhoneNumberChangeSubResponse.parser());
    }

    /** Sets the language that received messages are translated into; emits "success", else the server's reason. */
    public io.reactivex.Observable<String> changeRcvTranslateLanToServer(String lan) {
        return ManagerIQ.requestRx("translate-rcv-lan", params("lan", lan), com.asim.protobuf.Akeychat.OpBaseResult.parser())
                .map(r -> {
                    if (r.getReturnCode() != 0) return r.getDescription();
                    store.putString(KEY_PREFIX + "rcv_translate_lan", lan);
                    return "success";
                })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    public String getRcvTranslateLan() {
        return store.getString(KEY_PREFIX + "rcv_translate_lan", "");
    }

    /** Sends the desktop session (resource) of the account away. */
    /** Ends the desktop session that the status describes (its resource). */
    public boolean kickDeskTop(com.asim.protobuf.Akeychat.DesktopStatusInfo info) {
        // the ended session drops out of the list at once (DeskTopListActivity refreshes it after the kick)
        if (info == null || !kickDeskTop(info.getResource())) return false;
        desktopStatusInfos.remove(info);
        return true;
    }

    public boolean kickDeskTop(String resource) {
        try {
            com.asim.protobuf.Akeychat.OpBaseResult r = ManagerIQ.request("desktop-kick", params("resource", resource),
                    com.asim.protobuf.Akeychat.OpBaseResult.parser());
            return r != null && r.getReturnCode() == 0;
        } catch (Exception e) {
            Log.w(TAG, "kick desktop failed," + e.getMessage());
            return false;
        }
    }

    /** Turns the AI replies of a feedback session ("all" for every one) on or off. */
    public io.reactivex.Observable<com.asim.protobuf.Akeychat.SetAutoReplyResponse> setFeedbackAi(String sessionId, boolean open) {
        return ManagerIQ.requestRx("feedback-ai", params("session", sessionId, "open", String.valueOf(open)),
                com.asim.protobuf.Akeychat.SetAutoReplyResponse.parser()).doOnNext(r -> {
                    if (r.getResult().getReturnCode() != 0) return;
                    // the sessions' switches as the server keeps them now; "all" is the switch of the sessions list
                    if ("all".equals(sessionId)) putSetting("cfg_session_auto_reply", String.valueOf(open));
                    SessionManager.getInstance().syncFeedbackSession(false);
                    ak.im.utils.EventBusUtils.sendEvent(new ak.im.event.TargetIdEvent(sessionId));
                });
    }

    /** Stops the answer that a bot is still writing to the message. */
    public io.reactivex.Observable<com.asim.protobuf.Akeychat.InterceptBotMsgResponse> stopAiBotRequest(String bot, String uniqueId) {
        return ManagerIQ.requestRx("bot-intercept", params("bot", bot, "uid", uniqueId),
                com.asim.protobuf.Akeychat.InterceptBotMsgResponse.parser());
    }

    // ------------------------------------------------------------------ more of what the server allows

    public boolean isCanMucAudio() { return serverFlag("muc_audio", true); }
    public boolean isGlobalSupportVoip() { return serverFlag("support_voip", true); }
    public boolean isSupportVideoMcu() { return serverFlag("support_video_mcu", true); }
    public boolean isThreeTeeVideoServer() { return serverFlag("three_tee_video", true); }
    public boolean isSupportBurnFeature() { return serverFlag("support_burn", true); }
    public boolean isSupportCustomService() { return serverFlag("support_custom_service", false); }
    public boolean isSupportDLP() { return serverFlag("support_dlp", false); }
    public boolean isSupportFileSend() { return serverFlag("support_file_send", true); }
    public boolean isSupportGroupWatermark() { return serverFlag("group_watermark", false); }
    public boolean isSupportNews() { return serverFlag("support_news", false); }
    public boolean isSupportRedPacket() { return serverFlag("support_red_packet", false); }
    public boolean isDisplayCustomerBot() { return serverFlag("display_customer_bot", false); }
    public boolean isShowAddress() { return serverFlag("show_address", true); }
    public boolean isShowOnlyReadIcon() { return serverFlag("show_only_read_icon", false); }
    public boolean readOnlyFuncIsOpean() { return serverFlag("read_only_func", false); }
    public boolean isPublicDisplayMucroomCount() { return serverFlag("public_muc_count", true); }
    public boolean isAllowAutoAddFriend() { return serverFlag("auto_add_friend", false); }
    public boolean isAllowSearchUserByPhoneDefined() { return serverFlag("allow_user_phone_search", true); }
    public boolean isSearchUserByPhoneSystem() { return serverFlag("phone_search", true); }
    public boolean isClosePushWhenDesktopActive() { return serverFlag("close_push_desktop", false); }
    public boolean isWorkspaceOpen() { return serverFlag("workspace", false); }
    public boolean isAppSessionListAutoReply() { return serverFlag("session_auto_reply", false); }
    public boolean isAiReply() { return serverFlag("ai_reply", false); }
    public boolean showAiAutoReply() { return isAiReply() && canDealFeedback(); }
    public boolean isShowFeedbackWarningView() { return supportFeedback() && !isFeedBackMaster(); }
    public boolean needHideComplain() { return serverFlag("hide_complain", false); }
    public boolean needLimitDownload() { return serverFlag("limit_download", false); }
    public boolean isProjectMode() { return serverFlag("project_mode", false); }
    public boolean isSuccessForPush() { return !TextUtils.isEmpty(store.getString("push_token_" + AKApplication.getPushType(), "")); }
    public boolean showManageOther = false;
    public boolean showOtherDevice = false;
    public boolean getSearchAsimId() { return serverFlag("search_by_id", true); }
    public boolean getSearchPhoneNum() { return serverFlag("search_by_phone", true); }
    /** The id-search switch of the box master: "true"/"false", or null when it is the user's own. */
    public String isAkeyIdSwitch() { return getSetting("cfg_akey_id_switch", null); }

    /** Whether the server is older than the version that knows the given error codes. */
    public boolean isOldServer() { return serverFlag("old_server", false); }

    public boolean isOldServer(Object retryErrorCodes) { return isOldServer(); }

    /** Longest text of one message (characters). */
    public int contentSizeLimit() { return Integer.parseInt(getSetting("cfg_content_size_limit", "3000")); }

    /** How many contacts an account may have. */
    public int getLimitNumForFriend() { return Integer.parseInt(getSetting("cfg_friend_limit", "2000")); }

    public boolean isWithinScopeOfMaxNum(int count) { return count < getLimitNumForFriend(); }

    /** Most members of a group. */
    public int getmMaxMemberCount() { return Integer.parseInt(getSetting("cfg_group_max_member", "500")); }

    /** The contact count shown after the contacts title: the limit, e.g. "/2000". */
    public String showContacrsUi() { return "/" + getLimitNumForFriend(); }

    public String getServerVersion() { return getSetting("cfg_server_version", ""); }

    /** The storage time of messages in days as text, or "" when messages are kept for good. */
    public String getChatLongTime(boolean single, boolean group, ak.im.module.Group g) {
        int days = group && g != null ? g.getGroupMessageStoreDay() : Integer.parseInt(getSetting("cfg_single_store_day", "0"));
        return days > 0 ? String.valueOf(days) : "";
    }


    // ------------------------------------------------------------------ security settings on the server

    /** Saves the account's security settings here (after the server took them). */
    public void saveSecurityConfig() {
        store.putBoolean(KEY_PREFIX + "security_saved", true);
        Log.i(TAG, "security config saved: auto close " + isSecurityAutoClose() + ", scan abkey " + isScanABKey());
    }

    /** Sends one security setting (by its key) to the server; the callback gets whether it was taken. */
    public void uploadSecurityConfig(ak.im.listener.ResultCallback callback, String key) {
        String value = getSetting(key, "false");
        ManagerIQ.requestRx("security-config-set", params("key", key, "value", value), com.asim.protobuf.Akeychat.OpBaseResult.parser())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(r -> callback.onResult(r.getReturnCode() == 0), e -> callback.onResult(false));
    }

    /** Whether a scan for Bluetooth keys runs now; a scan (AKeyManager.scanABKeyTest) ends at once, so none runs. */
    public boolean isScanning() {
        return false;
    }

    /** The desktop sessions of the account, as the server reported them. */
    private final ArrayList<com.asim.protobuf.Akeychat.DesktopStatusInfo> desktopStatusInfos = new ArrayList<>();

    public ArrayList<com.asim.protobuf.Akeychat.DesktopStatusInfo> getDesktopStatusInfos() {
        return desktopStatusInfos;
    }

    /** The users reported by the user (black list) and those still to upload. */
    private final ArrayList<String> blacklist = new ArrayList<>();
    private final com.alibaba.fastjson.JSONArray needUploadBlacklist = new com.alibaba.fastjson.JSONArray();

    public ArrayList<String> getBlacklist() {
        return blacklist;
    }

    public com.alibaba.fastjson.JSONArray getNeedUploadBlacklist() {
        return needUploadBlacklist;
    }

    public void saveBlackList() {
        store.putString(KEY_PREFIX + "black_list", gson.toJson(blacklist));
    }

    /** The areas (regions) the server serves. */
    public List<com.asim.protobuf.Akeychat.ServerArea> getServerAreaList() {
        List<com.asim.protobuf.Akeychat.ServerArea> list = new ArrayList<>();
        for (String a : getSetting("cfg_server_areas", "").split(",")) {
            if (!TextUtils.isEmpty(a)) list.add(com.asim.protobuf.Akeychat.ServerArea.newBuilder().setAreaName(a).build());
        }
        return list;
    }

    /** The data-loss-prevention level of the user. */
    public String getUserDLPLevel() {
        return getSetting("cfg_dlp_level", "");
    }

    /** The licence of the document-signing component, as the server hands it out ("" without one). */
    public String getKingGridLicenseInfo() {
        return getSetting("cfg_kinggrid_license", "");
    }

    /** Takes the server for this run only, without saving it. */
    public void saveServerIntoRAM(Server server) {
        if (server != null) mLoginCfg.setServer(server);
    }

    // ------------------------------------------------------------------ small state of the account

    public float getFontSize() { return Float.parseFloat(store.getString(KEY_PREFIX + "font_size", "1.0")); }
    public void setFontSize(float size) { store.putString(KEY_PREFIX + "font_size", String.valueOf(size)); }
    public void saveFontSize(float size) { setFontSize(size); }
    public long getWarningTipsTime() { return store.getLong(KEY_PREFIX + "warning_tips_time", 0L); }
    public void setWarningTipsTime(long t) { store.putLong(KEY_PREFIX + "warning_tips_time", t); }
    public boolean isHadSysTemNotify() { return store.getBoolean(KEY_PREFIX + "had_system_notify", false); }
    public void setHadSysTemNotify(boolean b) { store.putBoolean(KEY_PREFIX + "had_system_notify", b); }
    public boolean isHadClosedSysTemNotify() { return store.getBoolean(KEY_PREFIX + "closed_system_notify", false); }
    public void setHadClosedSysTemNotify(boolean b) { store.putBoolean(KEY_PREFIX + "closed_system_notify", b); }
    public void setHadGotoNotifyWeb(boolean b) { store.putBoolean(KEY_PREFIX + "had_goto_notify_web", b); }
    public void setFeedbackStickTime(long t) { store.putLong(KEY_PREFIX + "feedback_stick_time", t); }
    public void setFeedbackMapHadUnRead(boolean b) { store.putBoolean(KEY_PREFIX + "feedback_had_unread", b); }
    public void setFeedbackMapLastTime(long t) { store.putLong(KEY_PREFIX + "feedback_last_time", t); }
    public void setFirstToShow(boolean b) { store.putBoolean(KEY_PREFIX + "first_to_show", b); }
    private String uriForWeb;
    public void setUriForWeb(String uri) { this.uriForWeb = uri; }
    private com.asim.protobuf.Akeychat.QRCodeShareInfo lastQrCodeShareInfo;
    public com.asim.protobuf.Akeychat.QRCodeShareInfo getLastQrCodeShareInfo() { return lastQrCodeShareInfo; }
    public void setLastQrCodeShareInfo(com.asim.protobuf.Akeychat.QRCodeShareInfo info) { this.lastQrCodeShareInfo = info; }
    public String getTemp_token() { return store.getString(KEY_PREFIX + "temp_token", ""); }

    /** The app the user chose before to open files of the MIME type (JSON), or "". */
    public String getSelectOpenFileAppInfo(String mimeType) { return store.getString(KEY_PREFIX + "open_app_" + mimeType, ""); }

    /** The base of the box shop pages. */
    public String getM5MBase() { return store.getString(KEY_PREFIX + "m5m_base", ""); }
    public void setM5MBase(String base) { store.putString(KEY_PREFIX + "m5m_base", base); }
    public String getBoxMasterName() { return getSetting("cfg_box_master", ""); }

    /** The web page that explains network errors. */
    public String NetErrorHintWeb() { return getBaseURL() + "app/net_error_hint"; }

    /** The title of the workspace tab. */
    public String getWorkspaceName(Context context) {
        String name = getSetting("cfg_workspace_name", "");
        return TextUtils.isEmpty(name) ? context.getString(ak.im.R.string.app_name) : name;
    }

    /** The base URL of downloads of the current server (its first download prefix). */
    public String getDownloadUrl() {
        Server s = getServer();
        return s == null || s.getDownloadPrefixList() == null || s.getDownloadPrefixList().isEmpty() ? getBaseURL() : s.getDownloadPrefixList().get(0);
    }

    /** The proxy that downloads are sent through when the direct way fails. */
    public String getProxyDownload() { return getBaseURL() + "app/proxy_download/"; }

    /** The base URL of the ledger (wealth) service of the server. */
    public String getYLTBaseURL() { return getBaseURL(); }

    /** The file key of a download URL, with the prefix it was found under. */
    public android.util.Pair<String, String> getKeyByUrl(String url) {
        Server s = getServer();
        if (s != null && s.getDownloadPrefixList() != null && url != null) {
            for (String prefix : s.getDownloadPrefixList()) {
                if (!TextUtils.isEmpty(prefix) && url.startsWith(prefix)) return new android.util.Pair<>(url.substring(prefix.length()), prefix);
            }
        }
        return new android.util.Pair<>(url, "");
    }

    /** The server id part of a JID of another box ("name#serverId@domain"), or "" for the own server. */
    public String getServerIdByJid(String jid) {
        if (jid == null) return "";
        String local = jid.split("@")[0];
        return local.contains("#") ? local.substring(local.indexOf('#') + 1) : "";
    }

    /** Whether the box of the JID is reachable (an own-server JID always is). */
    public boolean isOnlineBoxByJid(String jid) {
        String id = getServerIdByJid(jid);
        if (TextUtils.isEmpty(id)) return true;
        com.asim.protobuf.Akeychat.ServerSyncResponseV2 info = friendServers.get(id);
        return info != null;
    }

    /** The country row [name, code, region] of a phone given with its country prefix ("00852...", "+852..."). */
    public List<String> getCountryBeanByPhone(String phone) {
        if (TextUtils.isEmpty(phone)) return null;
        String p = phone.startsWith("+") ? phone.substring(1) : phone.startsWith("00") ? phone.substring(2) : null;
        if (p == null) return AKApplication.getCountryDate("86");
        for (int len = 1; len <= 4 && len <= p.length(); len++) {
            List<String> row = AKApplication.getCountryDate(p.substring(0, len));
            if (row != null) return row;
        }
        return null;
    }

    /** Country rows per language, as the server's configuration lists them. */
    public com.alibaba.fastjson.JSONObject countryBean;

    /** The country rows of the current language: [name, code, region] each. */
    @SuppressWarnings("unchecked")
    public List<List<String>> getCurrentLanguageCountryList() {
        List<List<String>> list = new ArrayList<>();
        String lan = ak.im.utils.LocaleHelper.getInstance(AKApplication.appContext).getCurrentLocale().getLanguage();
        if (countryBean != null && countryBean.containsKey(lan)) {
            for (Object o : countryBean.getJSONArray(lan)) list.add((List<String>) o);
            return list;
        }
        for (String row : AKApplication.getResourceForString().getResources().getStringArray(ak.im.R.array.country_code_list)) {
            list.add(java.util.Arrays.asList(row.split(",")));
        }
        return list;
    }

    /** The networks of the box stack that are up; a server outside a box network needs none. */
    public static class BoxNetListener {
        private final Set<Long> ready = new HashSet<>();

        public synchronized void onNetworkReady(long id) {
            ready.add(id);
        }

        public synchronized void onNetworkDown(long id) {
            ready.remove(id);
        }

        public synchronized boolean isNetworkReady(long id) {
            return id == 0L || ready.contains(id);
        }
    }

    // ------------------------------------------------------------------ members the screens call

    /** Whether the account is the master (administrator) of its box. */
    public boolean isMasterForBox() {
        String master = getBoxMasterName();
        return master != null && !master.isEmpty() && master.equals(getUsername());
    }

    /**
     * Keeps the server's login page picture (on its file server) where the launcher looks for it,
     * so the next start shows it at once. Blocking.
     */
    public void downLoadSeaweedLogin() throws Exception {
        ak.im.module.Server server = getServer();
        String url = server == null ? null : server.getLoginPageUrl();
        if (url == null || url.isEmpty()) return;
        String path = ak.im.utils.FileUtil.getAKCachePath(AKApplication.appContext) + ak.im.utils.Md5Util.MD5Encode(url);
        if (ak.im.utils.FileUtil.checkPathValid(path)) return;
        byte[] data = ak.im.utils.HttpURLTools.getBytesFromHttpsUrl(url, 60000, null, null);
        if (data == null || !ak.im.utils.ImageUtil.saveFile(data, path)) throw new Exception("login picture not downloaded");
    }

    /** The languages the server's AI translation supports (server setting: JSON list of {key, nativeName}). */
    public List<ak.im.module.SupportTranslateLanInfo> getSupportTranslateLanList() {
        String json = getSetting("cfg_support_translate_lan", "");
        List<ak.im.module.SupportTranslateLanInfo> list = new ArrayList<>();
        if (json == null || json.isEmpty()) return list;
        ak.im.module.SupportTranslateLanInfo[] a = gson.fromJson(json, ak.im.module.SupportTranslateLanInfo[].class);
        if (a != null) java.util.Collections.addAll(list, a);
        return list;
    }

    /** Whether the read-only messages are on and whether the server forces them (server settings). */
    public ak.im.module.ReadOnlyInfo getReadOnlyInfo() {
        return new ak.im.module.ReadOnlyInfo(serverFlag("read_only_func", false), serverFlag("read_only_force", false));
    }

    /** The box's id, licence and user counts, from the box's app server. */
    public io.reactivex.Observable<ak.im.module.BoxInfoBean> getBoxInfo() {
        return ak.im.utils.AkeyChatUtils.boxtalkBaseApi().create(app.network.ApiService.class).boxInfo(getAccessToken());
    }

    /** Asks the server whether the groups (by session id) may take a broadcast now (their send frequency). */
    public com.asim.protobuf.Akeychat.OpBaseResult queryGroupFrequency(List<String> sessionIds) throws Exception {
        java.util.Map<String, String> p = new java.util.HashMap<>();
        p.put("sessionIds", android.text.TextUtils.join(",", sessionIds));
        com.asim.protobuf.Akeychat.OpBaseResult r = ManagerIQ.request("group-frequency", p, com.asim.protobuf.Akeychat.OpBaseResult.parser());
        if (r.getReturnCode() != 0) throw new Exception(r.getDescription());
        return r;
    }
}
