package app.presenter.contract;

/**
 * The actions of the "more" page of a contact.
 */
public interface UserInfoActions {
    /**
     * Sends the contact's card to friends picked next.
     */
    void shareCard2Friends();

    /**
     * Sends the receive-message switch's new state to the server.
     */
    void switchRecvMessage();
}
