/*
 * Callbacks through which a sending step refreshes its screen and opens the no-shot preview for a
 * message.
 */
package app.presenter.view;

import ak.im.module.ChatMessage;
import ak.im.ui.activity.IBaseActivity;

public interface NoShotPreviewView {
    /**
     * 动态刷新界面
     */
    public void refreshUIAfterSendSuccess();
    public IBaseActivity getIBaseActivity();
    public void intentToNoShotPreview(ChatMessage chatMessage);
}
