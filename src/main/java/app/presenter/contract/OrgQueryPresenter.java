package app.presenter.contract;

import ak.im.module.OrganizationBean;

/**
 * Walks the organization tree one level at a time for the department picker.
 */
public interface OrgQueryPresenter {
    /**
     * Shows the children of parent, or the top level for null.
     */
    void queryOrgs(OrganizationBean parent);

    /**
     * The screen's back button: closes the picker.
     */
    void handleBack();

    /**
     * Goes up one level; at the top level the picker closes.
     */
    void handleOrgBack();

    void destroy();
}
