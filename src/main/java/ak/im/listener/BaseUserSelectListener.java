package ak.im.listener;

import android.app.Activity;

import java.util.ArrayList;

import ak.im.sdk.manager.UserManager;

/**
 * The common part of a pick screen's UserSelectListener. In radio mode only one item may stay
 * selected, so a new selection drops the others from UserManager's selected list.
 */
public class BaseUserSelectListener implements UserSelectListener {
    protected final Activity activity;
    protected final boolean radioMode;

    public BaseUserSelectListener(Activity activity, boolean radioMode) {
        this.activity = activity;
        this.radioMode = radioMode;
    }

    @Override
    public void callback(Object obj, boolean isSelected) {
        if (!radioMode || !isSelected || obj == null) return;
        ArrayList<Object> selected = UserManager.getInstance().getSelectedUserList();
        for (Object o : new ArrayList<>(selected)) {
            if (o != obj) UserManager.getInstance().removeSelectedUser(o);
        }
    }

    @Override
    public void finishActivityAndClearSelectedData() {
        UserManager.getInstance().clearSelectedUserList();
        if (activity != null && !activity.isFinishing()) activity.finish();
    }
}
