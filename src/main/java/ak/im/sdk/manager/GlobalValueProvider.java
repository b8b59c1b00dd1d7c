package ak.im.sdk.manager;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Values kept for the whole app run: the tip (string resource) that the forward confirmation shows
 * for a message built to be forwarded, e.g. a shared contact or group card, by its unique id.
 */
public class GlobalValueProvider {
    private static final ConcurrentHashMap<String, Integer> forwardTips = new ConcurrentHashMap<>();

    public static void setForwardTip(String uniqueId, int tipResId) {
        if (uniqueId != null) forwardTips.put(uniqueId, tipResId);
    }

    /** The tip set for the message, or null. */
    public static Integer getForwardTip(String uniqueId) {
        return uniqueId == null ? null : forwardTips.get(uniqueId);
    }
}
