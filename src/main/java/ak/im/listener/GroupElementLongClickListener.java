package ak.im.listener;

import android.view.View;

import ak.im.module.Group;
import ak.im.ui.activity.IBaseActivity;
import ak.im.utils.AkeyChatUtils;

/**
 * Long click on a member avatar of the group info grid: the avatar carries its GroupUser under the
 * keyed tag, and the member menu of AkeyChatUtils is shown for it.
 */
public class GroupElementLongClickListener implements View.OnLongClickListener {
    private final IBaseActivity activity;
    private final Group group;

    public GroupElementLongClickListener(IBaseActivity activity, Group group) {
        this.activity = activity;
        this.group = group;
    }

    @Override
    public boolean onLongClick(View v) {
        return AkeyChatUtils.handleGroupMemberLongClick(v, group, activity);
    }
}
