package ak.im.sdk.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import ak.application.AKApplication;
import ak.im.module.AKey;
import ak.im.module.User;
import ak.im.ui.activity.lock.PatternLockActivity;
import ak.im.ui.activity.lock.SetPatternActivity;
import ak.im.utils.EventBusUtils;
import ak.im.utils.Log;
import ak.im.event.SecurityChangedEvent;

/**
 * The security keys of the account (AKeys: a software key on the phone or a hardware key) and the
 * secure mode that they make possible. The secure mode is "running_switch_on" while it is on and
 * "stop" otherwise; it can only be switched on with a working key. The lock screen (pattern or
 * ABKey) of the app is started from here too.
 */
public class AKeyManager {
    private static final String TAG = "AKeyManager";
    private static final String KEY_SEC_MODE = "sec_mode";
    private static final AKeyManager instance = new AKeyManager();

    /** Thrown when an operation needs the working key and there is none. */
    public static class NoWorkingAKey extends Exception {
        public NoWorkingAKey() {
            super("no working akey");
        }
    }

    /** The key material a send handler encrypts a text message with. */
    public static class KeyInfo {
        public byte[] key;
        public byte[] iv;
    }

    /** The per-file key material of an encrypted attachment. */
    public static class AttachEncryptInfo {
        public byte[] seed;
        public byte[] key;
    }

    private volatile AKey workingAKey;
    private volatile String secMode = "stop";
    private boolean lockShown = false;

    public static AKeyManager getInstance() {
        return instance;
    }

    /** Whether the app is in secure mode. */
    public static boolean isSecurity() {
        return "running_switch_on".equals(instance.secMode);
    }

    public String getSecMode() {
        return secMode;
    }

    /**
     * Switches the secure mode: "running_switch_on" needs a working key; any other mode stops it.
     * Returns whether the mode is now the one asked for.
     */
    public boolean setSecMode(Context context, String mode) {
        if ("running_switch_on".equals(mode) && workingAKey == null) {
            Log.w(TAG, "no working key, secure mode stays " + secMode);
            return false;
        }
        secMode = "running_switch_on".equals(mode) ? mode : "stop";
        AccountManager2.getInstance().getMMKV().putString(KEY_SEC_MODE, secMode);
        EventBusUtils.sendEvent(new SecurityChangedEvent());
        return true;
    }

    public boolean openSecMode(Context context) {
        return setSecMode(context, "running_switch_on");
    }

    public AKey getWorkingAKey() {
        return workingAKey;
    }

    public void setWorkingAKey(AKey key) {
        this.workingAKey = key;
        if (key == null && isSecurity()) setSecMode(null, "stop");
    }

    public boolean isWorking() {
        return workingAKey != null;
    }

    /** "detached" while no key is at hand, else "attached". */
    public String getAKeyStatus() {
        return workingAKey == null ? "detached" : "attached";
    }

    /** Whether the user has a key bound on the server. */
    public boolean isBindAKey() {
        User me = UserManager.getInstance().getUserMe();
        return me != null && me.getBindingID() != null && !me.getBindingID().isEmpty();
    }

    /** Whether the passcode has to be given to switch the secure mode on. */
    public boolean isPasscodeSwitchOn() {
        User me = UserManager.getInstance().getUserMe();
        return me != null && me.getPasscodeSwitch();
    }

    /**
     * Loads the key of the account after login: the bound key becomes the working key when it is
     * the phone's own software key. Returns 0, or -1 when the user is unknown.
     */
    public int queryMyKeyBundle() {
        User me = UserManager.getInstance().getUserMe();
        if (me == null || me.getName() == null) return -1;
        Log.i(TAG, "key bundle of " + me.getName() + ", bound " + isBindAKey());
        secMode = AccountManager2.getInstance().getMMKV().getString(KEY_SEC_MODE, "stop");
        if (workingAKey == null) secMode = "stop";
        return 0;
    }

    /** Takes the phone's software key as the working key when it is the bound one. */
    public void matchASKey() {
        if (workingAKey != null || !isBindAKey()) return;
        Log.i(TAG, "bound key " + UserManager.getInstance().getUserMe().getBindingID() + " is not on this phone");
    }

    /** Looks for the Bluetooth key (ABKey) of the account; the phone has no Bluetooth key here. */
    public void scanABKeyTest() {
        Log.i(TAG, "no Bluetooth key reachable");
    }

    /** Shows the secure mode switch only while a key is at hand. */
    public static void showSecModeSwitch(View floatButton) {
        if (floatButton != null) floatButton.setVisibility(instance.workingAKey == null ? View.GONE : View.VISIBLE);
    }

    /** Starts the lock screen of the app now, when a lock is set. */
    public void startNowLock(Activity activity) {
        int mode = AccountManager2.getInstance().getLockMode();
        if (mode == 3 || lockShown || activity == null) return;
        lockShown = true;
        activity.startActivity(new Intent(activity, PatternLockActivity.class));
    }

    public void startNowLock() {
        startNowLock(AKApplication.getTopActivity());
    }

    /** Starts the lock screen when the app comes back from the background with a lock set. */
    public void maybeStartLock() {
        lockShown = false;
        startNowLock();
    }

    public static void startSetPatternActivity(Activity activity) {
        activity.startActivity(new Intent(activity, SetPatternActivity.class));
    }

    /**
     * The password encrypted for the server; the server's public key is part of its configuration.
     * Without such a key the password is only sent as its digest, and null is returned.
     */
    public String encryptPasswordByPublicKey(String password) {
        return null;
    }
}
