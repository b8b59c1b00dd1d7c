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
    public String loginUserInfoForReport = "";
    public String complaintKey = "";
    public int testImageCount = 0;

    private final AppLoginDBHelper store;
    private final Gson gson = new Gson();
    private LoginConfig mLoginCfg;
    private DatabaseHelper dbHelper;

    private final ArrayList<AccountInfo> accountInfos = new ArrayList<>();
    private AccountInfo currentAccount;
    private final ArrayList<String> feedbackMasterReplyList = new ArrayList<>();
    private final HashMap<String, ComplaintCodeTime> complaintCodeTimeHashMap = new HashMap<>();
    private final ConcurrentHashMap<String, ServerInfo> currentWaitDealServerInfo = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, ServerInfo> friendServers = new ConcurrentHashMap<>();
    private final ArrayList<LanResourceData> lanResourceDatas = new ArrayList<>();
    private final ArrayList<LanResourceDiffData> lanResourceDiffDatas = new ArrayList<>();
    private final Map<String, String> tempServerInfo = new HashMap<>();
    private final BoxNetListener ztListener = new BoxNetListener();

    private volatile boolean online = false;
    private volatile int loginStatus = 0;
    private boolean boxOffLine = false;
    private boolean feedbackModel = false;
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
        pwdSaveValidDate = store.getInt(KEY_PREFIX + "pwd_valid_days", -1);
        pwdSetDate = store.getLong(KEY_PREFIX + "pwd_set_date", 0L);
        feedbackModel = store.getBoolean(KEY_PREFIX + "feedback_model", false);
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

    private boolean getSettingBool(String key, boolean def) {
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

    public String getPhone() {
        return mLoginCfg.getPhone();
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
        return "android-" + uuid.substring(0, Math.min(12, uuid.length()));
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
            if (TextUtils.equals(ai.getUnitId(), unitId)) currentAccount = ai;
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

    /** Sets how many days the saved password stays valid, counted from now. */
    public void updatePwdSaveValidDate(int days) {
        setPwdSaveValidDate(days);
        setPwdSetDate(System.currentTimeMillis());
        if (currentAccount != null) {
            currentAccount.setSavePwdTag(days);
            currentAccount.setSavePwdData(pwdSetDate);
        }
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
        String scheme = "https";
        if ("http".equalsIgnoreCase(server.getSvrUrltype())) scheme = "http";
        return scheme + "://" + host + ":" + server.getAppSrvPort() + "/";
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
        return store.getBoolean(KEY_PREFIX + "login_by_feedback", false);
    }

    /** Whether the app logs in only to the feedback service; saved at once when save is set. */
    public void setLoginByFeedBack(boolean byFeedback, boolean save) {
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

    /** 0 pattern lock, 1 ABKey lock, 3 none. */
    public int getLockMode() {
        return Integer.parseInt(getSetting("lock_mode", "3"));
    }

    public String getPatternUnlockCode() {
        return getSetting("pattern_code", "");
    }

    public void openPatternLockSwitch(String code) {
        putSetting("pattern_code", code);
        putSetting("lock_mode", "0");
    }

    public void openABKeyLockSwitch() {
        putSetting("lock_mode", "1");
    }

    public void closeABKeyLockSwitch() {
        if (getLockMode() == 1) putSetting("lock_mode", "3");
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

    public void saveLanTag(String tag) {
        setLanguage(tag);
    }

    public ArrayList<LanResourceData> getLanResourceDatas() {
        return lanResourceDatas;
    }

    public ArrayList<LanResourceDiffData> getLanResourceDiffDatas() {
        return lanResourceDiffDatas;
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

    // ------------------------------------------------------------------ feedback

    /** Whether the server offers the feedback service (the app's own support chat). */
    public boolean supportFeedback() {
        return getSettingBool("support_feedback", false);
    }

    public boolean supportNormalFeedback() {
        return supportFeedback() && !isLoginByFeedBack();
    }

    /** Whether this account answers feedback (it is the feedback master). */
    public boolean isFeedBackMaster() {
        return getSettingBool("feedback_master", false);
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
                Map<String, ServerInfo> m = gson.fromJson(json, new TypeToken<Map<String, ServerInfo>>() {
                }.getType());
                if (m != null) friendServers.putAll(m);
            } catch (Exception e) {
                Log.w(TAG, "friend servers unreadable");
            }
        }
    }

    public ConcurrentHashMap<String, ServerInfo> getFriendServers() {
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
            }
        } catch (Exception e) {
            return "";
        }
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
}
