package app.presenter.contract;

import ak.im.module.ChatMessage;

import com.asim.protobuf.Akeychat;

import java.util.HashMap;

/**
 * The file list of the secret cloud or of one chat: loads it page by page, keeps the selection and
 * deletes, clears or moves the selected files.
 */
public interface FileListPresenter {
    boolean isAKCloud();

    boolean isSingleCheck();

    boolean isSingleManage();

    boolean isGroupCheck();

    boolean isGroupManage();

    boolean isGroupOwnerOrManager();

    Akeychat.ResultSortType getSortType();

    void changeSortType(Akeychat.ResultSortType sortType);

    String getCurrentKeyword();

    /**
     * Loads the first page again for keyword (null or empty for all files).
     */
    void executeDefaultLoad(String keyword);

    void loadNextPageForCheck();

    void loadNextPageForManage();

    int getCurrentCount();

    long getTotalCount();

    void handleSelectAttachFile(int position);

    void addSelectedMessage(ChatMessage message);

    /**
     * True when the selection holds a read-only file someone else sent, which may not be forwarded.
     */
    boolean isSelectOtherOnlyReadMsg();

    /**
     * Deletes the downloaded copies of the selected files.
     */
    void deleteLocal();

    /**
     * Clears the selected files of the chat for both sides.
     */
    void deleteForSingleOrGroupManage();

    void deleteForAKCloud();

    void moveItemsToClassify(long directoryId, HashMap<String, ChatMessage> selected);

    void destroy();
}
