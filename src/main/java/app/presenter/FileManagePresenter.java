/*
 * The first page is requested by executeDefaultLoad, which drops pending requests, clears the
 * list, selection and total, and then calls load. Each further page asks for PAGE_SIZE items at
 * offset messages.size(), and the loading flag keeps only one page request in flight. Results are
 * appended to the same list and map the view received in the constructor, followed by a notify.
 * The view's load status uses 1 while loading, 2 when everything is loaded, and 3 for an empty or
 * failed result. Deleting and moving act on the selection, clear it on success and ask the view to
 * refresh. All requests are held in one CompositeDisposable, which destroy clears.
 */
package app.presenter;

import ak.im.module.ChatMessage;
import ak.im.module.Group;
import ak.im.net.ApiObserver;
import ak.im.R;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.UserManager;
import ak.im.utils.FileUtil;
import ak.im.utils.Log;
import ak.smack.PageResult;

import android.text.TextUtils;

import app.presenter.contract.FileListPresenter;
import app.presenter.view.ChatSelectView;

import com.asim.protobuf.Akeychat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * The files of the secret cloud ("ak_cloud_check", one folder) or of one chat
 * ("single_/group_ak_cloud_check" to look at them, "..._manage" to clear them for both sides).
 * The list and the selection are the ones the view's adapter shows. The session id of the chat is
 * not needed: files are looked up by the chat's jid.
 */
public class FileManagePresenter implements FileListPresenter {
    private static final String TAG = "FileManagePresenter";
    /**
     * This is the number of items per request; the offset is the count already loaded.
     */
    private static final int PAGE_SIZE = 20;
    private final ChatSelectView view;
    private final String purpose;
    private final String withUser;
    private final long directoryId;
    /**
     * The adapter holds this same list and map, so they are changed in place and never replaced.
     */
    private final List<ChatMessage> messages = new ArrayList<>();
    private final HashMap<String, ChatMessage> selected = new HashMap<>();
    /**
     * Clearing this disposes pending requests, so their results can no longer reach a list that
     * has since been reset.
     */
    private final CompositeDisposable requests = new CompositeDisposable();
    private Akeychat.ResultSortType sortType = Akeychat.ResultSortType.SortByTimeDesc;
    private String keyword;
    /**
     * This holds the server's total from the latest page, and is 0 before the first answer.
     */
    private long totalCount;
    private boolean loading;

    public FileManagePresenter(ChatSelectView view, String purpose, String withUser, String sessionId, long directoryId) {
        this.view = view;
        this.purpose = purpose;
        this.withUser = withUser;
        this.directoryId = directoryId;
        // The view gets these exact objects, so later changes to them are what the adapter shows.
        view.initAdapter(messages, selected);
    }

    @Override
    public boolean isAKCloud() {
        return "ak_cloud_check".equals(purpose);
    }

    @Override
    public boolean isSingleCheck() {
        return "single_ak_cloud_check".equals(purpose);
    }

    @Override
    public boolean isSingleManage() {
        return "single_ak_cloud_manage".equals(purpose);
    }

    @Override
    public boolean isGroupCheck() {
        return "group_ak_cloud_check".equals(purpose);
    }

    @Override
    public boolean isGroupManage() {
        return "group_ak_cloud_manage".equals(purpose);
    }

    /**
     * Only the two group purposes map to "group"; every other purpose, the cloud included, maps to
     * "single".
     */
    private String chatType() {
        return isGroupCheck() || isGroupManage() ? "group" : "single";
    }

    @Override
    public boolean isGroupOwnerOrManager() {
        if (withUser == null) {
            return false;
        }
        // The group is looked up by the part of the jid before '@'; for "abc@host" that is "abc".
        Group group = GroupManager.getInstance().getGroupBySimpleName(withUser.split("@")[0]);
        return group != null && group.isOwnerOrManager(UserManager.getInstance().getUserMe().getName());
    }

    @Override
    public Akeychat.ResultSortType getSortType() {
        return sortType;
    }

    @Override
    public void changeSortType(Akeychat.ResultSortType sortType) {
        // The new order is only stored; it applies from the next page request on.
        this.sortType = sortType;
    }

    @Override
    public String getCurrentKeyword() {
        return keyword;
    }

    @Override
    public void executeDefaultLoad(String keyword) {
        // An empty keyword is stored as null, which makes it the same as no search.
        this.keyword = TextUtils.isEmpty(keyword) ? null : keyword;
        // The pending request is disposed, so its onNext never runs; loading is reset here so that
        // the new load is not blocked.
        requests.clear();
        loading = false;
        messages.clear();
        selected.clear();
        totalCount = 0;
        view.notifyDataSetChanged();
        load(true);
    }

    @Override
    public void loadNextPageForCheck() {
        load(false);
    }

    @Override
    public void loadNextPageForManage() {
        load(false);
    }

    // The secret cloud and the chats being cleared are read from the server, the files of a chat
    // being looked at from this device.
    private void load(boolean firstPage) {
        // A second call while a page is pending is ignored, so scrolling cannot request the same
        // offset twice.
        if (loading) {
            return;
        }
        // For a next page when, say, 40 of 40 items are loaded, no request is made and the view is
        // told nothing more is coming.
        if (!firstPage && messages.size() >= totalCount) {
            view.setLoadStatus(2, null);
            return;
        }
        loading = true;
        view.setLoadStatus(1, null);
        Observable<PageResult> page;
        if (isAKCloud()) {
            // After two pages the offset is 40 and 20 more items are asked for.
            page = MessageManager.getInstance().queryMiyunFiles(directoryId, keyword, sortType, messages.size(), PAGE_SIZE);
        } else {
            // The last argument is true only for the two manage purposes.
            page = MessageManager.getInstance().queryChatFiles(withUser, chatType(), keyword, sortType,
                    messages.size(), PAGE_SIZE, isSingleManage() || isGroupManage());
        }
        requests.add(page.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new ApiObserver<PageResult>() {
                    @Override
                    public void onNext(PageResult result) {
                        loading = false;
                        // The total is replaced by each answer, so a server-side change shows up
                        // on the next page.
                        totalCount = result.getTotalCount();
                        if (result.items != null) {
                            // Items that are not ChatMessage are skipped, so a page can add fewer
                            // than PAGE_SIZE rows.
                            for (Object item : result.items) {
                                if (item instanceof ChatMessage) {
                                    messages.add((ChatMessage) item);
                                }
                            }
                        }
                        view.notifyDataSetChanged();
                        if (isAKCloud()) {
                            view.refreshMiyunClassifyTitle(totalCount);
                        }
                        // An empty result passes the keyword, so the view can show a no-match
                        // state for a search.
                        if (messages.isEmpty()) {
                            view.setLoadStatus(3, keyword);
                        } else if (messages.size() >= totalCount) {
                            view.setLoadStatus(2, null);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // loading is reset on failure, so the next scroll or reload can try again.
                        loading = false;
                        Log.w(TAG, "load files of " + purpose + " failed:" + e.getMessage());
                        view.setLoadStatus(3, keyword);
                        view.showToast(R.string.load_err_try_later);
                    }
                }));
    }

    @Override
    public int getCurrentCount() {
        return messages.size();
    }

    @Override
    public long getTotalCount() {
        return totalCount;
    }

    @Override
    public void handleSelectAttachFile(int position) {
        // A position outside the loaded list is ignored.
        if (position < 0 || position >= messages.size()) {
            return;
        }
        ChatMessage message = messages.get(position);
        // This toggles selection: remove returns null when the id was not selected, and then the
        // message is put.
        if (selected.remove(message.getUniqueId()) == null) {
            selected.put(message.getUniqueId(), message);
        }
        view.refreshViewAfterSelectItem(messages.size(), selected.size());
    }

    @Override
    public void addSelectedMessage(ChatMessage message) {
        // Unlike handleSelectAttachFile, this only adds; a message already selected stays
        // selected.
        selected.put(message.getUniqueId(), message);
        view.refreshViewAfterSelectItem(messages.size(), selected.size());
    }

    @Override
    public boolean isSelectOtherOnlyReadMsg() {
        // The result is true as soon as any selected received message carries a read-only
        // attachment.
        for (ChatMessage message : selected.values()) {
            if ("recv_message".equals(message.getDir()) && message.getAttachment() != null
                    && message.getAttachment().isReadOnly()) {
                return true;
            }
        }
        return false;
    }

    private ArrayList<String> selectedUids() {
        return new ArrayList<>(selected.keySet());
    }

    @Override
    public void deleteLocal() {
        // Only the files on this device are deleted; no server request is made, and the messages
        // stay in the list.
        for (ChatMessage message : selected.values()) {
            if (message.getAttachment() != null && !TextUtils.isEmpty(message.getAttachment().getSrcUri())) {
                FileUtil.deleteFile(message.getAttachment().getSrcUri());
            }
        }
        selected.clear();
        view.showToast(R.string.delete_success);
        view.refreshViewAfterDeleteFiles();
    }

    @Override
    public void deleteForSingleOrGroupManage() {
        ArrayList<String> uids = selectedUids();
        // With nothing selected no request is sent and no loading is shown.
        if (uids.isEmpty()) {
            return;
        }
        String chatType = chatType();
        // After the server confirms, the chat type, jid and ids are broadcast through the view.
        runDelete(MessageManager.getInstance().destroyMessagesRemotely(withUser, chatType, uids), () -> view.sendBroadcast(chatType, withUser, uids));
    }

    @Override
    public void deleteForAKCloud() {
        ArrayList<String> uids = selectedUids();
        if (uids.isEmpty()) {
            return;
        }
        runDelete(MessageManager.getInstance().deleteMiyunFiles(uids), null);
    }

    // "success" refreshes the list; any other answer is the server's reason.
    private void runDelete(Observable<String> request, Runnable onSuccess) {
        // The loading indicator is hidden again on every outcome: success, a server reason, or an
        // error.
        view.showLoading(true);
        requests.add(request.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new ApiObserver<String>() {
                    @Override
                    public void onNext(String result) {
                        view.showLoading(false);
                        if ("success".equals(result)) {
                            if (onSuccess != null) onSuccess.run();
                            selected.clear();
                            view.refreshViewAfterDeleteFiles();
                        } else {
                            // A non-"success" answer is shown as text, and the selection is kept
                            // for another try.
                            view.showToast(result);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        view.showLoading(false);
                        view.showToast(R.string.net_err_op_failed);
                    }
                }));
    }

    @Override
    public void moveItemsToClassify(long directoryId, HashMap<String, ChatMessage> selectedItems) {
        if (selectedItems == null || selectedItems.isEmpty()) {
            return;
        }
        // The move request is keyed by sequence numbers, while the deletes use unique ids.
        List<Long> seqNos = new ArrayList<>(selectedItems.size());
        for (ChatMessage message : selectedItems.values()) {
            seqNos.add(message.getmSeqNO());
        }
        view.showLoading(true);
        requests.add(MessageManager.getInstance().resetMsgsDirectory(directoryId, seqNos)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new ApiObserver<Boolean>() {
                    @Override
                    public void onNext(Boolean moved) {
                        view.showLoading(false);
                        // A false answer keeps the selection and only shows the failure toast.
                        if (moved) {
                            view.showToast(R.string.miyun_classify_move_success);
                            // Files moved out of the folder shown leave its list.
                            selected.clear();
                            view.refreshViewAfterDeleteFiles();
                        } else {
                            view.showToast(R.string.miyun_classify_move_fail);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        view.showLoading(false);
                        view.showToast(R.string.miyun_classify_move_fail);
                    }
                }));
    }

    @Override
    public void destroy() {
        // clear disposes every pending request but leaves the container usable.
        requests.clear();
    }
}
