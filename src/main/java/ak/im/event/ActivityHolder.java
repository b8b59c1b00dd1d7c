/*
 * Wraps one Android Activity reference, set at construction and read back through getActivity.
 */
package ak.im.event;

import android.app.Activity;

public class ActivityHolder {
    /**
     * Package-private with no setter, so only code in ak.im.event can reassign it.
     */
    Activity activity;

    public ActivityHolder(Activity a){
        activity = a;
    }

    public Activity getActivity() {
        return activity;
    }
}
