/*
 * Calls that show or hide the server select and server info views, a trial server, a query dialog
 * and hints, and report whether finding an enterprise worked; getIBase hands back the hosting
 * activity.
 */
package app.presenter.view;

import ak.im.module.EnterpriseInfo;
import ak.im.ui.activity.IBaseActivity;

/**
 * The enterprise (server) search screen as ChooseEnterprisePresenter drives it.
 */
public interface ChooseEnterpriseView {
    IBaseActivity getIBase();

    void initView();

    void hint(String hint);

    void displaySelectView();

    void hideSelectView();

    void displayServerInfoView(EnterpriseInfo info);

    void hideServerInfoView();

    void showTrialServer();

    void showQueryDialog();

    void dismissQueryDialog();

    void clearSearchInput();

    void queryEnterpriseSuccess(EnterpriseInfo info);

    void queryEnterpriseFail(String des);

    void checkUpdate();

    void destroy();
}
