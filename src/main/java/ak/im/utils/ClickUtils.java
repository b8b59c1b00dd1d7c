package ak.im.utils;

import android.os.SystemClock;

public class ClickUtils {
    private static final long MIN_INTERVAL = 500;
    private static long lastClickTime;

    /** True when this click comes within half a second of the last one. */
    public static synchronized boolean isFastDoubleClick() {
        long now = SystemClock.elapsedRealtime();
        boolean fast = now - lastClickTime < MIN_INTERVAL;
        lastClickTime = now;
        return fast;
    }
}
