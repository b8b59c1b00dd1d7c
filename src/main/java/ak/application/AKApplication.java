/*
 * Keeps the process-wide flags and settings as static fields, and records every activity through
 * lifecycle callbacks registered in onCreate, which must run before any static helper that reads
 * appContext. The activity list holds weak references under its own lock, and callers get snapshot
 * copies, so they can finish activities while iterating. A count of started activities drives the
 * background flags and the app-lock request. The server-time offset, a small preference store and
 * ServerStrings, whose language texts come from JSON files with the diff file taking precedence,
 * make up the rest of the shared state.
 */
package ak.application;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import ak.im.BuildConfig;
import ak.im.R;
import ak.im.utils.FileUtil;
import ak.im.utils.LocaleHelper;
import ak.im.utils.Log;

/**
 * The application: holds the process-wide state that the screens and managers share, and the stack
 * of live activities. The heavy start-up work runs in StartActivity once the privacy terms are agreed.
 */
public class AKApplication extends Application {
    private static final String TAG = "AKApplication";
    /**
     * Name of the private preferences file that holds the "first_login" and "guide_version"
     * entries.
     */
    private static final String PREFS = "ak_application";

    /**
     * Set in onCreate, so it is null before the Application object is created.
     */
    public static AKApplication app;
    public static Context appContext;
    /**
     * Taken when the class loads, which happens before onCreate runs.
     */
    public static long startTimeMillis = System.currentTimeMillis();
    /**
     * Starts out equal to startTimeMillis.
     */
    public static long appInitTime = startTimeMillis;
    /** -1 until known; 1 once the user agreed to the privacy terms in this process. */
    public static int privacyAgreeState = -1;
    public static boolean appInitialized, initialized, uiReady, checkPointStarted, skipNodeDetect;
    public static volatile boolean isAppInBackground, isInBackground, isRunInBackground;
    public static boolean isForegroundService, forceSyncOnConnect, syncDroppedInBackground;
    public static boolean launchedForVoip, startedByVoipPush, isMeMaOrHW;
    /**
     * skipLock makes isNeedShowAppLock return false without clearing needShowAppLock, so the
     * request comes back once skipLock is reset.
     */
    public static boolean skipLock, lockActivityShowing;
    /**
     * Of these, setBackground reads and clears only openingExternalActivity and
     * isOpeningExternalApp.
     */
    public static boolean openingExternalActivity, isOpeningExternalApp, startedExternalActivity,
            launchedExternalActivity, isStartingOtherApp, isPickingPhoto, isPickingImage, isPickingFile;
    /** The web base address of the current server's pages. */
    public static String d = "";
    /** The local domain of the chosen server. */
    public static String X = "";
    /**
     * Stays empty until initAppConfig runs, and getServerString returns null for every key until
     * then.
     */
    public static final ServerStrings serverStrings = new ServerStrings();

    /** The server's clock minus this device's, once the server told its time (DateUtils.setInternetTime). */
    private volatile long internetTimeOffset;
    /**
     * Until initInternetTime runs this is false, and getRightTime falls back to the plain device
     * clock.
     */
    private volatile boolean internetTimeRight;

    /** Now by the server's clock when it is known, else by the device's (DateUtils.getRightTime). */
    public long getRightTime() {
        // For example, if the server reported 1000500 while the device read 1000000, the offset is
        // 500, and a later device reading of 2000000 gives 2000500.
        return System.currentTimeMillis() + (internetTimeRight ? internetTimeOffset : 0);
    }

    public boolean isInternetTimeRight() {
        return internetTimeRight;
    }

    public void initInternetTime(long internetTime) {
        // The offset is measured against the device clock at the moment of the call, so changing
        // the device clock later shifts every result by the same amount.
        internetTimeOffset = internetTime - System.currentTimeMillis();
        internetTimeRight = true;
    }

    private static final List<WeakReference<Activity>> activityList = new ArrayList<>();
    private static String sCurrentChatUser;
    private static boolean appHadLogin, bnOffLine, needShowAppLock;

    /** A toast asked for by a worker or manager (EventBusUtils.sendEvent(ToastEvent.newToastEvent(..))). */
    @org.greenrobot.eventbus.Subscribe(threadMode = org.greenrobot.eventbus.ThreadMode.MAIN)
    public void onEventMainThread(ak.im.event.ToastEvent event) {
        // Literal text wins over resId, and a resId of 0 counts as none; when both are missing the
        // text is null and no toast is shown.
        String text = event.text != null ? event.text : event.resId != 0 ? getString(event.resId) : null;
        if (!TextUtils.isEmpty(text)) android.widget.Toast.makeText(this, text, android.widget.Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        appContext = getApplicationContext();
        ak.im.res.BroadcastHelper.getInstance().init(appContext); // a push may start the process before any screen
        org.greenrobot.eventbus.EventBus.getDefault().register(this); // the toasts asked for from anywhere (ToastEvent)
        // Only Application.onCreate runs before the first activity, so registering here records
        // every activity of the process.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            // Counts activities between onStart and onStop. This count, not the list, decides the
            // foreground state.
            private int started;

            @Override public void onActivityCreated(Activity a, Bundle b) { activityList.add(new WeakReference<>(a)); }
            @Override public void onActivityStarted(Activity a) {
                // Going from 0 to 1 started activity means the app has come to the foreground.
                if (started++ == 0) setBackground(false);
            }
            @Override public void onActivityResumed(Activity a) { }
            @Override public void onActivityPaused(Activity a) { }
            @Override public void onActivityStopped(Activity a) {
                // When the last started activity stops, the app goes to the background.
                if (--started == 0) setBackground(true);
            }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            @Override public void onActivityDestroyed(Activity a) { removeActivity(a); }
        });
    }

    private static void setBackground(boolean background) {
        // The three background flags always take the same value.
        isAppInBackground = isInBackground = isRunInBackground = background;
        // Coming back from an activity of another app does not ask for the app lock again.
        if (!background && !openingExternalActivity && !isOpeningExternalApp) needShowAppLock = appHadLogin;
        // The flags are cleared only after the lock decision above has read them, so each trip to
        // another app spares the lock for just one return.
        if (!background) openingExternalActivity = isOpeningExternalApp = false;
    }

    private static void removeActivity(Activity a) {
        // The same lock guards every read and write of activityList, so callers off the main
        // thread get a consistent list.
        synchronized (activityList) {
            Iterator<WeakReference<Activity>> it = activityList.iterator();
            while (it.hasNext()) {
                Activity x = it.next().get();
                // Along with the given activity, this also drops references whose activity has
                // already been collected.
                if (x == null || x == a) it.remove();
            }
        }
    }

    public static List<WeakReference<Activity>> getActivityList() {
        synchronized (activityList) {
            // A copy is returned so callers can finish activities, which leads to removeActivity
            // on destroy, without changing the list they are walking.
            return new ArrayList<>(activityList);
        }
    }

    public static void clearActivityList() {
        for (WeakReference<Activity> r : getActivityList()) {
            Activity a = r.get();
            // finish is asynchronous: activities are destroyed later, and by then their entries
            // are gone because of the clear below.
            if (a != null) a.finish();
        }
        synchronized (activityList) {
            activityList.clear();
        }
    }

    public static Activity getTopActivity() {
        List<WeakReference<Activity>> list = getActivityList();
        // The walk starts from the most recently created entry, so "top" means the newest activity
        // that is not finishing, not necessarily the one on screen.
        for (int i = list.size() - 1; i >= 0; i--) {
            Activity a = list.get(i).get();
            if (a != null && !a.isFinishing()) return a;
        }
        return null;
    }

    private static void finishBySimpleName(String... names) {
        List<String> wanted = Arrays.asList(names);
        for (WeakReference<Activity> r : getActivityList()) {
            Activity a = r.get();
            // Activities are matched by simple class name, so a class of the same simple name in
            // any package also matches.
            if (a != null && wanted.contains(a.getClass().getSimpleName())) a.finish();
        }
    }

    public static Activity getMainActivity() {
        for (WeakReference<Activity> r : getActivityList()) {
            Activity a = r.get();
            // Returns the first MainActivity entry that is not already finishing.
            if (a != null && "MainActivity".equals(a.getClass().getSimpleName()) && !a.isFinishing()) return a;
        }
        return null;
    }

    public static boolean isMainActivityExist() {
        return getMainActivity() != null;
    }

    /** Finishes every activity but the main one, and returns the main one (null when there is none). */
    public static Activity finishAllActivityExceptMainActivity() {
        Activity main = getMainActivity();
        for (WeakReference<Activity> r : getActivityList()) {
            Activity a = r.get();
            // When there is no main activity, main is null and every activity is finished.
            if (a != null && a != main) a.finish();
        }
        return main;
    }

    public static void finishOtherActivityExceptMain() {
        finishAllActivityExceptMainActivity();
    }

    public static void finishLaucherActivity() {
        finishBySimpleName("AKeyLauncherActivity");
    }

    public static void removeAndCloseTransitionActivity() {
        finishBySimpleName("TransitionActivity");
    }

    public static void closeChooseMemberActivity() {
        finishBySimpleName("UserListActivity");
    }

    public static void closeCallActivity() {
        finishBySimpleName("CallActivity", "ThreeTeeCallActivity");
    }

    public static void closeChooseEnterpriseActivity() {
        finishBySimpleName("ChooseEnterpriseActivity", "NewChooseEnterpriseActivity");
    }

    public static void closeBoxTalkActivitedActivity() {
        finishBySimpleName("BoxTalkActivitedActivity");
    }

    public static void finishDeviceActivity() {
        finishBySimpleName("NewManageOnlineDeviceActivity", "DeviceDetailActivity");
    }

    /**
     * Gets the app ready to stop (exitType says why: 2 back on the launcher, 3 and 17-19 a login
     * conflict): clears the notifications and closes every screen but UserConflictActivity, which
     * waits for that through isActivitiesDestroyedExceptUserConflictActivity. done runs afterwards.
     */
    public void doPreparedWorkBeforeExit(int exitType, Runnable done) {
        Log.i(TAG, "prepare exit, type " + exitType);
        clearAllNotices();
        for (WeakReference<Activity> r : getActivityList()) {
            Activity a = r.get();
            if (a != null && !"UserConflictActivity".equals(a.getClass().getSimpleName())) a.finish();
        }
        // done runs right after the finish calls, before the activities are actually destroyed.
        // Anything that waits for them must poll isActivitiesDestroyedExceptUserConflictActivity.
        if (done != null) done.run();
    }

    public boolean isActivitiesDestroyedExceptUserConflictActivity() {
        for (WeakReference<Activity> r : getActivityList()) {
            Activity a = r.get();
            // Collected references are ignored, so the result is true when only
            // UserConflictActivity entries are left, or when the list is empty.
            if (a != null && !"UserConflictActivity".equals(a.getClass().getSimpleName())) return false;
        }
        return true;
    }

    public static void clearAllNotices() {
        NotificationManager nm = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels every notification this app has posted.
        if (nm != null) nm.cancelAll();
    }

    private static SharedPreferences prefs() {
        // Needs appContext, so it may only be called after onCreate.
        return appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isAppHadLogin() {
        return appHadLogin;
    }

    public static void setAppHadLogin(boolean hadLogin) {
        appHadLogin = hadLogin;
    }

    public static boolean isFirstLogin() {
        // Defaults to true when the entry has never been written.
        return prefs().getBoolean("first_login", true);
    }

    public static void setFirstLogin(boolean first) {
        prefs().edit().putBoolean("first_login", first).apply();
    }

    /** The intro pages show once, on the first start of this version. */
    public static boolean isNeedShowGuideView() {
        // For example, with no stored value (-1) and versionCode 42, the method stores 42 and
        // returns true; every later call in that version returns false. Asking the question
        // therefore also marks the guide as shown.
        int shown = prefs().getInt("guide_version", -1);
        // When there are no guide pages, the method returns false without storing anything.
        if (shown == getAppVersionCode() || BuildConfig.GUIDE_RES_ID.length == 0) return false;
        prefs().edit().putInt("guide_version", getAppVersionCode()).apply();
        return true;
    }

    public static boolean isNeedShowAppLock() {
        return needShowAppLock && !skipLock;
    }

    public static void setIsNeedShowAppLock(boolean need) {
        needShowAppLock = need;
    }

    public static boolean isBnOffLine() {
        return bnOffLine;
    }

    public static void setBnOffLine(boolean offLine) {
        bnOffLine = offLine;
    }

    public static String getsCurrentChatUser() {
        return sCurrentChatUser;
    }

    public static void setsCurrentChatUser(String user) {
        sCurrentChatUser = user;
    }

    public static String getAppName() {
        return appContext.getString(R.string.app_name);
    }

    public static String getAsimPackageName() {
        return appContext.getPackageName();
    }

    public static int getAppVersionCode() {
        try {
            PackageInfo info = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            // versionCode is the int code from the package manifest.
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // When the lookup fails, 0 is returned, which isNeedShowGuideView then stores as a
            // version.
            return 0;
        }
    }

    public static boolean isAppDebug() {
        return (appContext.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static Resources getResource() {
        return appContext.getResources();
    }

    /** The app's context in the language the user chose (LocaleHelper), as each screen takes it in attachBaseContext. */
    public static Context getResourceForString() {
        // The configuration is copied, so the application's own resources keep their locale.
        Configuration config = new Configuration(appContext.getResources().getConfiguration());
        config.setLocale(LocaleHelper.getInstance(appContext).getCurrentLocale());
        return appContext.createConfigurationContext(config);
    }

    /** The push channel of this phone's maker. */
    public static String getPushType() {
        // Locale.ROOT makes the lowercasing independent of the device language; for example,
        // "HUAWEI" becomes "huawei".
        return Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.ROOT);
    }

    public static String getRealPushType() {
        return getPushType();
    }

    public static boolean isEMUI() {
        return "huawei".equals(getPushType());
    }

    /** True on an x86 device (the PDF signing library has no x86 build). */
    public static boolean isX86() {
        return getCPUArchecture().startsWith("x86");
    }

    public static String getCPUArchecture() {
        // The first ABI in the list is the device's preferred one. An empty list gives "", which
        // isX86 treats as not x86.
        return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
    }

    public static String getProgressName(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null && am.getRunningAppProcesses() != null) {
            int pid = android.os.Process.myPid();
            for (ActivityManager.RunningAppProcessInfo p : am.getRunningAppProcesses()) {
                if (p.pid == pid) return p.processName;
            }
        }
        // Falls back to the package name when the current process is not listed.
        return context.getPackageName();
    }

    public static boolean isCoreServiceRunning() {
        ActivityManager am = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) return false;
        // Matches the service by its full class name.
        for (ActivityManager.RunningServiceInfo s : am.getRunningServices(Integer.MAX_VALUE)) {
            if ("ak.im.service.AKCoreService".equals(s.service.getClassName())) return true;
        }
        return false;
    }

    /**
     * A country entry of R.array.country_code_list ("name,code,region"): its name, code and region,
     * looked up by the dialling code.
     */
    public static List<String> getCountryDate(String code) {
        return findCountry(code, 1);
    }

    public static List<String> getCountryDateByRegion(String region) {
        return findCountry(region, 2);
    }

    private static List<String> findCountry(String key, int column) {
        if (TextUtils.isEmpty(key)) return null;
        // A leading plus is dropped, so "+1" and "1" find the same row.
        String k = key.startsWith("+") ? key.substring(1) : key;
        // Uses the context in the chosen language, so the country names come back in that
        // language.
        for (String row : getResourceForString().getResources().getStringArray(R.array.country_code_list)) {
            String[] cells = row.split(",");
            // Cells are trimmed and compared without case, and the first matching row wins. Rows
            // with too few cells are skipped, and the returned list has a fixed size.
            if (cells.length > column && cells[column].trim().equalsIgnoreCase(k)) return Arrays.asList(cells);
        }
        return null;
    }

    public static void initRootPath() {
        File root = appContext.getExternalFilesDir(null);
        // When external storage is unavailable, the app's internal files directory is used
        // instead.
        if (root == null) root = appContext.getFilesDir();
        if (!root.exists()) root.mkdirs();
        Log.i(TAG, "root path " + root.getAbsolutePath());
    }

    public static void initLocalKey(Context context) {
        Log.i(TAG, "local key ready for " + context.getPackageName());
    }

    public static void initAppConfig() {
        serverStrings.init(Locale.getDefault());
    }

    public static void initAppDebug() {
        Log.i(TAG, "debug " + isAppDebug());
    }

    public static void initAkLogUtil() {
        // Debuggable builds get level 2, all others level 4.
        Log.setLogLevel(isAppDebug() ? 2 : 4);
    }

    /** Crash reporting goes to the log only: no report service is used. */
    public static void initBugly() {
    }

    /** The box network (ZeroTier) needs its native stack, which this build does not carry. */
    public static void initZTStack() {
        Log.w(TAG, "box network stack is not available");
    }

    public static void joinBoxNet(long boxRootId) {
        Log.w(TAG, "box network stack is not available, can not join " + boxRootId);
    }

    public static void printMemoryInfo(Context context) {
        Runtime rt = Runtime.getRuntime();
        Log.i(TAG, "memory max " + rt.maxMemory() + " total " + rt.totalMemory() + " free " + rt.freeMemory());
    }

    /**
     * Texts that the server sends for a language (the files that InitConfigTask saves as a JSON
     * object of key and text), read for the current locale.
     */
    public static class ServerStrings {
        /**
         * Each reInit replaces the whole object instead of changing it. Because the field is
         * volatile, readers on other threads see the new map without locking.
         */
        private volatile JSONObject strings = new JSONObject();
        private volatile JSONObject diff = new JSONObject();

        public void init(Locale locale) {
            reInit(locale);
            reInitDiff(locale);
        }

        public void reInit(Locale locale) {
            // The file is found by the locale's language tag, for example "en-US".
            strings = read(FileUtil.getLangResourceFilePathN(locale.toLanguageTag(), appContext));
        }

        public void reInitDiff(Locale locale) {
            diff = read(FileUtil.getLangResourceFilePathD(locale.toLanguageTag(), appContext));
        }

        private static JSONObject read(String path) {
            try {
                if (path != null && new File(path).exists()) {
                    JSONObject o = JSON.parseObject(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
                    if (o != null) return o;
                }
            } catch (Exception e) {
                Log.w(TAG, "read server strings failed " + e.getMessage());
            }
            // A missing file, unreadable content, a parse failure or a null parse result all give
            // an empty object, so lookups return null instead of throwing.
            return new JSONObject();
        }

        public String getServerString(String key) {
            // A key present in both files takes the diff file's text.
            String s = diff.getString(key);
            return s != null ? s : strings.getString(key);
        }
    }
}
