package ak.im.listener;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import ak.im.module.GroupUser;
import ak.im.module.User;
import ak.im.utils.AkeyChatUtils;

/**
 * Click on a row of a group member list: the row holds its GroupUser under the keyed tag, and the
 * profile of that member opens in group mode.
 */
public class GroupMemberClickListener implements View.OnClickListener {
    private static final int MEMBER_TAG_KEY = -835572091;
    private final Activity activity;
    private final String groupName;

    public GroupMemberClickListener(Activity activity, String groupName) {
        this.activity = activity;
        this.groupName = groupName;
    }

    @Override
    public void onClick(View v) {
        GroupUser member = findMember(v);
        if (member == null) return;
        User user = member.getUser();
        if (user == null) return;
        AkeyChatUtils.startUserInfoActivity(activity, user.getJID(), 1, groupName);
    }

    private static GroupUser findMember(View v) {
        Object tag = v.getTag(MEMBER_TAG_KEY);
        if (tag instanceof GroupUser) return (GroupUser) tag;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                GroupUser found = findMember(g.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
