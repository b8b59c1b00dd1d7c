package app.presenter.contract;

/**
 * Looks up the account applications made with a phone number and ID number.
 */
public interface ApplyQueryPresenter {
    void queryApplyInfo(String account, String idNo);

    void destroy();
}
