package app.presenter.view;

import ak.im.module.ChatMessage;

/**
 * A screen that accepts or rejects friend and group join requests.
 */
public interface IHandleNotificationView {
    void showLoading();

    /**
     * type is "allow" or "reject" once the server took the answer to the request in chatMessage.
     */
    void handleFriendRequestResult(ChatMessage chatMessage, String type);
}
