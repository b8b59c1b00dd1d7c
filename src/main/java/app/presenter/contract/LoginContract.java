package app.presenter.contract;

import ak.smack.LoginResultEvent;

/**
 * Login result handling for a screen that is already past the login: it shows each result code
 * through its MainUiCallback.
 */
public interface LoginContract {
    void checkLoginStatusAndHintIfNecessary();

    void destroy();

    /**
     * Returns true once the event has been handled.
     */
    boolean handleLoginResult(LoginResultEvent event);
}
