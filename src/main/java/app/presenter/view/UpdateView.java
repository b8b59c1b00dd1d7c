/*
 * Callbacks that report an update's outcome: success, or failure with its Throwable.
 */
package app.presenter.view;

import ak.im.ui.activity.IBaseActivity;

public interface UpdateView {
    public void handleUpdateFailed(final Throwable e);
    public void handleUpdateSuccess();

    IBaseActivity getIBase();
}
