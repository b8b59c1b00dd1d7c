package app.presenter.view;

import ak.im.module.ChatMessage;

import java.util.List;

/**
 * A chat screen that can move its messages into a secret cloud folder.
 */
public interface MiYunClassifyView {
    void showLoading(boolean show);

    /**
     * Shows the folder picker for the given messages, or closes it when showView is false.
     */
    void showToolView(boolean showView, List<ChatMessage> messageList);
}
