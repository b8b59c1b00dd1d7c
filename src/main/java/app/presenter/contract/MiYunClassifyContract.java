package app.presenter.contract;

import ak.im.module.ChatMessage;

import java.util.List;

/**
 * Moves chat messages into the folders of the secret cloud.
 */
public interface MiYunClassifyContract {
    void queryMiyunClassify(ChatMessage item);

    void queryMiyunClassify(List<ChatMessage> items);

    void moveItemToClassify(long classId, ChatMessage cm);

    void moveItemsToClassify(long classId, List<ChatMessage> items);

    void destory();
}
