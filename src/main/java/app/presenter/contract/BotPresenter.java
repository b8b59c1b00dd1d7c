package app.presenter.contract;

import ak.im.event.AKBotEvent;
import ak.im.module.AKBot;
import ak.im.module.ChatMessage;

/**
 * The bot info screen: shows one bot and follows, sticks or recommends it.
 */
public interface BotPresenter {
    void inflateBotInfo();

    AKBot getBot();

    String getBotName();

    ChatMessage getCardMessage();

    void checkBotAvatar();

    void clearHistory();

    void checkHistoryMessage();

    void toggleReceivePushSwitch();

    void followBot();

    void unfollowBot();

    void stickBotSwitch(boolean stick);

    void recommendToFriend();

    void handleAKBotEvent(AKBotEvent event);
}
