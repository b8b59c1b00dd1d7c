/*
 * Calls that fill the bot info screen with one bot, its avatar and its push and stick switches,
 * show progress dialogs and toasts, and open the bot's chat or close the screen.
 */
package app.presenter.view;

import ak.im.module.AKBot;

import android.content.Context;

/**
 * The bot info screen.
 */
public interface BotInfoView {
    Context getContext();

    void inflateBotView(AKBot bot);

    void aiBotUi();

    void checkBotAvatar(String url);

    void enterBotChat(String botName);

    void refreshReceivePushSwitch(boolean isReceivePush);

    void refreshStickBotSwitch(boolean isStick);

    void showPGDialog(String title, String message);

    void showPGDialog(String title, String message, boolean cancelable);

    void dismissPGDialog();

    void showToast(int resID);

    void showToast(String content);

    void finishActivity();
}
