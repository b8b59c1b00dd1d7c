package app.presenter.contract;

import ak.im.event.AKChannelEvent;
import ak.im.module.AKChannel;
import ak.im.module.ChatMessage;

/**
 * The channel info screen: shows one channel and follows, sticks or recommends it.
 */
public interface ChannelInfoContract {
    void inflateChannelInfo();

    AKChannel getChannelInfo();

    String getChannelName();

    ChatMessage getCardMessage();

    void checkChannelAvatar();

    void clearHistory();

    void checkHistoryMessage();

    void toggleReceivePushSwitch();

    void followChannel();

    void unfollowChannel();

    void stickChannelSwitch(boolean stick);

    void recommendToFriend();

    void handleAKChannelEvent(AKChannelEvent event);
}
