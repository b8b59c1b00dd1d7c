package app.presenter.view;

import ak.im.ui.view.MessageListAdapter;

import android.content.Context;

/**
 * A one-to-one or group chat screen as its message list presenter drives it.
 */
public interface IChatView {
    Context getContext();

    /**
     * Shows the message list through the adapter the presenter made.
     */
    void bindListViewAdapter(MessageListAdapter adapter);

    void inflateTitle();

    void refreshTitle();

    boolean isBlackBord();

    void showPGDialog(String title, String msg);

    void showPGDialog(String title, String msg, boolean outSideClick);

    void dismissPGDialog();

    void showToast(int hintResId);
}
