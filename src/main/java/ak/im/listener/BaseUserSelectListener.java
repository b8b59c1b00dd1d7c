package ak.im.listener;

import android.app.Activity;

import java.util.ArrayList;

import ak.im.sdk.manager.UserManager;

/**
 * The common part of a pick screen's UserSelectListener: a selected item joins UserManager's selected
 * list. In radio mode only one item may stay selected, so a new selection drops the others from it.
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
        if (!isSelected || obj == null) return;
        ArrayList<Object> selected = UserManager.getInstance().getSelectedUserList();
        for (Object o : new ArrayList<>(selected)) {
            if (radioMode && o != obj) UserManager.getInstance().removeSelectedUser(o);
        }
        UserManager.getInstance().addSelectedUserIntoList(obj); // the org tree's presenter leaves the adding to its listeners
    }

    @Override
    public void finishActivityAndClearSelectedData() {
        UserManager.getInstance().clearSelectedUserList();
        if (activity != null && !activity.isFinishing()) activity.finish();
    }
}
