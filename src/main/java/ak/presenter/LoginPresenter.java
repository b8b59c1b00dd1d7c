package ak.presenter;

import app.presenter.contract.LoginContract;

/**
 * The launcher's login presenter: it holds the login category and type and starts logins for the
 * login screen.
 */
public interface LoginPresenter extends LoginContract {
    int getLoginCategory();

    String getLoginKey();

    String getLoginType();

    /**
     * Sets the category without telling the view.
     */
    void onlySetLoginCategory(int loginCategory);

    void selectLoginCategory(int loginCategory);

    void startLogin(String user_action);

    void startLogin(String user_action, int needFromD);

    void startLogin(String user_action, int needFromD, boolean isFeedback);

    /**
     * Asks the server to send a login code for the account, for the feedback login.
     */
    void getVerifyCode(String akey);

    /**
     * Logs the account in for feedback with the code that was sent to it.
     */
    void verifyFeedbackCode(String akey, String code);
}
