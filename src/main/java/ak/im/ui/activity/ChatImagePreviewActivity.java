/*
 * Shows a chat's image messages full-screen in a swipeable pager that opens on the tapped message.
 * onCreate sets the window flags, and init reads the intent extras: a list of unique ids, the
 * opened message and an optional local image path. refreshList resolves those ids into messages,
 * and the adapter then builds one PhotoPreview page per message. The messages list and
 * currentIndex are shared by the pager callbacks, the long-press menu, saving, deleting and the
 * event handlers, and each action works on messages.get(currentIndex). Broadcasts and EventBus
 * events close the preview when the shown content is destroyed, burned, tagged or its call ends.
 * The save and more icons hide three seconds after the last swipe.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import ak.im.module.AKSessionBean;
import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.module.IMMessage;
import ak.im.module.Role;
import ak.im.module.UnStableCallInfo;
import ak.im.receiver.UnStableChatStatusReceiver;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.EmoticonManager;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.RoleManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.sdk.manager.UnstableChatManager;
import ak.im.sdk.manager.UserManager;
import ak.im.ui.view.PhotoPreview;
import ak.im.uitls.AKCAppConfiguration;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.EventBusUtils;
import ak.im.utils.FileUtil;
import ak.im.utils.ImageUtil;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.view.AKeyDialog;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.tbruyelle.rxpermissions2.RxPermissions;

import ak.im.utils.ValueConvertUtils;

import ak.im.event.ChatMessageWrapper;
import ak.im.event.CountHolder;
import ak.im.event.DismissProgressEvent;
import ak.im.event.EnabledFlag;
import ak.im.event.BurnOneMessageEvent;
import ak.im.event.MessageReadEvent;
import ak.im.event.MessageWithIndex;
import ak.im.event.PathHolder;
import ak.im.event.StringListHolder;
import ak.im.event.TagTypeEvent;
import ak.im.event.ToastEvent;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import ak.im.net.ApiObserver;

import ak.im.res.ActionConstants;
import ak.im.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 处理聊天中图片预览
 */

public class ChatImagePreviewActivity extends SlideBaseActivity {
    private static final String TAG = "ChatImagePreviewActivity";
    private PhotoPreview photoPreview;
    /**
     * Replaced in init by the id list from the intent. The ids give the order of the pager pages.
     */
    private List<String> uniqueIds = new ArrayList<>();
    /**
     * The message the preview was opened on. init finishes the activity when it is absent, so
     * later code can read it without a null check.
     */
    private ChatMessage chatMessage;

    private ViewPager viewPager;
    /**
     * Pages in pager order. refreshList keeps only the ids that resolve to a message that has an
     * attachment.
     */
    private List<ChatMessage> messages = new ArrayList<>();

    /**
     * The pending three-second hide timer. restartHideTimer disposes it and replaces it on every
     * call, so only the newest timer can hide the controls.
     */
    private Disposable autoHideTask;
    private PopupWindow popupWindow;

    private ImageView saveImageView;
    private ImageView moreImageView;
    private TextView transmitView, saveView, scanQrcodeView;
    private View popupView,addView, collectView;
    /**
     * True for unstable chats or burn-after-read messages. It suppresses the long-press menu and
     * keeps the save icon from being shown again.
     */
    private boolean burnMode;
    /**
     * Session id for the opened message's peer. It stays null when no session exists, and the
     * TagTypeEvent handler compares it to incoming tags.
     */
    private String sessionId;
    /**
     * Optional path passed through the intent. It overrides the source URI of the opened message's
     * page only. It also keeps the preview open when no message resolves.
     */
    private String imagePath;

    /**
     * One path per message with a non-empty preview path. Because entries can be skipped, its
     * indexes need not match those of messages.
     */
    private List<String> previewPaths = new ArrayList<>();

    /**
     * Index into messages of the page now shown. refreshList, onPageSelected and the CountHolder
     * event update it.
     */
    protected int currentIndex = 0;
    protected int totalCount = 0;

    /**
     * Created while the activity is constructed, so the delayed runnables it posts run on the main
     * thread.
     */
    private Handler handler = new Handler();

    /**
     * Listens for two broadcast actions registered in register(). Both can close the preview.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // If the destroyed message is any page in the pager, the code shows a toast and posts
            // previewPaths. It then closes with no transition animation and stops at the first
            // match.
            if (ActionConstants.recvDestroyMsgDelAction.equals(action)) {
                ChatMessage msg = intent.getParcelableExtra("message.prop.type.chat");
                if (msg == null) return;
                for (int i = 0; i < messages.size(); i++) {
                    IMMessage message = messages.get(i);
                    if (message.getUniqueId() != null && message.getUniqueId().equals(msg.getUniqueId())) {
                        Log.d(TAG, "receive destroy msg cmd:" + msg);
                        EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.sender_had_destoried_pic));
                        EventBusUtils.sendEvent(new StringListHolder(previewPaths));
                        exitPreview();
                        disableTransitionAnimation();
                        return;
                    }
                }

            } else if (ActionConstants.unstableChatCallStateAction.equals(action)) {
                UnStableCallInfo info = intent.getParcelableExtra(UnStableChatStatusReceiver.EXTRA_CALL_INFO);
                if (info == null) return;
                // Only the "callstate_destroy" state closes the preview. Every other call state is
                // ignored.
                switch (info.getState()) {
                    case "callstate_destroy":
                        exitPreview();
                        break;
                }

            }
        }
    };

    private PagerAdapter pagerAdapter = new PagerAdapter() {
        // Lives as long as the adapter does, so the download-limit toast appears once however many
        // pages are built.
        private boolean limitNotified = false;


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            if (messages == null)
                return 0;
            return messages.size();
        }

        @NonNull
        @Override
        public View instantiateItem(@NonNull ViewGroup container, int position) {
            // The field always points at the most recently built page, and onDestroy releases only
            // that page.
            photoPreview = new PhotoPreview(container.getContext(), messages.get(position), imagePath);
            container.addView(photoPreview);
            String imageUri = messages.get(position).getAttachment().getSrcUri();
            // A non-empty imagePath overrides the source URI of the opened message's page only.
            if (!TextUtils.isEmpty(imagePath) && messages.get(position).getUniqueId() != null
                    && messages.get(position).getUniqueId().equals(chatMessage.getUniqueId())) {
                Log.i(TAG, "image path " + imagePath + " exists, use it instead of message uri " + imageUri);
                imageUri = imagePath;
            }
            // Loading order for a page. A valid local path is displayed directly. Otherwise, when
            // downloads are limited, the page stays empty and a toast is shown. Otherwise the
            // original image is loaded from the message.
            try {
                if (!TextUtils.isEmpty(imageUri) && FileUtil.checkPathValid(imageUri)) {
                    Log.i(TAG, "start load image from: " + imageUri);
                    photoPreview.displayImageByPath(imageUri);
                } else if (AccountManager2.getInstance().needLimitDownload()) {
                    if(!limitNotified) {
                        limitNotified = true;
                        EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.limit_download_hint));
                    }
                } else {
                   photoPreview.loadOriginImage(messages.get(position));
                }
            } catch (Exception e) {
                // A loading failure is only printed. The page view is still added and returned.
                e.printStackTrace();
            }
            // A tap closes the preview, and a long press opens the action menu unless burnMode is
            // set.
            photoPreview.setOnClickListener(clickListener);
            photoPreview.setOnLongClickListener(this::onImageLongPress);
            return photoPreview;
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // Returning POSITION_NONE makes the pager discard and rebuild every page on each
            // data-set change.
            return POSITION_NONE;
        }

        private boolean onImageLongPress(View v) {
            if (!burnMode)
                showPopup();
            return true;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }
    };

    private View.OnClickListener clickListener;

    public ChatImagePreviewActivity() {
        // Assigned in the constructor, so the listener exists before the adapter builds any page.
        clickListener = this::onImageClick;
    }

    /**
     * Disposes any earlier timer and schedules a new three-second one, bound to the activity
     * lifecycle through bindAutoDispose. It then shows the controls at once. Page scrolls call
     * this repeatedly, so the icons stay visible while the user swipes and hide three seconds
     * after the last scroll.
     */
    private void restartHideTimer() {
        if (autoHideTask != null)
            autoHideTask.dispose();
        autoHideTask = Observable.timer(3, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .as(bindAutoDispose())
                .subscribe(this::onDelayTimeout);
        setControlsVisible(true);
    }

    private void showPopup() {
        // The check keeps a long press that arrives after teardown from showing a window on a
        // destroyed activity.
        if (getIBaseActivity().isDestroyed()) {
            Log.w(TAG, "had destroy do not pop");
            return;
        }
        // The popup is built once, on first use. A long press while it is showing dismisses it
        // instead, so long presses toggle the menu.
        if (popupWindow == null) {
            initPopupView();
            int viewport = 211;
            // A fixed width of 211 dp, converted to pixels for this display.
            int spec = ValueConvertUtils.dipToPX(this, viewport);
            popupWindow = new PopupWindow(popupView, spec, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            popupWindow.setTouchable(true);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources()));
            popupWindow.setElevation(20);
            popupWindow.setOnDismissListener(this::dismissPopupOnClose);
        } else if (popupWindow.isShowing()) {
            popupWindow.dismiss();
            return;
        }
        // "Delete local" stays visible when the user's role cannot be found. It is hidden only
        // when a role exists and forbids message deletion.
        Role role = RoleManager.getInstance().getRoleByIdFromDam(UserManager.getInstance().getUserMe().getUser_role_id());
        if (role == null) {
            popupWindow.getContentView().findViewById(R.id.tv_delete_local).setVisibility(View.VISIBLE);
        } else {
            if (role.isAllow_delete_message()) {
                popupWindow.getContentView().findViewById(R.id.tv_delete_local).setVisibility(View.VISIBLE);
            } else {
                popupWindow.getContentView().findViewById(R.id.tv_delete_local).setVisibility(View.GONE);
            }
        }


        // In feedback chats only saving can be offered, and it too is hidden when the current
        // message cannot be saved. Other chats show or hide all four actions together, based on
        // the same check.
        if ("feedback".equals(chatMessage.getChatType())) {
            saveView.setVisibility(View.VISIBLE);   //保存
            transmitView.setVisibility(View.GONE);  //转发
            addView.setVisibility(View.GONE);       //添加到表情包
            collectView.setVisibility(View.GONE);    //收藏
            popupWindow.getContentView().findViewById(R.id.tv_delete_local).setVisibility(View.GONE);
            if (isCurrentMessageUnsavable()) {
                saveView.setVisibility(View.GONE);
            }
        } else {
            if (isCurrentMessageUnsavable()) {
                saveView.setVisibility(View.GONE);
                transmitView.setVisibility(View.GONE);
                addView.setVisibility(View.GONE);
                collectView.setVisibility(View.GONE);
            } else {
                saveView.setVisibility(View.VISIBLE);
                transmitView.setVisibility(View.VISIBLE);
                addView.setVisibility(View.VISIBLE);
                collectView.setVisibility(View.VISIBLE);
            }
        }
        try {
            // A message whose status is "error" or "hide" also loses transmit and collect. Any
            // exception here, such as an empty messages list, leaves the menu as it was already
            // set.
            IMMessage message = messages.get(currentIndex);
            if (message != null && ("error".equals(message.getStatus()) || "hide".equals(message.getStatus()))) {
                transmitView.setVisibility(View.GONE);
                collectView.setVisibility(View.GONE);
            }
        } catch (Exception e) {

        }
        popupWindow.setFocusable(true);
        popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        popupWindow.setAnimationStyle(0);
    }

    private void clearFullScreen() {
        // Leaves full-screen before the delayed finish, so the system bars are back while the
        // activity closes.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }

    /**
     * The order of steps matters. burnMode must be set before restartHideTimer, because
     * setControlsVisible reads it. refreshList must fill messages and currentIndex before the
     * adapter is attached and the start page is selected. buildPreviewList needs the filled list.
     */
    private void init() {
        uniqueIds = getIntent().getStringArrayListExtra("message.im.key");
        chatMessage = getIntent().getParcelableExtra("message.im.key.count");
        if (chatMessage == null) {
            finish();
            return;
        }
        imagePath = getIntent().getStringExtra("attachment.file.path.key");
        initView();
        //如果是阅后即焚的图片,则取消长按菜单事件
        burnMode = "unstable".equals(chatMessage.getChatType()) | "burn_after_read".equals(chatMessage.getDestroy());
        //设置控制元素是否显示
        restartHideTimer();
        //填充images
       refreshList();
        // Looks the session up by the peer from getWith(). sessionId stays null when there is
        // none.
        if (chatMessage != null) {
            Log.d(TAG, "current :" + currentIndex + "***" + chatMessage.getFrom() + "***");
            if (SessionManager.getInstance().getAKSession(chatMessage.getWith()) != null)
                sessionId = SessionManager.getInstance().getAKSession(chatMessage.getWith()).getSessionId();
        }

        // Inflates the menu views now, so transmitView, saveView and the other menu fields are set
        // before any popup is shown.
        initPopupView();
        totalCount = messages.size();
        viewPager.setAdapter(pagerAdapter);
        // Called after setAdapter, so the first visible page is the opened message rather than
        // index 0.
        viewPager.setCurrentItem(currentIndex);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                restartHideTimer();
            }

            @Override
            public void onPageSelected(int position) {
                // On each newly selected page, a received, unread message with a source URI is
                // marked read and a MessageReadEvent is posted. Burn-after-read messages are left
                // unread here.
                currentIndex = position;
                if (messages.get(currentIndex).getAttachment().getSrcUri() != null && "recv_message".equals(messages.get(currentIndex).getDir())
                        && messages.get(currentIndex).getReadStatus().equals("unread") &&
                        !"burn_after_read".equals(messages.get(currentIndex).getDestroy())) {
                    messages.get(currentIndex).setReadStatus("read");
                    EventBus.getDefault().post(new MessageReadEvent(messages.get(currentIndex)));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Built after refreshList, so the grid paths follow the final page order. The fade-in then
        // starts from alpha 0.
        buildPreviewList();
        startCreateAnimation();
    }


    private void initView() {
        moreImageView = findViewById(R.id.iv_more_img);
        saveImageView = findViewById(R.id.iv_save_img);
        saveImageView.setOnClickListener(v -> checkStoragePermissionAndSave());
        moreImageView.setOnClickListener(v -> openImageGrid());
        // A read-only attachment starts with the save icon hidden.
        if (chatMessage != null && chatMessage.getAttachment() != null && chatMessage.getAttachment().isReadOnly()) {
            saveImageView.setVisibility(View.GONE);
        }
    }

    /**
     * Showing always reveals the more icon. The save icon is revealed only outside burn mode, then
     * hidden again if the current message cannot be saved. Hiding removes both icons.
     */
    private void setControlsVisible(boolean visible) {
        if (visible) {
            moreImageView.setVisibility(View.VISIBLE);
            if (!burnMode)
                saveImageView.setVisibility(View.VISIBLE);
            if (isCurrentMessageUnsavable())
                saveImageView.setVisibility(View.GONE);
        } else {
            moreImageView.setVisibility(View.GONE);
            saveImageView.setVisibility(View.GONE);
        }
    }

    private boolean isCurrentMessageUnsavable() {
        Log.i(TAG, "current message is " + currentIndex);
        // Falls back to the opened message while messages is still empty, as during init before
        // refreshList runs. A message with no attachment counts as savable. All other cases are
        // decided by UserManager.JudgeReadMsgCantSave.
        ChatMessage msg = messages.size() > 0 ? messages.get(currentIndex) : chatMessage;
        if (msg == null) return false;
        if (msg.getAttachment() == null)   //attachment 为空的话，避免空指针异常这里直接返回false
            return false;
        return UserManager.getInstance().JudgeReadMsgCantSave(msg);
    }

    /** The pictures fade in as the preview opens. */
    private void startCreateAnimation() {
        viewPager.setAlpha(0f);
        viewPager.animate().alpha(1f).setDuration(200).start();
    }

    private void disableTransitionAnimation() {
        // Zero for both animations removes the activity transition.
        overridePendingTransition(0, 0);
    }

    private void openImageGrid() {
        Intent intent = new Intent(this, ChatImageGridViewActivity.class);
        // The cast holds because previewPaths is created as an ArrayList. The grid receives the
        // paths under the "imageuri" key.
        intent.putStringArrayListExtra("imageuri", (ArrayList<String>) previewPaths);
        startActivity(intent);
    }

    private void dismissPopupDelayed() {
        // Closes the menu 200 ms after an item is clicked, after the item's action has been
        // started.
        handler.postDelayed(() -> dismissPopup(), 200);
    }

    private void exitPreview() {
        clearFullScreen();
        // Finishes 300 ms after leaving full-screen. The tap, back, server delete, destroy
        // broadcast, call-end and security-change paths all close the preview this way.
        handler.postDelayed(this::finish, 300);
    }

    private String getSrcUriOf(ChatMessage msg) {
        Attachment attachment = msg.getAttachment();
        // Returns an empty string when there is no attachment, so callers can test the result with
        // TextUtils.isEmpty.
        return attachment != null ? attachment.getSrcUri() : "";
    }

    private String getThumbUriOf(ChatMessage msg) {
        return msg.getAttachment() != null ? msg.getAttachment().getThumbUri() : "";
    }

    // 预览网格使用的图片路径：优先缓存，其次缩略图，最后原图
    private void buildPreviewList() {
        // Rebuilt from scratch on each call. For example, a message with no cached path and thumb
        // "t.jpg" adds t.jpg. A message whose cache, thumb and source are all empty adds nothing,
        // and neither does one with no attachment.
        previewPaths.clear();
        for (ChatMessage message : messages) {
            Attachment attachment = message.getAttachment();
            if (attachment == null) {
                Log.w(TAG, "attachment is null");
                continue;
            }
            String cachedPath = GlideImageManager.getInstance().getCachedPath(message.getUniqueId(),
                    ChatMessage.isRefMessage(message.getRefUid(), message.getRefSrc(), message.getRefContent()));
            String path;
            if (TextUtils.isEmpty(cachedPath)) {
                if (!TextUtils.isEmpty(attachment.getThumbUri())) {
                    path = getThumbUriOf(message);
                } else {
                    path = getSrcUriOf(message);
                }
            } else {
                path = cachedPath;
            }
            System.out.println("get preview image: cache " + cachedPath + ", msg thumb uri " + getThumbUriOf(message)
                    + ", msg src uri " + getSrcUriOf(message));
            if (!TextUtils.isEmpty(path)) {
                previewPaths.add(path);
                Log.i(TAG, "add preview image uri in list: " + path + ", exists: " + FileUtil.fileExist(new File(path)));
            }
        }
    }

    private void refreshList() {
        // Reads unstable messages from UnstableChatManager and all others from MessageManager.
        String uid = chatMessage.getUniqueId();
        boolean unstable = chatMessage.getChatType().equals("unstable");
        messages.clear();
        // i walks every id, while j counts only the messages that are kept. currentIndex is
        // therefore a position in the filtered list. For ids [a, b, c] with b unresolved and c
        // opened, currentIndex becomes 1. If the opened id is dropped, currentIndex keeps its
        // earlier value.
        for (int i = 0, j = 0; i < uniqueIds.size(); i++) {
            String u_id = uniqueIds.get(i);
            ChatMessage message;
            if (unstable) {
                message = UnstableChatManager.getIntance().getUnstableMessageByUniqueID(u_id);
            } else {
                message = MessageManager.getInstance().getOneMessageByUniqueId(u_id);
            }
            if (message == null || message.getAttachment() == null) {
                Log.i(TAG, "refreshList uid is " + u_id + ",isUnstableChat is " + unstable + ",chatmsg is null?"
                        + (message == null));
                continue;
            }
            if (u_id.equals(uid)) {
                currentIndex = j;
            }
            messages.add(message);
            j++;
        }
        // With no pages and no fallback path there is nothing to show, so the preview closes.
        if (messages.isEmpty() && TextUtils.isEmpty(imagePath)) {
            Log.w(TAG, "some error happened");
            exitPreview();
        }
    }

    private static void deleteMessagesOnServer(String sessionId, List<Long> msgIdList, ObservableEmitter<String> e) throws Exception {
        // Runs synchronously on the subscribing io thread. It emits the server's result string
        // once, then completes.
        e.onNext(MessageManager.getInstance().delSingleChatMsgToServer(sessionId, msgIdList));
        e.onComplete();
    }

    /**
     * The server delete runs on an io thread, and its result is handled on the main thread. Only
     * the result "success" closes the preview. Any other result shows a "delete failed" toast and
     * leaves the page open.
     */
    protected void deleteRemoteMessages(String sessionID, List<Long> msgIdList) {
        Observable.<String>create(e -> deleteMessagesOnServer(sessionID, msgIdList, e))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .as(bindAutoDispose())
                .subscribe(new ApiObserver<String>() {
                    @Override
                    public void onNext(String params) {
                        if (!"success".equals(params)) {
                            EventBusUtils.sendEvent(ToastEvent.newToastEvent(ResourceUtils.getString(ChatImagePreviewActivity.this.context, R.string.delete_failed)));
                        } else {
                            exitPreview();
                        }
                    }
                });


    }

    private void dismissPopup() {
        if (popupWindow != null)
            popupWindow.dismiss();
    }

    private void initPopupView() {
        // Inflated with viewPager as the parent only for layout parameters. Passing false keeps
        // the view detached, so the PopupWindow can own it.
        popupView = getLayoutInflater().inflate(R.layout.popuwindow_image_preview, viewPager, false);
        ViewCompat.setElevation(popupView, 20);
        transmitView = popupView.findViewById(R.id.tv_transmit);
        saveView = popupView.findViewById(R.id.tv_save);
        TextView delLocal = popupView.findViewById(R.id.tv_delete_local);
        TextView viewMore = popupView.findViewById(R.id.tv_view_more);
        scanQrcodeView = popupView.findViewById(R.id.tv_scan_qrcode);
        addView=popupView.findViewById(R.id.tv_add);
        collectView=popupView.findViewById(R.id.tv_collect);
        collectView.setOnClickListener(this::onCollectClick);
        transmitView.setOnClickListener(this::onTransmitClick);
        saveView.setOnClickListener(this::onSaveClick);
        delLocal.setOnClickListener(this::onDeleteClick);
        viewMore.setOnClickListener(this::onViewMoreClick);
        addView.setOnClickListener(this::onAddClick);

    }

    private void onViewMoreClick(View v) {
        dismissPopupDelayed();
        openImageGrid();
    }
    private void onAddClick(View v) {
        dismissPopupDelayed();
        // The progress dialog is closed by the EnabledFlag or DismissProgressEvent handler. The
        // upload uses the current page's source URI.
        getIBaseActivity().showPGDialog(R.string.waiting);
        ChatMessage chatMessage =messages.get(currentIndex);
        if(chatMessage!=null&&chatMessage.getAttachment()!=null&&chatMessage.getAttachment().getSrcUri()!=null){
            String filePath = chatMessage.getAttachment().getSrcUri();
            EmoticonManager.Companion.getInstance().upLoadToServer(filePath);
        }
    }

    /**
     * This collects the message of the page now shown.
     */
    private void onCollectClick(View v) {
        dismissPopupDelayed();
        // The same progress dialog is shown while the message is sent to the cloud. It is closed
        // by the same event handlers as in onAddClick.
        getIBaseActivity().showPGDialog(R.string.waiting);
        AkeyChatUtils.transmitToAKCloud(messages.get(currentIndex), getIBaseActivity());
    }

    private void onTransmitClick(View v) {
        dismissPopupDelayed();
        AkeyChatUtils.prepareTransmitMsg(messages.get(currentIndex), this);
    }

    private void onSaveClick(View v) {
        dismissPopupDelayed();
        checkStoragePermissionAndSave();
    }

    private void onDeleteClick(View v) {
        dismissPopupDelayed();
        deleteLocalMessage(messages.get(currentIndex));
    }

    private void onImageClick(View v) {
        exitPreview();
    }

    /**
     * Resolves a session id, taken from the existing session or generated for the peer. It fills
     * in a missing sequence number from the stored copy of the message. A message still below 1
     * exists only locally. Its history row and attachment are removed, the session's last message
     * is updated and a ChatMessageWrapper is posted. Otherwise the server delete runs. For
     * example, seqNo 0 with a stored copy holding 57 sends [57] to the server.
     */
    public void deleteLocalMessage(ChatMessage willSend) {
        if (willSend == null) {
            Log.e(TAG, "willSend == null , chat Message can not delete!");
        }
        AKSessionBean session = SessionManager.getInstance().getAKSession(willSend.getWith());
        String sessionID;
        if (session != null && !TextUtils.isEmpty(session.getSessionId())) {
            sessionID = session.getSessionId();
        } else {
            sessionID = SessionManager.getInstance().generateSessionID(willSend.getWith());
        }

        if (willSend.getmSeqNO() < 1) {
            ChatMessage chatMessage = MessageManager.getInstance().getOneMessageByUniqueId(willSend.getUniqueId());
            if (chatMessage != null) {
                willSend.setmSeqNO(chatMessage.getmSeqNO());
            }
        }
        List<Long> deletedMessageNO = new ArrayList<>();
        deletedMessageNO.add(willSend.getmSeqNO());
        Log.i(TAG, "delete-chat Image,session id:" + sessionID + ",seqNo:" + willSend.getmSeqNO());

        if (willSend.getmSeqNO() < 1L) {
            MessageManager.getInstance().delChatHisById(willSend.getId());
            MessageManager.getInstance().deleteChatMessageAttachment(willSend);
            //当删除会话最新的一条消息时，更新更新会话表
            SessionManager.getInstance().updateSessionLastMsgWhenDelLastMsg(willSend);
            EventBusUtils.sendEvent(new ChatMessageWrapper(willSend));
        } else {
            deleteRemoteMessages(sessionID, deletedMessageNO);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Clears the transition animation on every path that finishes the activity.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // exitPreview also runs on back, so full-screen is cleared and finish is posted again
        // after the default back handling.
        exitPreview();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Title removal and full-screen flags must be set before super.onCreate and
        // setContentView; requestWindowFeature has to come before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // FLAG_SECURE blocks screenshots and screen recording. It applies for unstable chats or in
        // security mode, but only in non-debug builds and when the current server is not
        // configured as secure.
        if ((getIntent().getBooleanExtra("unstable_chat", false) || AKeyManager.isSecurity()) && !AKApplication.isAppDebug()
                && !AKCAppConfiguration.INSTANCE.isSecure(AccountManager2.getInstance().getServerId())) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        getIBaseActivity().requestLightStatusBar();
        doNotRefreshTitle = true;
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_chatimage_preview);
        viewPager = findViewById(R.id.viewpager_chat_image);
        // init may call finish, but the security listener and the receivers are still registered.
        // onDestroy unregisters them.
        init();
        getIBaseActivity().registerSecurityChangedListener(this::onSecurityChanged);
        register();
    }

    private void onSecurityChanged() {
        // When security mode is switched off, a preview opened on an encrypted message closes.
        if (!AKeyManager.isSecurity()) {
            if (chatMessage != null && "encryption".equals(chatMessage.getSecurity())) {
                exitPreview();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases only the last-built page and any open menu. It also stops the hide timer, so it
        // cannot fire after destruction.
        if (photoPreview != null) photoPreview.onDestroy();
        if (popupWindow != null)
            popupWindow.dismiss();
        if (autoHideTask != null)
            autoHideTask.dispose();
        unregister();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CountHolder holder) {
        // Jumps to the page index carried by the event. setCurrentItem then triggers
        // onPageSelected for the read handling.
        currentIndex = holder.getCount();
        viewPager.setCurrentItem(currentIndex);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplies the immersive flags each time the window regains focus, so the bars hidden
        // here stay hidden after dialogs or other windows take focus.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public void register() {
        // The EventBus subscriptions and the broadcast receiver are paired with unregister, which
        // onDestroy calls.
        EventBusUtils.register(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ActionConstants.recvDestroyMsgDelAction);
        filter.addAction(ActionConstants.unstableChatCallStateAction);
        AkeyChatUtils.registerNewReceiver(this, receiver, filter);
    }

    public void unregister() {
        EventBusUtils.unregister(this);
        unregisterReceiver(receiver);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EnabledFlag holder) {
        getIBaseActivity().dismissPGDialog();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MessageWithIndex holder) {
        // The event's index must be a valid position in messages. Only a non-null URI replaces the
        // page's source URI.
        String uri = holder.message.getAttachment().getSrcUri();
        if (uri != null) {
            messages.get(holder.index).getAttachment().setSrcUri(uri);
        }
        // Applies the same read rule as onPageSelected, but only when the updated page is the one
        // on screen.
        if ((holder.index == currentIndex && "recv_message".equals(holder.message.getDir()))) {
            if ("unread".equals(holder.message.getReadStatus()) && !"burn_after_read".equals(holder.message.getDestroy())) {
                holder.message.setReadStatus("read");
                EventBusUtils.sendEvent(new MessageReadEvent(holder.message));
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(TagTypeEvent tagTypeEvent) {
        String tag = tagTypeEvent.getTag();
        Log.d(TAG, "tag is " + tag);
        if (TextUtils.isEmpty(tag))
            return;
        // Type 1 tags are compared to the opened message's sender, and all other types to the
        // session id. A match finishes at once, with no full-screen exit delay.
        if (tagTypeEvent.getType() == 1) {
            if (chatMessage != null && tag.equals(chatMessage.getFrom()))
                finish();
        } else {
            if (!TextUtils.isEmpty(sessionId) && tag.equals(sessionId))
                finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BurnOneMessageEvent burnOne) {
        IMMessage msg = burnOne.message;
        if (msg == null || chatMessage == null) {
            Log.w(TAG, "burn one msg ,but msg is  null");
            return;
        }
        Log.i(TAG, "msg.getUniqueId() is " + msg.getUniqueId() + ",message.getUniqueId() is " + chatMessage.getUniqueId());
        // Only burning the opened message closes the preview. Burning another page's message is
        // ignored here.
        if (msg.getUniqueId() != null && msg.getUniqueId().equals(chatMessage.getUniqueId()))
            finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DismissProgressEvent errorMessage) {
        getIBaseActivity().dismissPGDialog();
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEventMainThread(PathHolder pathHolder) {
        try {
            IMMessage message = messages.get(currentIndex);
            if (!pathHolder.getPath().equals(message.getUniqueId())) {
                return;
            }
            AKeyDialog dialog = new AKeyDialog(this);
            // "Know" dismisses the dialog and closes the preview, while "cancel" only dismisses
            // it. Touches outside are ignored.
            dialog.setPositiveButton(ResourceUtils.getString(this, R.string.know), v -> onKnowConfirmed(dialog, ChatImagePreviewActivity.this, v));
            dialog.setNegativeButton(ResourceUtils.getString(this, R.string.cancel), v -> onCancelConfirmed(dialog, v));
            dialog.setTip(ResourceUtils.getString(this, R.string.load_again));
            dialog.setCanceledOnTouchOutside(false);
            runOnUiThread(() -> showDialog(dialog));
        } catch (Exception e) {
            // A failure, such as an index outside messages, is only logged. No dialog is shown.
            e.printStackTrace();
            Log.e(TAG, "onImageLoadError deal failed ,reason is " + e.getMessage());
        }
    }

    private static void showDialog(AKeyDialog d) {
        d.show();
    }

    private static void onCancelConfirmed(AKeyDialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * Static, so the lambdas hold only the activity reference passed in.
     */
    private static void onKnowConfirmed(AKeyDialog dialog, Activity activity, View v) {
        dialog.dismiss();
        activity.finish();
    }

    /**
     * 保存图片,根据结果判断进行的操作
     *
     * @param isPermissionGranted 是否获取SD读写权限
     * @throws Exception 处理异常
     */
    private void onPermissionResult(Boolean isPermissionGranted) throws Exception {
        // A denied permission ends here with no message to the user.
        if (isPermissionGranted) {
            saveImage();
        }
    }

    /**
     * 在过了指定时间后将控件设置为不显示的计时器方法
     *
     * @param aLong 计时器发出的值
     * @throws Exception 计时器需要的异常
     */
    private void onDelayTimeout(Long aLong) throws Exception {
        // Hides both control icons. restartHideTimer shows them again.
        setControlsVisible(false);
    }

    private void dismissPopupOnClose() {
        popupWindow.dismiss();
    }

    private void saveImage() {
        // Saves the image of the current page.
        Attachment attachment = messages.get(currentIndex).getAttachment();
        if (attachment == null) {
            Log.w(TAG, "attachment is null do not continue");
            return;
        }
        // 复制出私库
        String path = attachment.getSrcUri();
        File imageFile;
        // A vault path is first copied to a temporary file. A failed copy is reported as "not
        // downloaded", the same as an invalid path.
        if (FileUtil.isVaultPath(path)) {
            // 需要转换文件
            imageFile = FileUtil.copyVaultFileToTemp(path);
            // 复制不成功，显示
            if (imageFile == null) {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(ResourceUtils.getString(context, R.string.image_undownload)));
                return;
            } else {
                path = imageFile.getPath();
            }
        }
        Log.d(TAG, "==== Before we saving image src path:" + path);
        if (!FileUtil.checkPathValid(path)) {
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(ResourceUtils.getString(context, R.string.image_undownload)));
            return;
        }
        String imageName = FileUtil.getFileOriginSimpleNameByPath(path, "image");
        if (imageName == null) {
            Log.w(TAG, "No! imageName is null.");
            return;
        }
        String fileName;
        boolean isGif = false;
        // A ".src" name has its last three letters replaced, so "abc.src" becomes "abc.jpg", or
        // "abc.gif" when ImageUtil reports a GIF. Names with a known image extension are kept as
        // they are. Any other name gets ".gif" or ".jpg" appended, based on the attachment's type.
        if (imageName.endsWith(".src")) {
            if (ImageUtil.isGifImage(imageName)) {
                fileName = FileUtil.getSaveAttachImagePath() + imageName.substring(0, imageName.length() - 3) + "gif";
                isGif = true;
            } else {
                fileName = FileUtil.getSaveAttachImagePath() + imageName.substring(0, imageName.length() - 3) + "jpg";
            }
        } else if (imageName.endsWith(".jpg") || imageName.endsWith(".gif") || imageName.endsWith(".png") || imageName.endsWith(".bmp") || imageName.endsWith(".jpeg")) {
            fileName = FileUtil.getSaveAttachImagePath() + imageName;
        } else {
            if ("image/gif".equals(attachment.getAkcType())) {
                isGif = true;
                fileName = FileUtil.getSaveAttachImagePath() + imageName + ".gif";
            } else {
                fileName = FileUtil.getSaveAttachImagePath() + imageName + ".jpg";
            }
        }
        File savePath = new File(FileUtil.getSaveAttachImagePath());

        if (!savePath.exists()) {
            Log.d(TAG, "image folder does not exist:" + savePath.mkdirs());
        }
        File imgFile = new File(fileName);
        // A file that is already saved under the same name is reported as a success without
        // copying again.
        if (imgFile.exists()) {
            Log.d(TAG, "this image file has saved " + fileName);
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(ResourceUtils.getString(context, R.string.image_save_success)));
            return;
        }
        File imageFrom = new File(path);
        try {
            // On Android 11 (API 30, R) and later the image goes into MediaStore. Older versions
            // copy the file directly. An IOException ends the save with only a log entry.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                FileUtil.writeToMediaStore(fileName, imageFrom);
            } else {
                FileUtil.copyFile(imageFrom, fileName);
            }
        } catch (IOException e) {
            Log.e(TAG, "save image fail");
            e.printStackTrace();
            return;
        }
        // Registers the saved file with the media store, with the GIF flag and the current time.
        if (isGif) {
            FileUtil.insertIntoMediaStore(context, false, true, fileName, System.currentTimeMillis());
        } else {
            FileUtil.insertIntoMediaStore(context, false, false, fileName, System.currentTimeMillis());
        }
        Log.i(TAG, "image_save_success " + fileName);
        EventBusUtils.sendEvent(ToastEvent.newToastEvent(ResourceUtils.getString(context, R.string.image_save_success)));
    }

    /***
     * 安卓6.0权限确认方法
     */
    private void checkStoragePermissionAndSave() {
        // The denial handling runs first and decides whether a request may be made. An
        // already-granted permission saves straight away. A request on Android 13 (API 33,
        // TIRAMISU) and later adds the media read permissions, and earlier versions ask for
        // external read and write. The result goes to onPermissionResult.
        boolean needRequest = AkeyChatUtils.handlePermissionDenied(getIBaseActivity(), ResourceUtils.getString(context, R.string.boxtalk_request_store, AKApplication.getAppName()), Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        if (AkeyChatUtils.judgeThePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            saveImage();
        } else {
            if (needRequest) {
                RxPermissions rxPermissions = getIBaseActivity().getRxPermissions();
                Observable<Boolean> request;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    request = rxPermissions.request(
                            Manifest.permission.READ_MEDIA_IMAGES,
                            Manifest.permission.READ_MEDIA_VIDEO,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    );
                } else {
                    request = rxPermissions.request(
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    );
                }
                request.as(bindAutoDispose())
                        .subscribe(this::onPermissionResult);
            }
        }
    }
}
