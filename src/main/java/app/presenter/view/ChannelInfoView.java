/*
 * Calls that fill the channel info screen with one channel, its avatar and its push and stick
 * switches, show progress dialogs and toasts, and open the channel's chat or close the screen.
 */
package app.presenter.view;

import ak.im.module.AKChannel;

import android.content.Context;

/**
 * The channel info screen.
 */
public interface ChannelInfoView {
    Context getContext();

    void inflateChannelView(AKChannel cif);

    void checkChannelAvatar(String url);

    void enterChannelChat(String name);

    void refreshReceivePushSwitch(boolean isChecked);

    void refreshStickChannelSwitch(boolean isChecked);

    void showPGDialog(String tips, String content);

    void showPGDialog(String title, String content, boolean asyn);

    void dismissPGDialog();

    void showToast(String info);

    void showToast(int strId);

    void finishActivity();
}
