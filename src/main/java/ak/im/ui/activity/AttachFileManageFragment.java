/*
 * Shows the attachment messages of one chat, or of one cloud directory, as a list. The user can
 * search, sort by time or size, page by scrolling, and open an item. In select mode the user can
 * also delete local copies, clear items remotely, transmit them or move them to a classify. All
 * loading, paging, selection and deletion go through a FileManagePresenter built from the fragment
 * arguments. The presenter calls back through the ChatSelectView methods: initAdapter,
 * notifyDataSetChanged, setLoadStatus, refreshViewAfterSelectItem and the others. The selected
 * messages live in the map that the presenter hands to initAdapter, and the adapter exposes it
 * through getmSelectedChatMsgs; the button actions and the activity result read that same map.
 * onCreateView must read the arguments before initViews, because initViews builds the presenter
 * from them.
 */
package ak.im.ui.activity;

import ak.im.module.AppAction;
import ak.im.module.AsimMiYunClassifyItem;
import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.module.IMMessage;
import ak.im.module.MsgLongClickMenuItem;
import ak.im.module.Role;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.DownloadFileManager;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.RoleManager;
import ak.im.sdk.manager.UserManager;
import app.im.task.CreateGroupTask;
import ak.im.ui.view.AttachFileManageAdapter;
import ak.im.ui.view.MaxHeightListView;
import ak.im.ui.view.MiYunClassifyListAdapter;
import ak.im.ui.view.MsgMenuAdapter;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.EventBusUtils;
import ak.im.utils.FileUtil;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.view.AKeyDialog;
import ak.view.AKeyPGDialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.asim.protobuf.Akeychat;

import io.reactivex.schedulers.Schedulers;

import io.reactivex.android.schedulers.AndroidSchedulers;

import ak.im.event.ArrayHolder;
import ak.im.event.ImageSendRequest;
import ak.im.event.ResultEntry;
import ak.im.event.AllowFlagEvent;
import ak.im.event.MessageWithText;
import ak.im.event.ToastEvent;

import com.jakewharton.rxbinding2.view.RxView;

import app.presenter.view.ChatSelectView;

import com.jakewharton.rxbinding2.widget.RxAdapterView;
import com.jakewharton.rxbinding2.widget.RxTextView;

import ak.im.R;
import ak.im.res.ActionConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import ak.im.listener.ItemClickListener;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;

import app.presenter.contract.FileListPresenter;

import app.presenter.FileManagePresenter;

import ak.im.net.ApiObserver;

/**
 * Hosted by an activity that implements ActivityHost; getIBase returns null otherwise, and the
 * card and group paths cast the activity directly.
 */
public class AttachFileManageFragment extends BaseFragment2 implements ChatSelectView {
    private static final String TAG = "AttachFileManageFragment";
    /**
     * Receives the debounced text changes of the search box; onDestroy disposes it.
     */
    private ApiObserver<CharSequence> searchObserver;
    /**
     * Created lazily on the first showLoading call and reused after that.
     */
    private AKeyPGDialog loadingDialog;
    private EditText searchEdit;
    /**
     * Anchor for the sort popup. notifyDataSetChanged shows it once data arrives.
     */
    private View sortBar;
    private TextView sortText;
    private TextView countText;
    /**
     * Action bar for the selection. It is visible only while select mode is on and hidden again by
     * every action that leaves select mode.
     */
    private View bottomView;
    private TextView deleteCacheBtn;
    private TextView clearBtn;
    private TextView transmitBtn;
    private TextView moveBtn;
    private ListView listView = null;
    /**
     * Footer row whose text setLoadStatus changes. It is inflated and attached on the first
     * notifyDataSetChanged, so status updates before that are ignored.
     */
    private TextView footerText;
    /**
     * Built once in initAdapter; its selected-message map is the selection that every batch action
     * works on.
     */
    private AttachFileManageAdapter adapter;
    private Activity activity;
    private Context context;
    /**
     * These four values come from the fragment arguments "purpose", "with", "session_id" and
     * "directory_id" and are passed to the presenter constructor.
     */
    private String purpose;
    private String withUser;
    private String sessionId;
    private long directoryId;
    private FileListPresenter presenter;
    /**
     * A new instance is made for each audio playback; showProgress starts and stops it together
     * with the dialog.
     */
    private AnimationDrawable loadingAnimation;
    /**
     * One dialog instance shared by showProgress (audio playback) and showDialog (classify
     * chooser), so showing or dismissing either one affects the same dialog.
     */
    private AKeyDialog dialog;
    /**
     * Header button last passed to onClickRightMenu. Other methods call performClick on it to
     * toggle select mode, and it stays null until the first tap.
     */
    private TextView rightMenuView;


    /**
     * The sort type must change before updateSortViews reads it back from the presenter. The
     * reload then starts again with the current keyword under the new order.
     */
    private void applySortType(Akeychat.ResultSortType sortType, TextView timeSortView, ImageView iconOfTime, TextView sizeSortView, ImageView iconOfSize) {
        presenter.changeSortType(sortType);
        updateSortViews(timeSortView, iconOfTime, sizeSortView, iconOfSize);
        presenter.executeDefaultLoad(presenter.getCurrentKeyword());
    }

    /**
     * realPos is an index into the adapter list, not a ListView position. The action is chosen by
     * message type: attachments download or open, while articles, cards, videos and webpages each
     * open their own viewer.
     */
    private void openMessage(int realPos) {
        List<ChatMessage> list = adapter.getList();
        if (list == null) {
            Log.w(TAG, "list is null");
            return;
        }
        // A realPos outside the list throws IndexOutOfBoundsException under the List contract.
        ChatMessage msg = list.get(realPos);
        if (null == msg) {
            Log.w(TAG, "message is null,do not need to download.");
            return;
        }
        String msgType = msg.getType();
        if ("file".equals(msgType) || "image".equals(msgType) || "audio".equals(msgType)) {
            Log.i(TAG, "click msg.id:" + msg.getUniqueId() + ",attach:" + msg.getAttachment().dumps(false));
            // An attachment without a valid local path is downloaded instead of opened. If a
            // download for this unique id is already running, only the visible row's state label
            // is changed to downloading.
            if (!FileUtil.checkPathValid(msg.getAttachment().getSrcUri())) {
                if (DownloadFileManager.getInstance().isDownloading(msg.getUniqueId())) {
                    Log.i(TAG, "isDownloading");
                    AttachFileManageAdapter.ViewHolder viewHolder = getViewHolderByPos(realPos);
                    if (viewHolder != null) {
                        viewHolder.getFileDownloadState().setText(ResourceUtils.getString(context, R.string.downloading));
                        viewHolder.getFileDownloadState().setTextColor(getResources().getColor(R.color.main_green));
                    }
                } else {
                    // The download manager receives the position so it can update that row. When a
                    // new download runnable starts, nothing more happens here.
                    boolean isStartNewRunnable = DownloadFileManager.getInstance().addDownloadFileRunnable(msg, msg.getUniqueId(), activity, msg.getChatType(), realPos);
                    Log.i(TAG, "not isDownloading:" + isStartNewRunnable);
                    if (isStartNewRunnable) return;

                    // Reached only when no new download was started. An unread received message is
                    // then marked read in memory and in storage, and an event announces the
                    // change.
                    if ("recv_message".equals(msg.getDir()) && "unread".equals(msg.getReadStatus())) {
                        msg.setReadStatus("read");
                        MessageManager.getInstance().updateReadStatus(msg.getId(), "read");
                        EventBusUtils.sendEvent(new MessageWithText(msg));
                    }

                }
            } else {
                // Audio plays inside a progress dialog; onAudioFinished then deletes the local
                // file, so the next tap downloads it again.
                if ("audio".equals(msgType)) {
                    Attachment attach = msg.getAttachment();
                    if (attach == null) return;
                    playAudio(attach.getSrcUri(), realPos);
                } else {
                    Log.i(TAG, "downloaded and open file");
                    // A directory message is placed in the temporary message store before the
                    // folder preview starts, because the preview is started with only the unique
                    // id.
                    if (msg.isDirectory()) {
                        MessageManager.addOneMsgIntoTmp(msg);
                        AkeyChatUtils.startFolderPreviewActivity(getIBase(), msg.getUniqueId(), "", msg.getAttachment().isReadOnly());
                    } else
                        openFile(msg);
                }
            }
        } else if ("articles".equals(msgType)) {
            ArrayList<IMMessage.ArticleMsgInfo> articlesInfo = msg.getArticlesInfo();
            // A message with no article info is treated as destroyed. Otherwise only the first
            // article is opened.
            if (articlesInfo == null || articlesInfo.size() == 0) {
                Log.w(TAG, "msg is destroyed");
                return;
            }
            IMMessage.ArticleMsgInfo articleMsgInfo = articlesInfo.get(0);
            AkeyChatUtils.startArticleViewActivity(articleMsgInfo, getActivity());
        } else if ("card".equals(msgType)) {
            IMMessage.CardInfo card = msg.getCardInfo();
            if (card != null) {
                // Tapping the user's own card only shows a toast.
                if (card.name.equals(AccountManager2.getInstance().getUsername())) {
                    showToast(ResourceUtils.getString(context, R.string.your_card_do_not_need_watch));
                    return;
                }
                // Throws if the fragment is detached, or if the host activity is not an
                // ActivityHost.
                IBaseActivity ibase = ((ActivityHost) Objects.requireNonNull(getActivity())).getIBaseActivity();
                // Card recognition runs on the IO scheduler, and its result is handled on the main
                // thread.
                AkeyChatUtils.recogniseCardInfo(card, ibase).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(AkeyChatUtils.generateUGCHandleSubscriber(ibase, getActivity(), false, null));
            } else {
                Log.w(TAG, "card info is null");
            }
        } else if ("video".equals(msgType)) {
            AkeyChatUtils.startVideoPreviewActivity(Objects.requireNonNull(getActivity()), msg);
        } else if ("webpage".equals(msgType)) {
            AkeyChatUtils.startShareWebViewActivity(msg.getShareInfo(), getActivity());
        } else {
            Log.w(TAG, "other chat msg type:" + msgType);
        }
    }

    /**
     * Binds the views, builds the presenter and sets which buttons are visible for the current
     * purpose. The listeners reach presenter only when they fire, so it can be created further
     * down in this method.
     */
    @SuppressLint("CheckResult")
    private void initViews(View rootView) {
        searchEdit = rootView.findViewById(R.id.search_text);
        sortBar = rootView.findViewById(R.id.ll_sort);
        sortText = rootView.findViewById(R.id.tv_sort);
        countText = rootView.findViewById(R.id.tv_count);
        sortBar.setOnClickListener(this::onSortClicked);
        searchEdit.setOnKeyListener(this::onSearchKey);
        // Input is trimmed first. A keyword over 100 characters is cut back in the field, with a
        // toast. Example: 130 typed characters are replaced by the first 100, and that setText
        // fires one more change, which then passes the check and loads.
        searchObserver = new ApiObserver<CharSequence>() {
            @Override
            public void onNext(@NonNull CharSequence charSequence) {
                String keyword = charSequence.toString().trim();
                if (keyword.length() > 100) {
                    searchEdit.setText(keyword.substring(0, 100));
                    searchEdit.setSelection(searchEdit.getText().length());
                    getIBase().showToast(ResourceUtils.getString(context, R.string.code_login_10, 100));
                } else {
                    presenter.executeDefaultLoad(keyword);
                }
            }
        };
        // RxBinding emits the current text on subscribe, so a load with the initial text also runs
        // 500 ms after setup. Typing reloads only after 500 ms without further changes.
        RxTextView.textChanges(searchEdit)
                .debounce(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(searchObserver);

        listView = rootView.findViewById(R.id.file_listview);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The next page loads only when scrolling stops with the last adapter position in
                // view. That count includes the footer, so the footer row must be visible.
                // Single-chat check mode uses its own paging call.
                if (scrollState == SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount() - 1) {
                    if (presenter.isSingleCheck()) {
                        presenter.loadNextPageForCheck();
                    } else
                        presenter.loadNextPageForManage();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        bottomView = rootView.findViewById(R.id.file_bottom_view);
        bottomView.setVisibility(View.GONE);
        deleteCacheBtn = rootView.findViewById(R.id.tv_delete_cache);
        clearBtn = rootView.findViewById(R.id.tv_clear);

        // throttleFirst drops further taps for 500 ms after one is handled, so a fast double tap
        // cannot run the action twice.
        RxView.clicks(deleteCacheBtn)
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .subscribe(new ApiObserver<Object>() {
                    @Override
                    public void onNext(@NonNull Object o) {
                        deleteLocalSelected();
                    }
                });

        RxView.clicks(clearBtn)
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .subscribe(new ApiObserver<Object>() {
                    @Override
                    public void onNext(@NonNull Object o) {
                        showClearDialog();
                    }
                });

        transmitBtn = rootView.findViewById(R.id.transmit_file_btn);
        RxView.clicks(transmitBtn)
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .subscribe(new ApiObserver<Object>() {
                    @Override
                    public void onNext(@NonNull Object o) {
                        // In off-server mode only a dialog is shown. Otherwise every selected
                        // message must pass the transmit check and none may be audio. The
                        // waiting-to-transmit list is then replaced with the selection before the
                        // recent-chat picker opens.
                        if (AccountManager2.getInstance().isOffServerModel())
                            AkeyChatUtils.showServerOffDialog(getContext());
                        else {
                            if (canTransmitSelected()) {
                                if (checkNoAudio()) {
                                    ArrayList<IMMessage> selectedMessages = new ArrayList<>(adapter.getmSelectedChatMsgs().values());
                                    MessageManager.getInstance().clearWaitingTransmitList();
                                    MessageManager.getInstance().setWaitingForTransmit(selectedMessages);
                                    AkeyChatUtils.toRecentChatListForTransmit(getIBase());
                                }
                            }
                        }
                    }
                });

        moveBtn = rootView.findViewById(R.id.move_to_classify);
        // Needs the argument fields that onCreateView sets before it calls initViews.
        presenter = new FileManagePresenter(this, purpose, withUser, sessionId, directoryId);
        // Outside the cloud view, transmit is hidden when the account may not send files; an
        // AllowFlagEvent can show it again later.
        if (!presenter.isAKCloud() && !AccountManager2.getInstance().isSupportFileSend()) {
            Log.w(TAG, "forbidden file send");
            transmitBtn.setVisibility(View.GONE);
        }


        // Button visibility depends on the purpose, and the first matching purpose wins. Cloud
        // keeps move and hides delete-cache. Single manage hides delete-cache and move, and hides
        // clear when the role may not destroy remotely. Single check hides clear and move. Group
        // check hides move, and shows clear only to owners and managers. Group manage hides only
        // move.
        if (presenter.isAKCloud()) {
            deleteCacheBtn.setVisibility(View.GONE);
            moveBtn.setOnClickListener(this::onMoveClicked);
        } else if (presenter.isSingleManage()) {
            deleteCacheBtn.setVisibility(View.GONE);
            moveBtn.setVisibility(View.GONE);
            if (UserManager.getInstance().getUserMe() != null) {
                Role role = RoleManager.getInstance().getRoleByIdFromDam(UserManager.getInstance().getUserMe().getUser_role_id());
                if (role != null && !role.isAllow_remote_destroy()) {
                    clearBtn.setVisibility(View.GONE);
                }
            }
        } else if (presenter.isSingleCheck()) {
            clearBtn.setVisibility(View.GONE);
            moveBtn.setVisibility(View.GONE);
        } else if (presenter.isGroupCheck()) {
            moveBtn.setVisibility(View.GONE);
            if (!presenter.isGroupOwnerOrManager()) {
                clearBtn.setVisibility(View.GONE);
            }
        } else if (presenter.isGroupManage()) {
            moveBtn.setVisibility(View.GONE);
        } else {
            Log.w(TAG, "other purpose:" + purpose);
        }

        updateSortLabel();

    }

    /**
     * Returns false at the first selected message that has an attachment and fails
     * beforeTransmitDoCheck. Messages without an attachment are skipped, and an empty selection
     * returns true.
     */
    private boolean canTransmitSelected() {
        HashMap<String, ChatMessage> selectedMessages = adapter.getmSelectedChatMsgs();
        Set<String> uniqueIds = selectedMessages.keySet();
        for (String uniqueId : uniqueIds) {
            ChatMessage selectedMsg = selectedMessages.get(uniqueId);
            if (selectedMsg != null && selectedMsg.getAttachment() != null && !AkeyChatUtils.beforeTransmitDoCheck(selectedMsg, true, AccountManager2.getInstance().isSupportFileSend()))
                return false;
        }
        return true;
    }

    private void onSortClicked(View view) {
        showSortPopup();
    }

    /**
     * Enter loads at once with the trimmed text. Returning false lets the EditText handle the key
     * too, and the debounced watcher can still load the same keyword.
     */
    private boolean onSearchKey(View view, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
            String keyword = searchEdit.getText().toString().trim();
            presenter.executeDefaultLoad(keyword);
        }
        return false;
    }

    private void onMoveClicked(View view) {
        showClassifyDialog();
    }

    /**
     * Reads the message stored on the row under R.id.i_tag_msg. Returning true consumes the long
     * click, so no normal click follows.
     */
    private boolean onItemLongClicked(View view) {
        Object tag = view.getTag(R.id.i_tag_msg);
        if (tag instanceof ChatMessage) {
            showLongClickMenu((ChatMessage) tag);
        } else {
            Log.w(TAG, "other obj:" + tag);
        }
        return true;
    }

    /**
     * The chosen classify item is stored as the tag of the row's title view.
     */
    private void onClassifyChosen(View v) {
        View innerView = v.findViewById(R.id.miyun_classify_item_title);
        AsimMiYunClassifyItem item = (AsimMiYunClassifyItem) innerView.getTag();
        moveToClassify(item);
    }


    /**
     * Deletes the played file and resets its row to the undownloaded state.
     */
    private void onAudioFinished(String path, int realPos, MediaPlayer mp) {
        deleteDownloadedFile(path, realPos);
    }


    private void sortByTime(PopupWindow pop, TextView timeSortView, ImageView iconOfTime, TextView sizeSortView, ImageView iconOfSize, View parent) {
        pop.dismiss();
        applySortType(Akeychat.ResultSortType.SortByTimeDesc, timeSortView, iconOfTime, sizeSortView, iconOfSize);
    }

    /** Entry of PopupClickListener into the time sort. */
    static void forwardSortByTime(AttachFileManageFragment fragment, PopupWindow pop, TextView timeSortView, ImageView iconOfTime, TextView sizeSortView, ImageView iconOfSize, View parent) {
        // Delegates so code outside the class can reach the private sortByTime, which dismisses
        // the popup before it re-sorts.
        fragment.sortByTime(pop, timeSortView, iconOfTime, sizeSortView, iconOfSize, parent);
    }

    private void sortBySize(PopupWindow pop, TextView timeSortView, ImageView iconOfTime, TextView sizeSortView, ImageView iconOfSize, View parent) {
        pop.dismiss();
        applySortType(Akeychat.ResultSortType.SortBySizeDesc, timeSortView, iconOfTime, sizeSortView, iconOfSize);
    }

    /**
     * Undoes the top margin that showSortPopup adds while the popup is open.
     */
    private void resetListMargin(RelativeLayout.LayoutParams lllp) {
        lllp.topMargin = 0;
        listView.setLayoutParams(lllp);
    }

    /**
     * Closing the playback dialog, including by a touch outside it, stops the audio.
     */
    private void onDialogDismissed(DialogInterface dialog) {
        stopAudio();
    }

    /**
     * Rows are removed locally, and their downloads stopped, before the presenter deletes
     * remotely; removeSelectedLocal works from the same selected map. The remote destroy log
     * receives true when no local user matches withUser.
     */
    private void confirmClear(AKeyDialog dialog, View view) {
        dialog.dismiss();
        bottomView.setVisibility(View.GONE);
        TextView selectOrCancelView = Objects.requireNonNull(getActivity()).findViewById(R.id.select_or_cancel_tv);
        selectOrCancelView.setText(ResourceUtils.getString(context, R.string.file_select));

        removeSelectedLocal();
        if (presenter.isAKCloud())
            presenter.deleteForAKCloud();
        else
            presenter.deleteForSingleOrGroupManage();
        // log remote destroy action
        AkeyChatUtils.logRemoteDestroyAction(UserManager.getInstance().getUserByNameFromLoacl(withUser) == null, withUser, AppAction.APP_ACTION_0);
    }

    /**
     * Replays the header tap, which toggles select mode off through its click handler.
     */
    private void cancelClear(AKeyDialog dialog, View view) {
        dialog.dismiss();
        if (rightMenuView != null) rightMenuView.performClick();
    }

    /**
     * Operation codes match those added in showLongClickMenu: 3 deletes the cache, 4 clears, 13
     * moves to a classify and 5 transmits. A -1 item leaves the dialog open. Codes 3, 4 and 13 add
     * the message to the presenter selection first, so the batch paths also handle a single
     * message.
     */
    private void onMenuItemClicked(AKeyDialog dialog, ChatMessage msg, AdapterView<?> parent, View view, int which, long id) {
        int operationType = ((MsgLongClickMenuItem) view.getTag()).getmOpType();
        Log.i(TAG, "which it:" + which);
        if (operationType == -1) return;
        dialog.dismiss();
        switch (operationType) {
            case 3:
                presenter.addSelectedMessage(msg);
                deleteLocalSelected();
                break;
            case 4:
                presenter.addSelectedMessage(msg);
                showClearDialog();
                break;
            case 13:
                presenter.addSelectedMessage(msg);
                showClassifyDialog();
                break;
            case 5: {
                if (AccountManager2.getInstance().isOffServerModel())
                    AkeyChatUtils.showServerOffDialog(getContext());
                else {
                    // Single-message transmit skips the existence check. The message is placed in
                    // the temporary store before the transmit flow starts, and select mode is
                    // closed.
                    msg.setNeedCheckWhetherMsgExist(false);
                    MessageManager.addOneMsgIntoTmp(msg);
                    AkeyChatUtils.prepareTransmitMsg(msg, getIBase().getActivity());
                    exitSelectMode();
                }
            }
        }
    }


    /**
     * Closes the long-click menu without taking any action.
     */
    private static void dismissDialog(AKeyDialog dialog, View view) {
        dialog.dismiss();
    }


    /**
     * Any selected file blocks the move when the account may not send files; that check runs
     * before the empty-selection check. The local adapter variable is the classify list adapter,
     * not the field.
     */
    private void showClassifyDialog() {
        HashMap<String, ChatMessage> selectedMap = adapter.getmSelectedChatMsgs();
        for (Map.Entry<String, ChatMessage> en : selectedMap.entrySet()) {
            if ("file".equals(en.getValue().getType()) && !AccountManager2.getInstance().isSupportFileSend()) {
                EventBusUtils.sendEvent(R.string.forbidden_send_file);
                Log.w(TAG, "forbidden send file");
                return;
            }
        }
        if (selectedMap.size() > 0) {
            View layout = LayoutInflater.from(context).inflate(R.layout.alert_dialog_with_title, null);
            ListView classifyListView = layout.findViewById(R.id.alert_dialog_with_title_listview);
            MiYunClassifyListAdapter adapter = new MiYunClassifyListAdapter(context);
            adapter.setClickListener(this::onClassifyChosen);
            ArrayList<AsimMiYunClassifyItem> list = MessageManager.getInstance().getClassifyItemList();
            // Sorts the classify list in its natural order, in place, before it is shown.
            Collections.sort(list);
            adapter.setData(list);
            classifyListView.setAdapter(adapter);
            showDialog(true, layout);
        } else {
            showToast(ResourceUtils.getString(context, R.string.pls_choose_moving_file));
        }
    }

    /**
     * Returns false, with a toast, at the first selected audio message; every value in the
     * selected map is expected to be non-null.
     */
    private boolean checkNoAudio() {
        HashMap<String, ChatMessage> selectedMap = adapter.getmSelectedChatMsgs();
        Set<String> uidList = selectedMap.keySet();
        for (String uid : uidList) {
            ChatMessage msg = selectedMap.get(uid);
            if ("audio".equals(msg.getType())) {
                showToast(ResourceUtils.getString(context, R.string.transmit_include_audio_msg));
                return false;
            }
        }
        return true;
    }


    /**
     * A fresh looping animation is loaded for each call, and the dialog hint text is hidden. The
     * completion callback captures path and pos, so the file that finished playing is the one
     * deleted.
     */
    private void playAudio(String path, int pos) {
        View layout = LayoutInflater.from(context).inflate(R.layout.akey_progress_dialog_layout, null);

        loadingAnimation = (AnimationDrawable) context.getResources().getDrawable(R.drawable.burn_voice_play_anim);
        loadingAnimation.setOneShot(false);
        layout.findViewById(R.id.progress_diloag_hint_txt).setVisibility(View.GONE);
        showProgress(true, layout);
        startPlayAudio(path);
        setAudioCompletionListener(player -> onAudioFinished(path, pos, player));
    }

    /**
     * Turns selection off on the adapter, hides the action bar and posts an event that resets the
     * header title to the select label.
     */
    private void exitSelectMode() {
        adapter.setNeedShowSelect(false);
        bottomView.setVisibility(View.GONE);
        EventBusUtils.sendEvent(new ResultEntry(AttachFileManageFragment.class.toString(), "articleTitle", ResourceUtils.getString(context, R.string.file_select)));
    }

    /**
     * Zero disables every action button. Otherwise transmit stays disabled while the presenter
     * reports that another user's read-only message is selected.
     */
    private void updateButtons(int size) {
        if (size == 0) {
            deleteCacheBtn.setEnabled(false);
            clearBtn.setEnabled(false);
            transmitBtn.setEnabled(false);
            moveBtn.setEnabled(false);
        } else {
            deleteCacheBtn.setEnabled(true);
            clearBtn.setEnabled(true);
            transmitBtn.setEnabled(!presenter.isSelectOtherOnlyReadMsg());
            moveBtn.setEnabled(true);
        }
    }

    /**
     * Any sort type other than time-descending is shown as size sort. The label under the search
     * box is refreshed as well.
     */
    private void updateSortViews(TextView timeSortView, ImageView iconOfTime, TextView sizeSortView, ImageView iconOfSize) {
        if (presenter.getSortType() == Akeychat.ResultSortType.SortByTimeDesc) {
            timeSortView.setSelected(true);
            iconOfTime.setVisibility(View.VISIBLE);
            sizeSortView.setSelected(false);
            iconOfSize.setVisibility(View.GONE);
        } else {
            sizeSortView.setSelected(true);
            iconOfSize.setVisibility(View.VISIBLE);
            timeSortView.setSelected(false);
            iconOfTime.setVisibility(View.GONE);
        }
        updateSortLabel();
    }

    /**
     * Stops any running download for each selected uid before removing its row. The list is
     * redrawn once, after the loop.
     */
    private void removeSelectedLocal() {
        HashMap<String, ChatMessage> selectedMsgs = adapter.getmSelectedChatMsgs();
        Set<String> uidList = selectedMsgs.keySet();
        for (String uid : uidList) {
            if (DownloadFileManager.getInstance().isDownloading(uid)) {
                DownloadFileManager.getInstance().stopDownloadingFile(uid);
            }
            adapter.removeMessageByUid(uid);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Closes the shared classify dialog and sets the header button's click handler to
     * onClickRightMenu. The presenter then moves the whole selected map into the chosen directory
     * id.
     */
    private void moveToClassify(AsimMiYunClassifyItem item) {
        HashMap<String, ChatMessage> checkedMap = adapter.getmSelectedChatMsgs();
        showDialog(false, null);
        Objects.requireNonNull(getActivity()).findViewById(R.id.select_or_cancel_tv).setOnClickListener(this::onClickRightMenu);
        presenter.moveItemsToClassify(item.getDirectoryId(), checkedMap);
    }

    private void updateSortLabel() {
        if (presenter.getSortType() == Akeychat.ResultSortType.SortByTimeDesc) {
            sortText.setText(ResourceUtils.getString(getContext(), R.string.sort_by_time));
        } else {
            sortText.setText(ResourceUtils.getString(getContext(), R.string.sort_by_size));
        }
    }

    /**
     * Creates the shared dialog on first use. On show, the animation starts after the dialog
     * appears; on hide, it stops before the dismiss.
     */
    private void showProgress(boolean isShow, View contentView) {
        if (null == dialog) {
            dialog = new AKeyDialog(context);
        }
        if (isShow) {
            dialog.setView(contentView).setCanceledOnTouchOutside(true)
                    .setOnDismissListener(this::onDialogDismissed)
                    .show();
            if (loadingAnimation != null) {
                loadingAnimation.start();
            }
        } else {
            if (loadingAnimation != null) loadingAnimation.stop();
            dialog.dismiss();
        }
    }

    /**
     * The destructive clear action is on the negative button, in gray, and cancel is on the
     * positive button, in blue. Cancel also leaves select mode through cancelClear.
     */
    private void showClearDialog() {
        AKeyDialog dialog = new AKeyDialog(context);
        dialog.setTip(R.string.file_clear_hint).setViewWidth(276)
                .setMessageTextSize(14).setPositiveTextSize(14).setNegativeTextSize(14)
                .setNegativeButton(ResourceUtils.getString(context, R.string.clear),
                        view -> {
                            confirmClear(dialog, view);
                        }, R.color.gray_99);
        dialog.setPositiveButton(ResourceUtils.getString(context, R.string.cancel),
                R.color.dialog_color_blue_1,
                v -> cancelClear(dialog, v));
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Leaves the select-mode header state before the presenter deletes the local copies of the
     * selection. Throws if the fragment is detached.
     */
    private void deleteLocalSelected() {
        bottomView.setVisibility(View.GONE);
        TextView selectOrCancelView = Objects.requireNonNull(getActivity()).findViewById(R.id.select_or_cancel_tv);
        selectOrCancelView.setText(ResourceUtils.getString(context, R.string.file_select));
        presenter.deleteLocal();
    }

    /**
     * Builds the long-click menu from four hidden flags. A message without an attachment keeps the
     * defaults: delete-cache hidden, clear and move shown, and transmit shown unless it is audio
     * or a file the account may not send.
     */
    private void showLongClickMenu(ChatMessage msg) {
        if (msg == null) {
            Log.w(TAG, "msg is null ,check your code");
            return;
        }
        ArrayList<MsgLongClickMenuItem> menuList = new ArrayList<>();
        // defaults apply to a message without attachment
        boolean deleteCacheHidden = true;
        boolean clearHidden = false;
        boolean transmitHidden = false;
        boolean moveToClassifyHidden = false;
        if (("file".equals(msg.getType()) && !AccountManager2.getInstance().isSupportFileSend()) || "audio".equals(msg.getType())) {
            transmitHidden = true;
            Log.w(TAG, "server forbidden send file");
        }
        if (msg.getAttachment() != null) {
            // hidden items depend on whether the file is available locally and on the purpose of this page
            if (!FileUtil.checkPathValid(msg.getAttachment().getSrcUri()) && !"image".equals(msg.getType())) {
                if (presenter.isAKCloud()) {
                    deleteCacheHidden = true;
                    transmitHidden = true;
                    clearHidden = false;
                    moveToClassifyHidden = false;
                } else if (presenter.isSingleCheck()) {
                    deleteCacheHidden = true;
                    transmitHidden = true;
                    clearHidden = true;
                    moveToClassifyHidden = true;
                } else if (presenter.isGroupCheck()) {
                    deleteCacheHidden = true;
                    transmitHidden = true;
                    // Example: in group check mode, for a file that is not downloaded and a user
                    // who is neither owner nor manager, all four flags end up hidden. The menu is
                    // then empty, and no dialog is shown.
                    clearHidden = !presenter.isGroupOwnerOrManager();
                    moveToClassifyHidden = true;
                } else if (presenter.isGroupManage()) {
                    deleteCacheHidden = false;
                    transmitHidden = true;
                    clearHidden = false;
                    moveToClassifyHidden = true;
                } else if (presenter.isSingleManage()) {
                    deleteCacheHidden = true;
                    transmitHidden = true;
                    clearHidden = false;
                    moveToClassifyHidden = true;
                } else {
                    deleteCacheHidden = false;
                    clearHidden = false;
                    moveToClassifyHidden = false;
                }
            } else if (presenter.isAKCloud()) {
                deleteCacheHidden = true;
                clearHidden = false;
                moveToClassifyHidden = false;
            } else if (presenter.isSingleCheck()) {
                deleteCacheHidden = false;
                clearHidden = true;
                moveToClassifyHidden = true;
            } else if (presenter.isGroupCheck()) {
                deleteCacheHidden = false;
                clearHidden = !presenter.isGroupOwnerOrManager();
                moveToClassifyHidden = true;
            } else if (presenter.isGroupManage()) {
                deleteCacheHidden = false;
                clearHidden = false;
                moveToClassifyHidden = true;
            } else if (presenter.isSingleManage()) {
                deleteCacheHidden = true;
                clearHidden = false;
                moveToClassifyHidden = true;
            } else {
                deleteCacheHidden = false;
                clearHidden = false;
                moveToClassifyHidden = false;
            }

            // A message that the user manager says cannot be saved after reading is never offered
            // for transmit.
            if (UserManager.getInstance().JudgeReadMsgCantSave(msg)) {
                transmitHidden = true;
            }
        }
        // In single manage mode, outside the cloud view, clear is hidden when the user's role may
        // not destroy remotely; this overrides both tables.
        if (UserManager.getInstance().getUserMe() != null) {
            Role selfRole = RoleManager.getInstance().getRoleByIdFromDam(UserManager.getInstance().getUserMe().getUser_role_id());
            if (!presenter.isAKCloud() && presenter.isSingleManage() && selfRole != null && !selfRole.isAllow_remote_destroy()) {
                clearHidden = true;
            }
        }

        // Items are added in a fixed order: move, delete cache, clear, transmit. Their codes are
        // the ones onMenuItemClicked switches on.
        if (!moveToClassifyHidden)
            menuList.add(new MsgLongClickMenuItem(13, ResourceUtils.getString(context, R.string.miyun_classify_move)));
        if (!deleteCacheHidden)
            menuList.add(new MsgLongClickMenuItem(3, ResourceUtils.getString(context, R.string.delete_cache)));
        if (!clearHidden)
            menuList.add(new MsgLongClickMenuItem(4, ResourceUtils.getString(context, R.string.clear)));
        if (!transmitHidden)
            menuList.add(new MsgLongClickMenuItem(5, ResourceUtils.getString(context, R.string.transmit)));

        if (menuList.size() == 0) {
            Log.w(TAG, "nothing menu do not display dialog");
            return;
        }
        MsgMenuAdapter menuAdapter = new MsgMenuAdapter(context, menuList);
        MaxHeightListView menuView = new MaxHeightListView(context);
        menuAdapter.setTextSize(15);
        menuView.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
        menuView.setAdapter(menuAdapter);
        menuView.setDivider(getResources().getDrawable(R.color.transparent_absolute));
        menuView.setDividerHeight(0);
        AKeyDialog dialog = new AKeyDialog(context).setContentView(menuView)
                .setViewWidth(236).setCanceledOnTouchOutside(true);
        // The dialog and the message are captured so the chosen action runs on this message and
        // then closes the menu.
        menuView.setOnItemClickListener((parent, view, which, id) -> onMenuItemClicked(dialog, msg, parent, view, which, id));
        dialog.setNegativeButton(ResourceUtils.getString(context, R.string.cancel), view -> dismissDialog(dialog, view)).
                setNegativeTextSize(15).setViewWidth(276).setNegativeTextColor(R.color.dialog_color_blue_1);
        dialog.show();
    }

    /**
     * Uses the same dialog field as showProgress, so the classify chooser and the playback dialog
     * replace each other.
     */
    private void showDialog(boolean isShow, View view) {
        if (null == dialog) {
            dialog = new AKeyDialog(context);
        }
        if (isShow) {
            dialog.setView(view).setCanceledOnTouchOutside(true).show();
        } else {
            dialog.dismiss();
        }
    }

    /**
     * Stops playback and hides the dialog first, then deletes the file. If the row is on screen,
     * its state is set back to undownloaded. A failed delete is logged, and the row is left
     * unchanged.
     */
    private void deleteDownloadedFile(String path, int pos) {
        stopAudio();
        showProgress(false, null);
        try {
            FileUtil.deleteFile(path);

            AttachFileManageAdapter.ViewHolder viewHolder = getViewHolderByPos(pos);
            if (viewHolder != null) {
                viewHolder.getFileDownloadState().setText(ResourceUtils.getString(context, R.string.undownload));
                viewHolder.getFileDownloadState().setTextColor(getResources().getColor(R.color.un_download));
            }


        } catch (Exception e) {
            Log.w(TAG, "delete file " + path + " failed");
            AkeyChatUtils.logException(e);
        }
    }


    /**
     * Opens the local copy at the attachment's source path; a null message does nothing.
     */
    protected void openFile(ChatMessage message) {
        if (message == null) {
            return;
        }
        String path = message.getAttachment().getSrcUri();
        AkeyChatUtils.openFileUnfied(getActivity(), path, message);
    }


    /**
     * Returns null when the host activity is not an ActivityHost.
     */
    @Override
    public IBaseActivity getIBase() {
        // Returns null when the host activity is not an ActivityHost.
        Activity tmp = getActivity();
        if (tmp instanceof ActivityHost) {
            ActivityHost ha = (ActivityHost) tmp;
            return ha.getIBaseActivity();
        }
        return null;
    }

    @Override
    public String getInputtedKeyword() {
        // The keyword is trimmed, matching the search paths.
        return searchEdit.getText().toString().trim();
    }


    /**
     * Converts an adapter index to the ViewHolder of a visible row, or returns null. Example: with
     * one header, realPos 4 becomes 5; if positions 3 to 8 are visible, child index 2 is read.
     * Rows that are off screen return null.
     */
    public AttachFileManageAdapter.ViewHolder getViewHolderByPos(int realPos){
        if(realPos == -1) return null;
        if(listView.getHeaderViewsCount()>0) realPos = realPos+listView.getHeaderViewsCount();
        int first = listView.getFirstVisiblePosition();
        int last = listView.getLastVisiblePosition();
        if(realPos<=last && realPos>=first){
            int index = realPos - first;
            if(index>=0) {
                View visible = listView.getChildAt(index);
                Object tag = visible.getTag();
                if(tag instanceof AttachFileManageAdapter.ViewHolder) return (AttachFileManageAdapter.ViewHolder) tag;
            }
        }
        return null;
    }



    /**
     * While the popup is open, the list is pushed down by the popup height so the popup does not
     * cover its rows; the dismiss listener restores the margin. The popup is focusable and
     * touchable outside.
     */
    protected void showSortPopup() {
        final RelativeLayout.LayoutParams lllp = (RelativeLayout.LayoutParams) listView.getLayoutParams();
        Context c = Objects.requireNonNull(getContext());
        lllp.topMargin = c.getResources().getDimensionPixelSize(R.dimen.sort_pop_layout_height);
        listView.setLayoutParams(lllp);
        View layout = getLayoutInflater().inflate(R.layout.sort_pop_layout, null);
        View timeSort = layout.findViewById(R.id.rl_time_sort);
        TextView timeSortView = layout.findViewById(R.id.tv_time_sort);
        ImageView iconOfTime = layout.findViewById(R.id.iv_time_sort);
        View sizeSort = layout.findViewById(R.id.rl_size_sort);
        TextView sizeSortView = layout.findViewById(R.id.tv_size_sort);
        ImageView iconOfSize = layout.findViewById(R.id.iv_size_sort);
        updateSortViews(timeSortView, iconOfTime, sizeSortView, iconOfSize);
        final PopupWindow pop = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        timeSort.setOnClickListener(view -> sortByTime(pop, timeSortView, iconOfTime, sizeSortView, iconOfSize, view));
        sizeSort.setOnClickListener(view -> sortBySize(pop, timeSortView, iconOfTime, sizeSortView, iconOfSize, view));
        pop.setTouchable(true);
        pop.setOnDismissListener(() -> resetListMargin(lllp));
        pop.setOutsideTouchable(true);
        // The popup gets a background drawable, even one without a bitmap, so the platform
        // dismisses it on touches outside.
        pop.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
        pop.setAnimationStyle(0);
        pop.showAsDropDown(sortBar, 0, 0);
    }

    /**
     * Checks only the rows now on screen and refreshes the icon of the first row whose message
     * unique id matches the request.
     */
    public void handleThumbLoadOverEvent(ImageSendRequest request) {
        int count = listView.getChildCount();
        for (int i = 0; i < count; i++) {
            View childView = listView.getChildAt(i);
            View thumbView = childView.findViewById(R.id.file_view);
            if (thumbView == null) continue;
            Object tag = thumbView.getTag(R.id.i_tag_msg);
            if (tag instanceof ChatMessage) {
                ChatMessage msg = (ChatMessage) tag;
                if (msg.getUniqueId().equals(request.getMsg().getUniqueId())) {
                    ImageView iconImg = childView.findViewById(R.id.file_icon_img);
                    GlideImageManager.getInstance().refreshFileIcon(msg, iconImg, false);
                    Log.i(TAG, "we find it and update it");
                    return;
                }
            }

        }
    }

    @Override
    public void initAdapter(@NonNull List<ChatMessage> list, HashMap<String,ChatMessage> map) {
       if(adapter == null) {
           adapter = new AttachFileManageAdapter(activity, list,map);
           adapter.setShowSendTo(true);
       }
        if(listView.getAdapter() == null){
           listView.setAdapter(adapter);
        }
        adapter.setClickListener(new ItemClickListener(getActivity()) {
            @Override
            public void onClick(View view) {
                // Each row stores its adapter index as the tag of its file view. In select mode, a
                // tap toggles selection through the presenter; otherwise it opens the message.
                int realPos = (int) view.findViewById(R.id.file_view).getTag();
                if (adapter.isNeedShowSelect()) {
                    presenter.handleSelectAttachFile(realPos);
                } else {
                    openMessage(realPos);
                }

            }
        });
        adapter.setLongClickListener(this::onItemLongClicked);
        // Item long clicks on the list are throttled to one per 200 ms and bound through
        // bindAutoDispose, which ties the subscription to the fragment.
        RxAdapterView.itemLongClicks(listView)
                .throttleFirst(200, TimeUnit.MILLISECONDS)
                .as(bindAutoDispose())
                .subscribe();
    }

    @Override
    public void notifyDataSetChanged() {
        if(adapter != null) adapter.notifyDataSetChanged();
        if(listView.getCount()>=0) {
            listView.setVisibility(View.VISIBLE);
            if (listView.getFooterViewsCount() == 0) {
                if (footerText == null) {
                    footerText = (TextView) LayoutInflater.from(activity).inflate(R.layout.bottom_loading_txt, listView, false);
                }
                // add the footer only once
                listView.addFooterView(footerText, null, false);
            }
            sortBar.setVisibility(View.VISIBLE);
            countText.setText(ResourceUtils.getString(context,R.string.x_slash_x,
                    presenter.getCurrentCount(),presenter.getTotalCount()));
        }else{
            sortBar.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 20) {
                ArrayList<IMMessage> sendMsgs = new ArrayList<>();
                HashMap<String, ChatMessage> selectedMsgs = adapter.getmSelectedChatMsgs();
                boolean isAddGroupChat = data.getBooleanExtra("message_forwarding", false);

                Set<String> uniqueIds = selectedMsgs.keySet();
                for (String uniqueId : uniqueIds) {
                    IMMessage oldMsg = selectedMsgs.get(uniqueId);
                    if (oldMsg != null) {
                        // A selected file aborts the whole forward, and leaves select mode, when
                        // the account may not send files.
                        if ("file".equals(oldMsg.getType()) && !AccountManager2.getInstance().isSupportFileSend()) {
                            getIBase().showToast(R.string.forbidden_send_file);
                            exitSelectMode();
                            return;
                        }
                        sendMsgs.add(oldMsg);
                    }
                }

                // The "message_forwarding" extra marks an existing group target. Each message's
                // send permission is checked against "aim_group"; any result other than the
                // "C-S-M-P" marker is shown as a toast and stops the forward, with select mode
                // still on.
                if (isAddGroupChat) {
                    Log.i(TAG, "Existing group Chat With Forward msg");
                    Intent mIntent = new Intent(context, GroupChatActivity.class);
                    mIntent.putExtra("message.prop.chattype", "group");
                    String aim_group = data.getStringExtra("aim_group");

                    for (IMMessage chatmsg : sendMsgs) {
                        String special_attr_bubble = AkeyChatUtils.checkSendMessagePermission(aim_group, "group", chatmsg.getType(), chatmsg.getDestroy());
                        if (!"C-S-M-P".equals(special_attr_bubble)) {
                            getIBase().showToast(special_attr_bubble);
                            return;
                        }
                    }
                    mIntent.putExtra("aim_group", aim_group);
                    mIntent.putParcelableArrayListExtra("message.im.key.array", sendMsgs);
                    mIntent.putExtra("start_mode_key", AKeyManager.isSecurity());
                    startActivity(mIntent);

                } else {
                    ArrayList<String> sendToList = data.getStringArrayListExtra("aim_user_list");
                    // An empty recipient list returns with select mode still on. Exactly one
                    // recipient opens the single chat with the messages after the same permission
                    // check.
                    if (sendToList != null && sendToList.size() == 0) return;

                    if (sendToList != null && sendToList.size() == 1) {
                        for (IMMessage chatmsg : sendMsgs) {
                            String special_attr_bubble = AkeyChatUtils.checkSendMessagePermission(sendToList.get(0), "single", chatmsg.getType(), chatmsg.getDestroy());
                            if (!"C-S-M-P".equals(special_attr_bubble)) {
                                getIBase().showToast(special_attr_bubble);
                                return;
                            }
                        }

                        Intent mIntent = new Intent(context, ChatActivity.class);
                        mIntent.putExtra("message.prop.chattype", "single");
                        mIntent.putExtra("aim_user", sendToList.get(0));
                        mIntent.putParcelableArrayListExtra("message.im.key.array", sendMsgs);
                        mIntent.putExtra("start_mode_key", AKeyManager.isSecurity());
                        startActivity(mIntent);

                    } else {
                        Log.i(TAG, "Create group Chat With Forward msg");
                        // Otherwise a new group is created, with the selection as its first
                        // messages, but only when no name came back under "ucg-n"; the host must
                        // be an ActivityHost.
                        String gName = data.getStringExtra("ucg-n");
                        if (TextUtils.isEmpty(gName)) {
                            if (!(getActivity() instanceof ActivityHost)) {
                                Log.w(TAG, "illegal activity");
                                return;
                            }
                            ActivityHost mActivity = (ActivityHost) getActivity();
                            CreateGroupTask createGroupTask = new CreateGroupTask(mActivity.getIBaseActivity(), sendToList, true, sendMsgs);
                            createGroupTask.execute("CreateGroup");
                        }
                    }
                }
                exitSelectMode();
            }
        }
    }


    /**
     * Toggles select mode. The view is recorded before the null-adapter check, so a later
     * performClick can replay the tap. Entering select mode shows the action bar with every button
     * disabled until something is selected.
     */
    public void onClickRightMenu(View rootView) {
        rightMenuView = (TextView) rootView;
        TextView rightBtn = rightMenuView;
        if (null == adapter)
            return;
        if (adapter.isNeedShowSelect()) {
            rightBtn.setText(ResourceUtils.getString(context, R.string.file_select));
            bottomView.setVisibility(View.GONE);
            adapter.setNeedShowSelect(false);
        } else {
            rightBtn.setText(ResourceUtils.getString(context, R.string.file_cancel));
            bottomView.setVisibility(View.VISIBLE);
            adapter.setNeedShowSelect(true);
            updateButtons(0);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Arguments are required; a missing Bundle throws here. They are read before initViews
        // because the presenter constructor takes them. The EventBus registration made here is
        // undone in onDestroyView.
        super.onCreateView(inflater, container, savedInstanceState);
        activity = getActivity();
        context = getActivity();
        Bundle bundle = getArguments();
        this.purpose = bundle.getString("purpose");
        this.withUser = bundle.getString("with");
        this.sessionId = bundle.getString("session_id");
        this.directoryId = bundle.getLong("directory_id");
        View rootView = inflater.inflate(R.layout.fragment_attach_file_manage, container, false);
        initViews(rootView);
        EventBusUtils.register(this);
        return rootView;
    }


    @Override
    public void onDestroy() {
        // Releases the presenter and disposes the search subscription when the fragment is
        // destroyed.
        super.onDestroy();
        presenter.destroy();
        if (searchObserver != null && !searchObserver.isDisposed()) {
            searchObserver.dispose();
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBusUtils.unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AllowFlagEvent event) {
        if (transmitBtn != null) {
            if (event.getAllow()) {
                transmitBtn.setVisibility(View.VISIBLE);
            } else {
                transmitBtn.setVisibility(View.GONE);
            }
        }
    }


    @Override
    public void onlyRefreshSelectView() {
        if (rightMenuView != null) rightMenuView.performClick();
    }

    /**
     * Removes the row for each uid string in the holder's JSON array. An unreadable entry is
     * printed and skipped, and the list is redrawn once at the end.
     */
    public void reMoveObject(ArrayHolder mJob) {
        JSONArray array = mJob.array;
        if (array == null) {
            Log.d(TAG, "mJob is null ,so return");
            return;
        }
        int length = array.length();
        for (int i = 0; i < length; i++) {
            try {
                adapter.removeMessageByUid(array.getString(i));
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void refreshIsNeedSelect(boolean needShowSelect) {
        // Changes only the flag; the list redraws on the next notify.
        adapter.setNeedShowSelect(needShowSelect);
    }

    @Override
    public void refreshMiyunClassifyTitle(long count) {
        // Replaces the current/total text with a single count in brackets.
        countText.setText(ResourceUtils.getString(context,R.string.left_bracket_number_right_bracket,count));
    }


    public void refreshView4NewData() {
        // Reloads from the first page with the keyword last used.
        presenter.executeDefaultLoad(presenter.getCurrentKeyword());
    }

    @Override
    public void refreshViewAfterDeleteFiles() {
        // Leaves select mode through the header button, then reloads with the current keyword.
        if (rightMenuView != null) rightMenuView.performClick();
        presenter.executeDefaultLoad(presenter.getCurrentKeyword());
    }

    @Override
    public void refreshViewAfterSelectItem(int currentCount, int totalCount) {
        // Redraws the selection marks; updateButtons enables or disables the buttons from
        // totalCount, where zero disables them all.
        adapter.notifyDataSetChanged();
        updateButtons(totalCount);
    }


    @Override
    public void sendBroadcast(String chatType,String msgId,ArrayList<String> uidList) {
        // Broadcasts the destroy action with the chat type and the list of destroyed uids; msgId
        // goes under the "name" extra.
        Intent refresh = new Intent(ActionConstants.ACTION_MESSAGE_DESTROY);
        refresh.putExtra("name",msgId);
        refresh.putExtra("message.prop.type.chat",chatType);
        refresh.putStringArrayListExtra("destroy_msgs_id_list_key",uidList);
        context.sendBroadcast(refresh);
    }

    @Override
    public void setLoadStatus(int status, String msg) {
        // Status 1 shows loading, 2 shows complete and 3 shows the empty text, formatted with msg
        // when it is not empty. Any other status is ignored.
        if (status == 1) {
            if (footerText != null) footerText.setText(ResourceUtils.getString(context, R.string.loading));
        } else if (status == 2) {
            if (footerText != null) footerText.setText(ResourceUtils.getString(context, R.string.load_complete));
        } else if (status == 3) {
            if (footerText != null) {
                if (TextUtils.isEmpty(msg))
                    footerText.setText(ResourceUtils.getString(context, R.string.nothing_files1));
                else
                    footerText.setText(String.format(ResourceUtils.getString(context, R.string.nothing_files2), msg));
            }
        }
    }

    @Override
    public void showLoading(boolean isShow) {
        // Created lazily and made non-cancelable, so only a later showLoading(false) closes it.
        if (loadingDialog == null)
            loadingDialog = new AKeyPGDialog(context);
        if (isShow) {
            loadingDialog.setHintText(ResourceUtils.getString(context, R.string.load_group_ing));
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        } else {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void showToast(String msg) {
        // Empty messages are dropped; others are posted as a ToastEvent on the event bus instead
        // of being shown here.
        if (!TextUtils.isEmpty(msg))
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(msg));
    }

    @Override
    public void showToast(int resId) {
        // Resolves the resource against the current context, then goes through the string version.
        showToast(ResourceUtils.getString(getContext(),resId));
    }




}
