/*
 * Decides how tapping chat on a user's profile proceeds, from the user's role result and the
 * account's contact limit: it opens a chat, sends an automatic friend request, opens adding a
 * friend, refuses, or warns about the limit. It also refreshes a stranger's profile, stores it,
 * updates that member's pinyin in a source group, posts a change event and returns the stranger's
 * role. The view is read once from the weak reference in the constructor and used directly by both
 * methods.
 */
package app.presenter;

import ak.im.event.SwitchToMainEvent;
import ak.im.event.UserInfoChangedEvent;
import ak.im.module.GroupUser;
import ak.im.module.Role;
import ak.im.module.User;
import ak.im.R;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.RoleManager;
import ak.im.sdk.manager.UserManager;
import ak.im.ui.activity.IBaseActivity;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.EventBusUtils;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.im.utils.StringUtils;

import app.presenter.contract.UserInfoPresenter;
import app.presenter.view.UserView;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.EventBus;

public class UserInfoPresenterImpl implements UserInfoPresenter {
    UserView view;
    WeakReference<UserView> viewRef;
    String  logTag = "UserInfoPresenterImpl";

    public UserInfoPresenterImpl(UserView v) {
        viewRef = new WeakReference<>(v);
        view = viewRef.get();
    }

    @Override
    public void chatByRole(Role role, IBaseActivity iBaseActivity) {
        // The user comes from the view and may be null. Each branch that uses it has to allow for
        // that.
        User user = view.getmUser();
        int res = 0;
        // A user whose name contains the splicer is given result 0 without consulting RoleManager,
        // which sends it to the add-friend path.
        if (user != null && StringUtils.isContainsSplicer(user.getName())) {
            res = 0;
        } else {
            res = RoleManager.getInstance().getRoleResult(role);
        }
        // Result 3 passes even when the contact limit is reached, so a forbidden user gets the
        // refusal toast rather than the limit dialog. Example: result 1 with the contact count
        // outside the maximum shows the alert instead.
        if (res == 3 || AccountManager2.getInstance().isWithinScopeOfMaxNum(UserManager.getInstance().getContactCount())) {
            if (res != 0) {
                switch (res) {
                    case 1:
                        if (user == null) {
                            break;
                        }
                        String jid = user.getName();
                        // Friends get a single chat at once. Other users get an automatic add
                        // request and a pending subscription, then a check of outstanding
                        // requests.
                        if (UserManager.getInstance().isMyFriend(jid)) {
                            Log.w(logTag,"is my friend chat directly");
                            AkeyChatUtils.startChatActivity(view.getActivity(), user.getJID(), null, "single", null);
                        } else {
                            UserManager.getInstance().requestAutoAddFriend(user.getPhone(), user.getName(), "username");
                            AkeyChatUtils.generateAutoAddFriendSub(jid, false, true, view.getIBase());
                            UserManager.getInstance().checkRequestAddFriend();
                        }
                        break;
                    case 2:
                        AkeyChatUtils.addFriend(user, view.getActivity());
                        break;
                    case 3:
                        view.getIBase().showToast(R.string.forbidden_chat);
                        break;
                }
            } else {
                AkeyChatUtils.addFriend(user, view.getActivity());
            }
        } else {
            // The message is filled with the friend limit. The confirm button closes the dialog,
            // switches to the main activity and posts SwitchToMainEvent. The cancel button only
            // closes the dialog.
            iBaseActivity.showAlertDialog(ResourceUtils.getString(iBaseActivity.getActivity(), R.string.friend_num_hint,
                    AccountManager2.getInstance().getLimitNumForFriend()), ResourceUtils.getString(
                    iBaseActivity.getActivity(), R.string.do_delete), ResourceUtils.getString(iBaseActivity.getActivity(),
                    R.string.cancel), view1 -> {
                iBaseActivity.dismissAlertDialog();
                AkeyChatUtils.switchToMainActivity(iBaseActivity.getActivity());
                EventBusUtils.sendEvent(new SwitchToMainEvent());
            }, view1 -> iBaseActivity.dismissAlertDialog());
        }

    }


    @Override
    public Role getStrangerResult(String jid, User user, String fromGroupJid) {
        String userName = UserManager.getInstance().getUserNameByJid(jid);
        // A null result is treated as no change: the method returns null and nothing is saved or
        // posted.
        User stranger = UserManager.getInstance().getOneStrangerFormServer(userName);
        if (stranger == null) {
            Log.w(logTag,"user info doesn't change.");
            return null;
        } else {
            UserManager.getInstance().saveStrangerIntoDB(stranger);
            if (null != fromGroupJid) {
                GroupManager groupManager = GroupManager.getInstance();
                // The group's simple name is the part of the group JID before "@".
                String strGroupName = fromGroupJid.split("@")[0];
                // A missing group or member throws inside this block. The exception is printed,
                // and the event and role lookup still go ahead.
                try {
                    GroupUser member = groupManager.getGroupBySimpleName(strGroupName).getMemberByJID(jid);
                    member.updatePinYin(member.getDisplayName());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The event carries the refreshed stranger with false as its first argument, so
            // listeners get the new profile.
            EventBus.getDefault().post(new UserInfoChangedEvent(false, stranger));
            int roleID = stranger.getUser_role_id();
            // The role is resolved from the role ID stored on the freshly fetched stranger, not
            // from the user passed in.
            return RoleManager.getInstance().getRoleById(roleID);
        }
    }
}
