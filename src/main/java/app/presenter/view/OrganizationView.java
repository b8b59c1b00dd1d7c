/*
 * Callbacks for a screen that lists OrganizationBean entries: a query reports either the list or a
 * failure, and the view can finish its activity. bindAutoDispose, called on the main thread,
 * yields the converter that ties subscriptions to the view's lifecycle.
 */
package app.presenter.view;

import ak.im.module.OrganizationBean;
import ak.im.ui.activity.IBaseActivity;
import ak.im.ui.view.AutoDisposeView;

import androidx.annotation.MainThread;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

import com.uber.autodispose.AutoDisposeConverter;

public interface OrganizationView extends AutoDisposeView {
    @Override
    @MainThread
    @NotNull
    <X> AutoDisposeConverter<X> bindAutoDispose();


    public void refreshViewAfterQuerySuccess(ArrayList<OrganizationBean> organizationBeans);

    public void refreshViewAfterQueryFailed();

    public IBaseActivity getIBaseActivity();

    void finishActivity();
}
