package ak.im.utils;

import android.content.Context;
import android.os.PowerManager;

/**
 * While a voice message plays, the screen goes off when the phone is held to the ear (the
 * proximity wake lock), for at most the length of the message.
 */
public class WakeLock {
    private final PowerManager.WakeLock proximityLock;

    public WakeLock(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        proximityLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "ak.im:proximity");
        proximityLock.setReferenceCounted(false);
    }

    public void setScreenOffListener(long durationMillis) {
        proximityLock.acquire(durationMillis);
    }

    public void clearScreenOffListener() {
        if (proximityLock.isHeld()) proximityLock.release();
    }

    public void destroy() {
        clearScreenOffListener();
    }
}
