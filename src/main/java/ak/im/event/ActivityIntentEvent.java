package ak.im.event;

import android.content.Intent;

/**
 * An intent kept for the activity of activityClass until that activity can handle it.
 */
public class ActivityIntentEvent {
    public Intent intent;
    public Class<?> activityClass;
}
