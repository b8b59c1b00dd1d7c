/*
 * Gives access to the shown User, its base activity and its Android Activity.
 */
package app.presenter.view;

import ak.im.module.User;
import ak.im.ui.activity.IBaseActivity;

import android.app.Activity;

public interface UserView {
    User getmUser();
    IBaseActivity getIBase();
    public Activity getActivity();
}
