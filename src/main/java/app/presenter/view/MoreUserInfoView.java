package app.presenter.view;

import ak.im.ui.activity.ActivityHost;

/**
 * A screen with the receive-message (push) switch of one contact.
 */
public interface MoreUserInfoView extends ActivityHost {
    /**
     * Sets the switch without firing its listener.
     */
    void setCheckedImmediatelyNoEvent(boolean b);

    boolean isChecked4ReceiveMessage();
}
