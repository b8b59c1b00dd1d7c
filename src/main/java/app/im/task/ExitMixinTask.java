/*
 * Carries out the logout on its own thread in a fixed order: secure mode, then the connection,
 * then account data, and finally the screens and the restart. Each of the first three steps has
 * its own try, so a failure is logged and the next step still runs. The screen and restart step is
 * posted to the top activity's UI thread when one exists. needRestart is ORed with restart; call
 * setNeedRestart before start() so that both the log line and finishAndRestart see it.
 */
package app.im.task;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import ak.application.AKApplication;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.ui.activity.AKeyLauncherActivity;
import ak.im.utils.Log;

/**
 * Leaves the account: closes the secure mode, drops the XMPP session, clears the account data of the
 * process (and, with clearLogin, the saved login so the next start asks for it), finishes the screens,
 * and with restart (or setNeedRestart) starts the app again at its launcher. exitType tells the log why.
 */
public class ExitMixinTask extends Thread {
    private static final String TAG = "ExitMixinTask";
    private final Context context;
    private final int exitType;
    private final boolean restart;
    private final boolean clearLogin;
    private final boolean finishScreens;
    private boolean needRestart;

    public ExitMixinTask(Activity activity, int exitType) {
        // The defaults are no restart, keep the login, and finish the screens.
        this(activity, exitType, false, false, true);
    }

    public ExitMixinTask(Activity activity, int exitType, boolean restart) {
        this(activity, exitType, restart, false, true);
    }

    public ExitMixinTask(Activity activity, int exitType, boolean restart, boolean clearLogin) {
        this(activity, exitType, restart, clearLogin, true);
    }

    public ExitMixinTask(Activity activity, int exitType, boolean restart, boolean clearLogin, boolean finishScreens) {
        super("exit-mixin");
        // Only the application context is kept, never the Activity that this task finishes later.
        // A null activity falls back to AKApplication.appContext.
        this.context = activity != null ? activity.getApplicationContext() : AKApplication.appContext;
        this.exitType = exitType;
        this.restart = restart;
        this.clearLogin = clearLogin;
        this.finishScreens = finishScreens;
    }

    public void setNeedRestart(boolean needRestart) {
        this.needRestart = needRestart;
    }

    @Override
    public void run() {
        Log.i(TAG, "exit type " + exitType + ", restart " + (restart || needRestart) + ", clear login " + clearLogin);
        try {
            // Secure mode is stopped only when AKeyManager.isSecurity() reports it is on.
            if (AKeyManager.isSecurity()) AKeyManager.getInstance().setSecMode(context, "stop");
        } catch (Exception e) {
            Log.w(TAG, "stop secure mode failed," + e.getMessage());
        }
        try {
            XMPPConnectionManager.getInstance().disconnect("exit " + exitType);
        } catch (Exception e) {
            Log.w(TAG, "disconnect failed," + e.getMessage());
        }
        try {
            AccountManager2 am = AccountManager2.getInstance();
            // The saved login is reset before the general account data is cleared. The "had login"
            // flag is dropped last, and only if neither call threw.
            if (clearLogin) am.resetUserInfoForExist();
            am.clearAccountDataWhenExit();
            AKApplication.setAppHadLogin(false);
        } catch (Exception e) {
            Log.w(TAG, "exit failed," + e.getMessage());
        }
        // With no top activity, finishAndRestart runs directly on this worker thread.
        Activity top = AKApplication.getTopActivity();
        Runnable ui = this::finishAndRestart;
        if (top != null) top.runOnUiThread(ui);
        else ui.run();
    }

    private void finishAndRestart() {
        if (finishScreens) {
            List<WeakReference<Activity>> list = AKApplication.getActivityList();
            if (list != null) {
                // The loop runs over a copy of the shared list. Weak references whose activity is
                // already gone are skipped.
                for (WeakReference<Activity> ref : new ArrayList<>(list)) {
                    Activity a = ref.get();
                    if (a != null) a.finish();
                }
            }
        }
        if (restart || needRestart) {
            Intent intent = new Intent(context, AKeyLauncherActivity.class);
            // NEW_TASK is needed because the context is the application context. CLEAR_TASK starts
            // the launcher in a fresh task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
    }
}
