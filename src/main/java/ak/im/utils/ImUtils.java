package ak.im.utils;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

public class ImUtils {
    /** Messages of one chat closer together than this are one run: only the first one rings. */
    private static final long RUN_GAP = 3000;
    private static final Map<String, Long> lastMessage = new HashMap<>();

    /** True when the last message of this chat came less than three seconds ago. */
    public static synchronized boolean isContinuousIm(String with) {
        long now = SystemClock.elapsedRealtime();
        Long last = lastMessage.put(with, now);
        return last != null && now - last < RUN_GAP;
    }
}
