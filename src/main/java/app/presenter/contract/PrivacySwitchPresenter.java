package app.presenter.contract;

/**
 * Turns on a privacy switch of the account on the server.
 */
public interface PrivacySwitchPresenter extends Presenter {
    void openPrivatePrivacySwitch(String key);

    /**
     * Cancels the request in flight, if any.
     */
    void unSubscriber();
}
