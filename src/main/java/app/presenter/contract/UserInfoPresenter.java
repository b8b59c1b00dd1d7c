package app.presenter.contract;

import ak.im.module.Role;
import ak.im.module.User;
import ak.im.ui.activity.IBaseActivity;

/**
 * The user info screen: what a tap on "chat" does for the user's role, and a stranger's refresh
 * from the server.
 */
public interface UserInfoPresenter {
    void chatByRole(Role role, IBaseActivity iBaseActivity);

    /**
     * Returns the role of the refreshed stranger, or null when the server has no such user.
     */
    Role getStrangerResult(String jid, User user, String fromGroupJid);
}
