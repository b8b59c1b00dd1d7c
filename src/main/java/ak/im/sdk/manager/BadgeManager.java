package ak.im.sdk.manager;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

/**
 * The unread badge of the launcher icon. It follows the app's notifications: a notification posted
 * with its count carries the badge, and clearing cancels them.
 */
public class BadgeManager {
    private static final BadgeManager singleton = new BadgeManager();

    public static BadgeManager getSingleton() {
        return singleton;
    }

    /** Sets the badge to the unread count of the sessions, carried by the given notification. */
    public void updateBadge(Context context, Notification notification) {
        if (notification != null) notification.number = SessionManager.getInstance().getUnread();
    }

    public void clearBadge(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.cancelAll();
    }
}
