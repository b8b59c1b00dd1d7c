package ak.im.utils;

import android.app.KeyguardManager;
import android.content.Context;

/** Lets a call or burn-after-reading screen show over the lock screen, and restores it after. */
public class KeyguardHelper {
    private final KeyguardManager.KeyguardLock keyguardLock;

    private KeyguardHelper(Context context) {
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        keyguardLock = km.newKeyguardLock(context.getPackageName());
    }

    public static KeyguardHelper getKeyguardManager(Context context) {
        return new KeyguardHelper(context);
    }

    public void unlock() {
        keyguardLock.disableKeyguard();
    }

    public void lock() {
        keyguardLock.reenableKeyguard();
    }
}
