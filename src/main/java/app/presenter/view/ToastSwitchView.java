/*
 * Callbacks to show a toast text and switch the shown view by name.
 */
package app.presenter.view;

import ak.im.ui.activity.IBaseActivity;

public interface ToastSwitchView {
    void showToastMessage(String message);
    IBaseActivity getIBaseActivity();
    void switchView(String view);
}
