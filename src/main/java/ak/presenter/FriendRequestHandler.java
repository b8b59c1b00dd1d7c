package ak.presenter;

import ak.im.module.ChatMessage;

/**
 * Answers the friend or group join request carried by a notification message.
 */
public interface FriendRequestHandler {
    void accept(ChatMessage chatMessage);

    void reject(ChatMessage chatMessage);
}
