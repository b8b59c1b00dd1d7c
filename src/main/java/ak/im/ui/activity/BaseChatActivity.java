package ak.im.ui.activity;

import ak.im.R;
import ak.im.module.AKSessionBean;
import ak.im.module.AKTopic;
import ak.im.module.Group;
import ak.im.module.ChatMessage;
import ak.im.module.ChatMessageItem;
import ak.im.module.MsgLongClickMenuItem;
import ak.im.module.TranslateConfigData;
import ak.im.module.User;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.ui.view.ChatUtilGridView;
import ak.im.ui.view.FaceRelativeLayout;
import ak.im.ui.view.MessageListAdapter;
import ak.im.ui.view.PullDownList;
import ak.im.utils.Log;
import ak.application.AKApplication;
import ak.im.module.AKImageInfo;
import ak.im.module.Attachment;
import ak.im.module.ChatMessageBuilder;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.FileUtil;
import ak.im.utils.ImageUtil;
import ak.im.utils.ResourceUtils;
import ak.im.utils.StringUtils;
import android.Manifest;
import ak.presenter.AudioRecorder;
import ak.presenter.impl.IRecordAudioViewPresenterImpl;
import ak.im.blue.intface.AudioSendTarget;
import ak.im.listener.ActivityCallback;
import ak.im.ui.view.RecordAudioView;
import ak.im.ui.view.RecordAudioViewImpl;
import app.presenter.ChatPresenter;
import app.presenter.MiYunClassifyPresenter;
import app.presenter.view.MiYunClassifyView;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;

/**
 * Base of the one-to-one and the group chat screen (layout chat): the title bar, the message list
 * that a ChatPresenter fills through bindListViewAdapter, the input bar with its quote, burn and
 * translate state, voice playback through the proximity sensor, and the long-press menu whose
 * choice each screen handles in onMessageMenuItemSelected.
 */
public abstract class BaseChatActivity extends ActivitySupport implements SensorEventListener, MiYunClassifyView,
        ActivityCallback, AudioSendTarget {
    private static final String TAG = "BaseChatActivity";
    /** Translations still pending; reset when a translation request succeeds. */
    int pendingTranslateCount;

    /** Chat kind from the intent's "message.prop.chattype": single, group, feedback, bot, channel... */
    protected String chatType = "single";
    protected ChatPresenter chatPresenter;
    protected MessageListAdapter messageAdapter;
    /** Message to show first, from the intent; the presenter positions the list on it. */
    protected String willPositionMsgId;
    protected AKTopic topic;
    protected TranslateConfigData translateConfig;
    /** Destroy mode of what is sent: "" (normal), "burn_after_read" or "antiShot". */
    protected String burnMode = "";
    protected boolean offServerMode;
    protected long lastClickTime;

    // title bar
    protected View titleBodyView;
    protected TextView backButton;
    protected TextView titleView;
    protected TextView subtitleView;
    protected ImageView moreOpIcon;
    protected ImageView akeyIcon;
    protected ImageView authIcon;

    // list and input
    protected PullDownList messageList;
    protected FaceRelativeLayout inputBar;
    protected EditText inputEditText;
    /** The send button. */
    protected View inputView;
    /** Quote bar above the input: its tag is the message being answered. */
    protected View pendingView;
    protected ImageView burnIcon;
    protected ImageView burnIconSecondary;
    protected ImageView hiddenButton;
    protected InputMethodManager inputMethodManager;
    protected PopupWindow popupWindow;

    // voice
    protected AudioRecorder audioRecorder;
    protected RecordAudioView recordAudioView;
    protected AudioManager audioManager;
    /** The player of voice messages, kept for the screen's life (onPause asks it whether it plays). */
    protected MediaPlayer mediaPlayer = new MediaPlayer();
    protected SensorManager sensorManager;
    protected Sensor proximitySensor;
    protected boolean isAudioPlaying;
    /** Voice button: switches the input bar between typing and hold-to-talk. */
    protected View.OnClickListener voiceButtonListener = this::onRightAudioClicked;


    // views only one of the screens uses; a view the layout lacks is a detached one, so calls on it do nothing
    protected View aiBarView;
    protected ImageView allowIcon;
    protected ImageView avatarView;
    protected ImageView headerImageView;
    protected ImageView toolIconView;
    protected ImageView titleIcon;
    protected ImageView toolbarIcon;
    protected ImageView securityIndicator;
    protected TextView burnModeTextRight;
    protected TextView leftTitleView;
    protected TextView emojiconTextView;
    protected TextView memberCountView;
    protected TextView statusView;
    protected TextView atMessageText;
    protected View feedbackWarningView;
    protected View modeSwitchView;
    protected View netErrorLayout;
    protected View overlayView;
    protected View chatRootView;
    protected View blackboardLayout;
    protected ImageView blackboardSwitch;
    protected ScrollView contentScroll;

    // state only one of the screens uses
    protected boolean aiReplyEnabled = true;
    protected boolean readOnlyMode;
    protected boolean burnEnabled = true;
    protected boolean isGroup;
    protected File captureFile;
    protected int firstVisiblePosition;
    protected String inputCache = "";
    protected MiYunClassifyPresenter miyunClassifier;
    /** Group screen: the group, the members picked with @, "attention" mode, and the member whose messages alone are shown. */
    protected Group group;
    protected ArrayList<User> atUsers;
    protected String attention = "";
    protected String sessionKey;
    protected String specialAttentionMode;

    // hooks the two screens fill in
    protected abstract String getWith();

    protected abstract String getName();

    public abstract String getDisplayName();

    public abstract void inflateTitle();

    public abstract void refreshTitle();

    public abstract boolean isBlackBord();

    protected abstract void handleMsgType(int msgType);

    protected abstract boolean isOnlyReadNow();

    protected abstract void onMessageMenuItemSelected(ChatMessage message, MsgLongClickMenuItem menuItem, View view);

    protected boolean isGroupChat() {
        return "group".equals(chatType);
    }

    /** The session's JID as the unread counters and drafts know it. */
    protected String getCurrentUid() {
        return getWith();
    }

    protected ChatUtilGridView getOperationGridView() {
        return findViewById(R.id.ll_add_operation);
    }

    protected boolean shouldHideMessage(ChatMessage message) {
        return false;
    }

    protected boolean canRecall(ChatMessage message) {
        return message != null && "send_message".equals(message.getDir());
    }

    protected boolean isBurnForbidden() {
        return false;
    }

    protected void dismissOnError(String with) {
        if (TextUtils.equals(with, getWith())) notifyDataChanged();
    }

    protected void handleSyncAllFinish() {
        if (chatPresenter != null) chatPresenter.handleSyncAllFinishEvent();
    }

    protected void onSessionSyncFinished() {
    }

    protected void onNetworkConnected() {
    }

    protected void loadEmoticons() {
    }

    protected void onMessageSent(ChatMessage sendMessage) {
    }

    protected void refreshServerBan() {
        offServerMode = AccountManager2.getInstance().isOffServerModel();
    }

    protected void refreshInputMode() {
    }

    protected void refreshSecurityView() {
    }

    protected void updateMembersIcon() {
    }

    protected void onFileViewResult(String result) {
    }

    protected void playAudioMessageDefault(ChatMessage message) {
        playAudioMessage(message, false);
    }

    public Context getContext() {
        return this;
    }

    public void bindListViewAdapter(MessageListAdapter adapter) {
        messageAdapter = adapter;
        messageList.setAdapter(adapter);
    }

    public void showPGDialog(String title, String msg) {
        getIBaseActivity().showPGDialog(title, msg);
    }

    public void showPGDialog(String title, String msg, boolean outSideClick) {
        getIBaseActivity().showPGDialog(title, msg, outSideClick);
    }

    public void dismissPGDialog() {
        getIBaseActivity().dismissPGDialog();
    }

    public void showToast(int hintResId) {
        getIBaseActivity().showToast(hintResId);
    }

    public void clearAtMessageHint() {
    }

    public void generateAtTextView(ChatMessage message) {
    }

    public void updateUIAttentionAfterModifiedIt(int position) {
        if (messageAdapter != null) messageAdapter.notifyItemChanged(position);
    }

    public boolean isPlaintChat() {
        return false;
    }

    public void showLoading(boolean show) {
        if (show) showPGDialog(null, getString(R.string.waiting));
        else dismissPGDialog();
    }

    public void showToolView(boolean showView, List<ChatMessage> messageList) {
    }

    /** The session the list reads its read sequence from; null before the first message. */
    public AKSessionBean getCurrentSession() {
        return SessionManager.getInstance().getAKSession(getWith());
    }

    public TranslateConfigData getTranslateConfigData() {
        return translateConfig;
    }

    /** Destroy mode of the next message sent. */
    public String getDestroy() {
        return burnMode;
    }


    private <T extends View> T view(int id, T detached) {
        T v = findViewById(id);
        return v != null ? v : detached;
    }

    /** Group screen: the blackboard, @ and title views of the layout chat. */
    protected void initSubViews() {
        blackboardLayout = view(R.id.rl_blackboard, new View(this));
        statusView = view(R.id.tv_msg_sender, new TextView(this));
        contentScroll = view(R.id.scrollview_content, new ScrollView(this));
    }

    protected void initSecondaryIcons() {
        setSwitchImg();
        updateAKeyIcon();
    }

    protected void afterDraftRestored() {
        if (inputEditText != null) inputCache = getInputText();
    }

    protected void onInitDataFinished() {
        refreshServerBan();
    }

    protected void bindBaseItemListeners() {
        bindClickListeners();
    }

    protected void bindExtraItemListeners() {
    }

    protected void bindMoreItemListeners() {
    }

    protected void bindShareListener() {
    }

    protected void setArticleClickListener() {
    }

    protected void setVoteClickListener() {
    }

    protected void setupCardClickListener() {
    }

    protected void initFastDownListener() {
        if (messageList != null) messageList.addOnScrollListener(new androidx.recyclerview.widget.RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(androidx.recyclerview.widget.RecyclerView rv, int dx, int dy) {
                firstVisiblePosition = messageList.getFirstVisiblePosition();
            }
        });
    }

    /** Sync events reach the list only while the screen is shown. */
    protected boolean canHandleSyncEvent() {
        return !isOnPaused;
    }

    protected boolean canResendMessage() {
        return !AccountManager2.getInstance().isOffServerModel();
    }

    protected boolean checkJoinStatus() {
        return group != null && group.isJoined();
    }

    protected boolean isAtBottom() {
        return messageList == null || messageAdapter == null
                || messageList.getLastVisiblePosition() >= messageAdapter.getItemCount() - 1;
    }

    /** True while only the messages of one member (sessionKey) are shown. */
    protected boolean isSessionKeyValid() {
        return !TextUtils.isEmpty(sessionKey);
    }

    protected void setAttentionMode(boolean on) {
        attention = on ? "attention" : "";
        if (blackboardSwitch != null) blackboardSwitch.setSelected(on);
    }

    protected void handleMsgPoolAfterSend(ChatMessage msg, boolean scroll) {
        if (chatPresenter == null) return;
        chatPresenter.justReplaceThisMsg(msg);
        if (scroll) chatPresenter.jumpToMessageListBottom();
    }

    protected void handleSpecialOperation(ChatMessage message) {
        openFile(message);
    }

    protected void openByOtherApp(ChatMessage message) {
        openFile(message);
    }

    protected void checkSdCardAvailable(ChatMessage message, Object tag) {
        if (!android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())) {
            getIBaseActivity().showToast(getString(R.string.chat_no_storage));
            return;
        }
        openFile(message);
    }

    protected void hideMessage(ChatMessage message) {
        if (chatPresenter != null) chatPresenter.removeMessage(message);
    }

    /** Forwards message as it is to another chat. */
    protected void transmitMessage(ChatMessage message, Object tag) {
        prepareForward(message, tag);
    }

    /** Recalls a message this account sent. */
    protected void withdrawMessage(ChatMessage message) {
        List<String> ids = new ArrayList<>();
        ids.add(message.getUniqueId());
        MessageManager.getInstance().destroyMessagesRemotely(getWith(), chatType, ids).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).as(bindAutoDispose())
                .subscribe(r -> {
                    if (!"success".equals(r)) getIBaseActivity().showToast(r);
                    else if (chatPresenter != null) chatPresenter.removeMessage(message);
                },
                        e -> getIBaseActivity().showToast(getString(R.string.op_timeout)));
    }

    protected void onClearUnstableChatOp(ChatMessage message) {
        hideMessage(message);
    }

    protected void onKeepChatRecordOp(ChatMessage message) {
        notifyDataChanged();
    }

    protected void openCardMessage(ChatMessage message) {
        if (message.getCardInfo() == null) return;
        Intent intent = new Intent(this, UserInfoActivity.class);
        intent.putExtra("aim_user", message.getCardInfo().name);
        startActivity(intent);
    }

    protected void openVoteMessage(ChatMessage message) {
        Intent intent = new Intent(this, VoteInfoActivity.class);
        intent.putExtra("message_uid", message.getUniqueId());
        startActivity(intent);
    }

    protected void openReviewInfo(ChatMessage message) {
        Intent intent = new Intent(this, ReviewInfoActivity.class);
        intent.putExtra("message_uid", message.getUniqueId());
        startActivity(intent);
    }

    /** The chat's session is gone (its group was destroyed): removes it with its messages and closes. */
    protected void destroyChatSession() {
        SessionManager.getInstance().deleteSession(getWith(), chatType, getIBaseActivity(), true);
        finish();
    }

    protected void showMoreOperations() {
        if (inputBar != null) inputBar.hideFaceView();
    }

    protected void refreshBottomBar() {
        if (inputView != null) inputView.setVisibility(isOnlyReadNow() ? View.GONE : View.VISIBLE);
    }

    protected void refreshSendButton() {
        if (inputView != null) inputView.setEnabled(!offServerMode);
    }

    protected void refreshMessageCount() {
        if (memberCountView != null && group != null) memberCountView.setText("(" + group.getMemberMap().size() + ")");
    }

    protected void refreshMoreIcon() {
        if (moreOpIcon != null) moreOpIcon.setVisibility(View.VISIBLE);
    }

    protected void resetTitleColor() {
        if (titleView != null) titleView.setTextColor(androidx.core.content.ContextCompat.getColor(this, ak.im.R.color.unsec_title_txt_color));
    }

    protected void setEmojiconVisibility(int visibility) {
        if (emojiconTextView != null) emojiconTextView.setVisibility(visibility);
    }

    protected void refreshAiTransformUi() {
        if (aiBarView != null) aiBarView.setVisibility(aiReplyEnabled ? View.VISIBLE : View.GONE);
    }

    protected void logFloatActionAndRefresh() {
        Log.i(TAG, "float action on " + getWith());
        notifyDataChanged();
    }

    /** The subtitle text: status, followed by " (read only)" in read-only mode. */
    protected String getStatusHint(String status) {
        return readOnlyMode ? status + getString(R.string.chat_read_only_suffix) : status;
    }

    /** Reads the chat kind and the message to position on from the intent. */
    protected void initChatView() {
        Intent intent = getIntent();
        String type = intent.getStringExtra("message.prop.chattype");
        if (!TextUtils.isEmpty(type)) chatType = type;
        willPositionMsgId = intent.getStringExtra("will_position_msg_id");
        // a message forwarded to this chat (AkeyChatUtils.handleSelectUsers): sent once, when the list is up
        ChatMessage forward = chatPresenter == null ? null : intent.getParcelableExtra("message.im.key");
        if (forward != null) {
            intent.removeExtra("message.im.key");
            List<Object> to = new ArrayList<>();
            to.add(getWith());
            MessageManager.getInstance().newTransform(this, java.util.Collections.singletonList(forward), null,
                    new ak.im.listener.TransformCallback() {
                        @Override
                        public void onSuccess() {
                            runOnUiThread(() -> chatPresenter.loadMessageFromDatabase(true));
                        }

                        @Override
                        public void onFailed() {
                            runOnUiThread(() -> getIBaseActivity().showToast(getString(R.string.failed)));
                        }
                    }, new ArrayList<>(to), false);
        }
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        initBaseComponents();
        loadEmoticons(); // the title bar in the style of the security mode, with the chat's subtitle
        refreshSecurityView();
    }

    /** Looks up the views of the layout chat that both screens use. Safe to call again. */
    protected void initBaseComponents() {
        if (messageList != null) return;
        titleBodyView = findViewById(R.id.main_head);
        backButton = findViewById(R.id.tv_title_back);
        titleView = findViewById(R.id.tv_title);
        subtitleView = findViewById(R.id.tv_title_status);
        moreOpIcon = findViewById(R.id.iv_other_op);
        akeyIcon = findViewById(R.id.aukey_online_img);
        authIcon = findViewById(R.id.iv_auth);
        messageList = findViewById(R.id.chat_list);
        inputBar = findViewById(R.id.chat_input_layout);
        inputEditText = findViewById(R.id.chat_content);
        inputView = findViewById(R.id.chat_normal_sendbtn);
        burnIcon = findViewById(R.id.destroy_btn);
        burnIconSecondary = findViewById(R.id.iv_noshot);
        hiddenButton = findViewById(R.id.iv_only_read);
        if (inputBar != null) inputBar.setActivity(this);
        chatRootView = view(R.id.root_layout, new View(this));
        netErrorLayout = view(R.id.error_net_view, new View(this));
        feedbackWarningView = view(R.id.feedback_layout, new View(this));
        blackboardSwitch = view(R.id.blackboard_switch_img, new ImageView(this));
        atMessageText = view(R.id.somebody_at_you, new TextView(this));
        aiBarView = view(R.id.iv_ai_robot, new View(this));
        allowIcon = new ImageView(this);
        avatarView = new ImageView(this);
        headerImageView = new ImageView(this);
        toolIconView = new ImageView(this);
        titleIcon = new ImageView(this);
        toolbarIcon = new ImageView(this);
        securityIndicator = new ImageView(this);
        burnModeTextRight = new TextView(this);
        leftTitleView = new TextView(this);
        emojiconTextView = new TextView(this);
        memberCountView = view(R.id.group_member_count, new TextView(this));
        modeSwitchView = new View(this);
        overlayView = new View(this);
        // the quote bar: a text line above the input that carries the quoted message as tag
        pendingView = new TextView(this);
        pendingView.setVisibility(View.GONE);
        if (inputBar != null) inputBar.addView(pendingView, 0);
        audioRecorder = new IRecordAudioViewPresenterImpl(this);
    }

    @Override
    public RecordAudioView getRecordAudioView() {
        if (recordAudioView == null) recordAudioView = new RecordAudioViewImpl(getIBaseActivity());
        return recordAudioView;
    }

    @Override
    public AudioSendTarget getAudioSend() {
        return this;
    }

    @Override
    public int getCancelBound() {
        return 0;
    }

    /** Sends the recorded voice file audioPath of length seconds to the chat. */
    @Override
    public void sendAudioMessage(String audioPath, int length) {
        List<ChatMessage> one = new ArrayList<>();
        one.add(MessageManager.generateOneAudioMessage(MessageManager.generateDefaultAudioMessageBuilder(audioPath, length)
                .setWith(getWith()).setChatType(chatType).setDestroy(burnMode)));
        MessageManager.saveAndSendMessages(one).subscribe(ok -> { }, Throwable::printStackTrace);
        if (chatPresenter != null) chatPresenter.addMessageIntoMessagePool(one.get(0));
    }

    /** While the hold-to-talk view shows, the touches on the record button go to the recorder. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (inputBar != null && inputBar.isVoiceViewVisible()) {
            stopClickedAudio();
            if (event.getAction() == MotionEvent.ACTION_DOWN && audioRecorder.recordFlag() == 1) {
                audioRecorder.handleRecordDownEvent(event);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                audioRecorder.handleRecordUpEvent(event);
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                audioRecorder.handleTouchEvent(event);
            }
        }
        return super.onTouchEvent(event);
    }

    protected void bindClickListeners() {
        if (backButton != null && !backButton.hasOnClickListeners()) backButton.setOnClickListener(v -> finish()); // the group chat's own first
        if (titleView != null) titleView.setOnClickListener(v -> {
            if (chatPresenter != null) chatPresenter.jumpToMessageListBottom();
        });
        // the small tool bar: pictures and videos of the gallery, a photo taken now, a video taken now
        View gallery = findViewById(R.id.image_sml_btn);
        if (gallery != null) gallery.setOnClickListener(v -> AkeyChatUtils.startSelectImageActivity(getIBaseActivity(), null));
        View photo = findViewById(R.id.photo_sml_btn);
        if (photo != null) photo.setOnClickListener(v -> takePicture());
        View video = findViewById(R.id.video_sml_btn);
        if (video != null) video.setOnClickListener(v -> AkeyChatUtils.startVideoRecord(getIBaseActivity()));
    }

    /** Burn after reading and no-shot switches: pressing one sets the mode, pressing it again clears it. */
    protected void initBurnIcons(ImageView burn, ImageView noShot) {
        if (burn != null) burn.setOnClickListener(v -> switchBurnMode("burn_after_read"));
        if (noShot != null) noShot.setOnClickListener(v -> switchBurnMode("antiShot"));
    }

    private void switchBurnMode(String mode) {
        if (isBurnForbidden()) return;
        burnMode = mode.equals(burnMode) ? "" : mode;
        setSwitchImg();
    }

    /** Hides the read-only switch where the screen has no read-only mode. */
    protected void initHiddenButton(ImageView button) {
        if (button != null && !isOnlyReadNow()) button.setVisibility(View.GONE);
    }

    /** Shows the burn icons selected for the current burn mode. */
    protected void setSwitchImg() {
        if (burnIcon != null) burnIcon.setSelected("burn_after_read".equals(burnMode));
        if (burnIconSecondary != null) burnIconSecondary.setSelected("antiShot".equals(burnMode));
    }

    protected void initTopic() {
        topic = null;
    }

    /** Shows the AKey icon while the AKey is in security mode. */
    protected void updateAKeyIcon() {
        if (akeyIcon != null) akeyIcon.setVisibility(AKeyManager.isSecurity() ? View.VISIBLE : View.GONE);
    }

    protected void notifyDataChanged() {
        if (messageAdapter != null) messageAdapter.notifyDataSetChanged();
    }

    protected String getInputText() {
        return inputEditText == null ? "" : inputEditText.getText().toString();
    }

    protected void setInputText(String text) {
        inputEditText.setText(text);
        inputEditText.setSelection(inputEditText.getText().length());
    }

    protected void clearHint() {
        if (inputEditText != null) inputEditText.setHint("");
    }

    /** Shows or hides the quote bar; its tag keeps the message being answered. */
    protected void setQuoteVisibility(boolean visible, ChatMessage message) {
        pendingView.setTag(visible ? message : null);
        pendingView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Puts message in the quote bar, named by its sender's name. */
    protected void showMessagePreview(ChatMessage message, String senderName, boolean withFlag) {
        if (pendingView instanceof TextView) {
            String content = message.getContent() == null ? "" : message.getContent();
            ((TextView) pendingView).setText((TextUtils.isEmpty(senderName) ? "" : senderName + ": ") + content);
        }
        setQuoteVisibility(true, message);
    }

    protected boolean isTranslateEnabled() {
        return translateConfig != null && translateConfig.getHadSetLan();
    }

    /**
     * False when translation takes over this send: the text then goes out after it has been
     * translated. Without a translate config, or with sending translation off, it is sent as it is.
     */
    protected boolean checkTranslateBeforeSend(String text) {
        return !(isTranslateEnabled() && translateConfig.getOpenSent() && TextUtils.isEmpty(getInputText()));
    }

    /** Sends text (and its translation, if any) without a quote; attention: the group's attention mode ("attention" or ""). */
    protected void sendTextContent(String translated, String text, String destroy, boolean clearInput, String attention) {
        sendTextMessageInternal(translated, text, null, destroy, clearInput, attention);
    }

    protected void sendTextMessageInternal(String translated, String text, ChatMessage replyMsg, String destroy,
                                           boolean clearInput, String attention) {
        ChatMessage msg = MessageManager.generateOneTextMessage(text, chatType, getWith(), destroy, replyMsg, null);
        if (!TextUtils.isEmpty(translated)) msg.setContent_translate(translated);
        msg.setmAttention(attention);
        if (atUsers != null && !atUsers.isEmpty()) { // the members picked with @ in a group
            List<String> jids = new ArrayList<>();
            for (User u : atUsers) jids.add(u.getJID());
            msg.setmBeAtJidsList(jids);
        }
        List<ChatMessage> one = new ArrayList<>();
        one.add(msg);
        MessageManager.saveAndSendMessages(one).subscribe(ok -> { }, Throwable::printStackTrace);
        if (chatPresenter != null) chatPresenter.addMessageIntoMessagePool(msg);
        if (clearInput) {
            inputEditText.setText("");
            setQuoteVisibility(false, null);
        }
        onMessageSent(msg);
    }

    /** The menu a long press on message offers, as operation codes the screens handle. */
    protected Observable<ArrayList<MsgLongClickMenuItem>> getLongClickMenuItems(ChatMessage message) {
        return Observable.fromCallable(() -> {
            ArrayList<MsgLongClickMenuItem> items = new ArrayList<>();
            String type = message.getType();
            boolean text = "text".equals(type);
            items.add(new MsgLongClickMenuItem(0, getString(R.string.chat_menu_reply)));
            if (text) items.add(new MsgLongClickMenuItem(2, getString(R.string.chat_menu_copy)));
            items.add(new MsgLongClickMenuItem(5, getString(R.string.chat_menu_forward)));
            items.add(new MsgLongClickMenuItem(6, getString(R.string.chat_menu_delete)));
            if ("send_message".equals(message.getDir()) && canRecall(message))
                items.add(new MsgLongClickMenuItem(7, getString(R.string.chat_menu_recall)));
            if (text && !"send_message".equals(message.getDir()) && ak.im.sdk.manager.UserManager.getInstance().isSupportAiTranslate())
                items.add(new MsgLongClickMenuItem(22, getString(R.string.chat_menu_translate)));
            if ("image".equals(type)) items.add(new MsgLongClickMenuItem(18, getString(R.string.chat_menu_emoticon)));
            if (message.getAttachment() != null && !text) items.add(new MsgLongClickMenuItem(10, getString(R.string.chat_menu_save)));
            if (message.getAttachment() != null) {
                // the cloud-drive classifier exists in the chat with oneself only (ChatActivity.initData)
                if (miyunClassifier != null) items.add(new MsgLongClickMenuItem(13, getString(R.string.chat_menu_classify)));
                items.add(new MsgLongClickMenuItem(17, getString(R.string.chat_menu_open_other)));
            }
            if (isGroupChat() && message.getFrom() != null) { // remove the sender, as the member menus allow it: the
                // owner anyone (his own message: the group ends), a manager the plain members
                Group g = ak.im.sdk.manager.GroupManager.getInstance().getGroupBySimpleName(
                        ak.im.sdk.manager.GroupManager.getInstance().getSimpleNameByGroupname(getWith()));
                String me = AccountManager2.getInstance().getUsername(), from = message.getFrom().split("@")[0];
                if (g != null && (g.isOwner(me) || g.isManager(me) && !g.isOwnerOrManager(from)))
                    items.add(new MsgLongClickMenuItem(11, getString(R.string.kick_member)));
            }
            if (isGroupChat() && "recv_message".equals(message.getDir()) && message.getFrom() != null) { // the sender on or off my special attention list
                Group g = ak.im.sdk.manager.GroupManager.getInstance().getGroupBySimpleName(ak.im.sdk.manager.GroupManager.getInstance().getSimpleNameByGroupname(getWith()));
                if (g != null) items.add(new MsgLongClickMenuItem(9, getString(g.isMemberInAttentionList(message.getFrom()) ? R.string.cancel_attention_list : R.string.add_attention_list)));
            }
            return items;
        });
    }

    /** A popup list of items at view; a choice goes to onMessageMenuItemSelected. */
    protected void showLongClickPopup(ArrayList<MsgLongClickMenuItem> items, View view, ChatMessage message) {
        if (items == null || items.isEmpty()) return;
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(0xff333333);
        for (MsgLongClickMenuItem item : items) {
            TextView tv = new TextView(this);
            tv.setText(item.getContent());
            tv.setTextColor(0xffffffff);
            tv.setPadding(32, 20, 32, 20);
            tv.setOnClickListener(v -> {
                if (popupWindow != null) popupWindow.dismiss();
                onMessageMenuItemSelected(message, item, view);
            });
            list.addView(tv);
        }
        if (popupWindow != null) popupWindow.dismiss();
        popupWindow = new PopupWindow(list, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAsDropDown(view, 0, 0, Gravity.CENTER);
    }

    /** True (and a toast) when the operation needs the server while the account is in off-server mode. */
    protected boolean checkServerOff(int opType) {
        boolean needsServer = opType == 5 || opType == 7 || opType == 13 || opType == 14 || opType == 19 || opType == 22;
        if (needsServer && AccountManager2.getInstance().isOffServerModel()) {
            getIBaseActivity().showToast(getString(R.string.chat_server_off));
            return true;
        }
        return false;
    }

    /** A click that ends a long press, or follows another within half a second, is ignored. */
    protected boolean isIgnoreClick() {
        long now = System.currentTimeMillis();
        boolean ignore = now - lastClickTime < 500;
        lastClickTime = now;
        return ignore;
    }

    protected void copyToClipboard(String content) {
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("message", content));
        getIBaseActivity().showToast(getString(R.string.hint_copy_success));
    }

    protected void confirmDeleteLocalMessage(ChatMessage message) {
        new AlertDialog.Builder(this).setMessage(R.string.dialog_delete_local_msg)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    MessageManager.getInstance().delMessageByUniqueId(message.getUniqueId());
                    if (chatPresenter != null) chatPresenter.removeMessage(message);
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    /** Sends message again after the user agrees. */
    protected void showResendConfirmDialog(ChatMessage message) {
        new AlertDialog.Builder(this).setMessage(R.string.chat_resend_confirm)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    List<ChatMessage> one = new ArrayList<>();
                    one.add(message);
                    MessageManager.saveAndSendMessages(one).subscribe(ok -> notifyDataChanged(), Throwable::printStackTrace);
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * Opens the chat picker to forward message (tag: the tapped part, e.g. one article).
     */
    protected void prepareForward(ChatMessage message, Object tag) {
        AkeyChatUtils.prepareTransmitMsg(message, this);
    }

    /**
     * Has the server's AI translation translate message (into the session's chosen language, else the user's own)
     * and shows the translation under it. The list shows received messages' translations only with the session's
     * receiving translation on: it is switched on first.
     */
    protected void translateMessage(ChatMessage message, View view) {
        if (translateConfig == null || TextUtils.isEmpty(message.getContent())) return;
        TranslateConfigData config = translateConfig;
        message.setTranslateStatus(1);
        if (messageAdapter != null) messageAdapter.changeTranslateMessageStatus(message.getUniqueId());
        Observable.fromCallable(() -> {
            if (!config.getOpenRcv()) SessionManager.getInstance().changeSessionTranslateConfig(this, config, 2, true).blockingFirst();
            return ((ak.smack.TranslateSentLanIQ) ak.im.sdk.manager.XMPPConnectionManager.Companion.getInstance().sendIQDirectly(
                    new ak.smack.TranslateSentLanIQ(config, message.getContent(), message.getUniqueId(), config.getTranslateToLan()))).getMResponse();
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(r -> {
                    boolean ok = r.getResult().getReturnCode() == 0 && r.getTransInfoRespsonse().getTranRes()
                            == com.asim.protobuf.Akeychat.TranslateResultType.TranslateSucceeded;
                    if (ok) message.setContent_translate(r.getTransInfoRespsonse().getTranslation());
                    message.setTranslateStatus(ok ? 2 : 3);
                    if (messageAdapter != null) messageAdapter.changeTranslateMessageStatus(message.getUniqueId());
                }, e -> {
                    Log.w(TAG, "translate failed " + e.getMessage());
                    message.setTranslateStatus(3);
                    if (messageAdapter != null) messageAdapter.changeTranslateMessageStatus(message.getUniqueId());
                });
    }

    protected String getQrCodeUri(ChatMessage message) {
        if (message.getAttachment() == null) return null;
        String src = message.getAttachment().getSrcUri();
        return TextUtils.isEmpty(src) ? null : src;
    }

    /** The image messages of the list, for the image preview. */
    protected List<ChatMessage> getAllImageMessage() {
        List<ChatMessage> images = new ArrayList<>();
        if (messageAdapter == null) return images;
        for (ChatMessageItem item : messageAdapter.getItems()) {
            Object v = item.getValue();
            if (v instanceof ChatMessage && "image".equals(((ChatMessage) v).getType())) images.add((ChatMessage) v);
        }
        return images;
    }

    protected void markMessageRead(ChatMessage message) {
        if (message == null || !!"send_message".equals(message.getDir())) return;
        List<String> ids = new ArrayList<>();
        ids.add(message.getUniqueId());
        MessageManager.setReadToServer(ids, getWith(), chatType);
        if (chatPresenter != null) chatPresenter.refreshMessageReadStatus(message);
    }

    /** Opens the file of message with the app the system picks. */
    protected void openFile(ChatMessage message) {
        if (message.getAttachment() == null || TextUtils.isEmpty(message.getAttachment().getSrcUri())) return;
        File f = new File(message.getAttachment().getSrcUri());
        if (!f.exists()) {
            getIBaseActivity().showToast(getString(R.string.msg_is_deleted_or_remote_destroied));
            return;
        }
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", f);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, getContentResolver().getType(uri));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, null));
    }

    /** Plays a voice message, on the earpiece when earpiece is true or the phone is held to the ear. */
    protected void playAudioMessage(ChatMessage message, boolean earpiece) {
        stopClickedAudio();
        if (message.getAttachment() == null) return;
        try {
            audioManager.setMode(earpiece ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
            if (mediaPlayer == null) mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(message.getAttachment().getSrcUri());
            mediaPlayer.setOnCompletionListener(mp -> stopClickedAudio());
            mediaPlayer.prepare();
            mediaPlayer.start();
            isAudioPlaying = true;
            if (messageAdapter != null) messageAdapter.setmClickAudioMessageId(message.getUniqueId());
            if (sensorManager != null && proximitySensor != null)
                sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
            markMessageRead(message);
        } catch (Exception e) {
            Log.w(TAG, "play audio failed " + e.getMessage());
            stopClickedAudio();
        }
    }

    protected void stopClickedAudio() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            mediaPlayer.reset();
        }
        isAudioPlaying = false;
        if (sensorManager != null) sensorManager.unregisterListener(this);
        if (audioManager != null) audioManager.setMode(AudioManager.MODE_NORMAL);
        if (messageAdapter != null) messageAdapter.setmClickAudioMessageId(null);
    }

    /** Ends a voice recording that is under way; send sends what was recorded. */
    protected void stopVoiceRecord(boolean send, boolean newThread) {
        if (audioRecorder != null && audioRecorder.isTouchDown()) {
            audioRecorder.setTouchDown(false);
            audioRecorder.stopRecord(send, newThread);
        }
    }

    /** Switches the input bar between typing and holding to talk. */
    protected void onRightAudioClicked(View view) {
        if (inputBar == null) return;
        if (!inputBar.hideVoiceView()) {
            inputBar.hideFaceView();
            inputBar.hideAddMoreView();
            if (inputMethodManager != null && inputEditText != null)
                inputMethodManager.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);
            View voice = inputBar.findViewById(R.id.ll_voice);
            if (voice != null) voice.setVisibility(View.VISIBLE);
        }
    }

    /** Stores message, lists it and sends it to the chat. */
    protected void sendChatMessage(ChatMessage message) {
        List<ChatMessage> one = new ArrayList<>();
        one.add(message);
        MessageManager.saveAndSendMessages(one).subscribe(ok -> { }, Throwable::printStackTrace);
        if (chatPresenter != null) chatPresenter.addMessageIntoMessagePool(message);
    }

    /** The camera takes a photo into captureFile; its result (request 12) goes to the image chooser. */
    protected void takePicture() {
        boolean ask = AkeyChatUtils.handlePermissionDenied(getIBaseActivity(), ResourceUtils.getString(this,
                R.string.boxtalk_request_camera, AKApplication.getAppName()), Manifest.permission.CAMERA, true);
        if (AkeyChatUtils.judgeThePermission(Manifest.permission.CAMERA)) {
            AKApplication.isOpeningExternalApp = true;
            captureFile = new File(FileUtil.genTempFilePath(".jpg"));
            startActivityForResult(AkeyChatUtils.getImageCaptureIntent(this, captureFile), 12);
        } else if (ask) {
            getIBaseActivity().getRxPermissions().request(Manifest.permission.CAMERA).subscribe(granted -> {
                if (granted) takePicture();
            });
        }
    }

    /** An image message of the picture at path, with its thumbnail; layers > 0 with effect: a no-shot image. */
    protected void sendImage(String path, String effect, int layers) {
        ChatMessage m = MessageManager.generateOneImageMessage(path, getWith(), chatType, "", burnMode, layers, null, effect, null);
        AKImageInfo thumb = AkeyChatUtils.generateAKImageThumb(path);
        if (thumb != null) {
            m.getAttachment().setThumbUri(thumb.thumbnailPath);
            m.getAttachment().setWidth(String.valueOf(thumb.width));
            m.getAttachment().setHeight(String.valueOf(thumb.height));
        }
        sendChatMessage(m);
    }

    /** A video message; type 0 for a video taken now, -1 for one of the gallery. */
    protected void sendVideo(String path, String thumbPath, int type) {
        ChatMessage m = MessageManager.generateOneVideoMessage(MessageManager.generateDefaultVideoMessageBuilder(path, thumbPath)
                .setWith(getWith()).setChatType(chatType).setDestroy("antiShot".equals(burnMode) ? "burn_after_read" : burnMode));
        m.getAttachment().setAttType(type);
        sendChatMessage(m);
    }

    /**
     * The results of the pickers the input bar opens: a photo taken (12), a file (13), a video taken (14),
     * gallery pictures and videos (17), a card (26) and a no-shot image (45).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 12 || requestCode == 13) AKApplication.isOpeningExternalApp = false;
        if (resultCode != RESULT_OK) return;
        if (requestCode == 12) {
            if (!getIBaseActivity().checkMediaFile(captureFile)) AkeyChatUtils.startImageChooseActivity(captureFile, getIBaseActivity(), null);
        } else if (requestCode == 13 && data != null) {
            if (!AccountManager2.getInstance().isSupportFileSend()) {
                getIBaseActivity().showToast(R.string.forbidden_send_file);
                return;
            }
            String path = FileUtil.getPath(this, data.getData());
            if (!FileUtil.checkPathValid(path)) {
                getIBaseActivity().showToast(R.string.media_file_does_not);
                return;
            }
            int size = AkeyChatUtils.judgeFileSize(path); // empty or too large: said, not sent
            AkeyChatUtils.handleJudgeFileSizeResult(getIBaseActivity(), size);
            if (size != 0) return;
            sendChatMessage(MessageManager.getInstance().generateOneFileMessage(path, getWith(), chatType, "never_burn", "",
                    null, ImageUtil.isImage(path), false));
        } else if (requestCode == 14 && data != null) {
            sendVideo(data.getStringExtra("video_path_key"), data.getStringExtra("video_thumb_key"), 0);
        } else if (requestCode == 17 && data != null) {
            ArrayList<String> images = data.getStringArrayListExtra("imageUrl");
            ArrayList<String> videos = data.getStringArrayListExtra("videoUrl");
            ArrayList<String> thumbs = data.getStringArrayListExtra("videoThumbUrl");
            if (images != null && !images.isEmpty() && "antiShot".equals(burnMode)) {
                // a no-shot image is one picture, shown in its preview first (request 45)
                if (images.size() > 1) {
                    getIBaseActivity().showToast(R.string.noshot_limit4image);
                    return;
                }
                ChatMessage noShot = new ChatMessage();
                noShot.setUniqueId(StringUtils.genMessageUniqueId());
                Attachment att = new Attachment();
                att.setSrcUri(images.get(0));
                att.setOriginUri(images.get(0));
                att.setAntiShot(1);
                noShot.setAttachment(att);
                MessageManager.addOneMsgIntoTmp(noShot);
                startActivityForResult(new Intent(this, NoShotPreviewActivity.class).putExtra("message.im.key", noShot.getUniqueId()), 45);
                return;
            }
            if (images != null) for (String path : images) sendImage(path, null, 0);
            for (int i = 0; videos != null && i < videos.size(); i++) sendVideo(videos.get(i), thumbs.get(i), -1);
        } else if (requestCode == 26 && data != null) {
            ChatMessageBuilder card = MessageManager.generateDefaultCardMessageBuilder(data.getStringExtra("ucg-n"), null);
            if ("group".equals(data.getStringExtra("select_a_chat"))) card.setCardType("group");
            sendChatMessage(MessageManager.generateOneCardMessage(card.setWith(getWith()).setChatType(chatType)));
        } else if (requestCode == 45 && data != null) {
            ChatMessage noShot = data.getParcelableExtra("no_shot_type_key");
            sendImage(noShot.getAttachment().getOriginUri(), noShot.getAttachment().getNoshotEffect(), noShot.getAttachment().getOriginTextLen());
        }
    }

    /** The earpiece is used while the phone is held to the ear during playback. */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (!isAudioPlaying || audioManager == null) return;
        boolean near = event.values[0] < proximitySensor.getMaximumRange();
        audioManager.setMode(near ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // a message left in the hidden quote bar by prepareForward is not a quote
        if (pendingView != null && pendingView.getVisibility() != View.VISIBLE) pendingView.setTag(null);
        translateConfig = SessionManager.getInstance().getTranslateConfigByWith(getWith(), "group".equals(chatType) ? 2 : 1);
        refreshServerBan();
        updateAKeyIcon();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopClickedAudio();
        stopVoiceRecord(false, false);
    }

    /** The screens' event handlers (@Subscribe) hear the app's events while the screen lives. */
    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!TextUtils.isEmpty(getIntent().getStringExtra("message.prop.chattype"))) chatType = getIntent().getStringExtra("message.prop.chattype");
        ak.im.utils.EventBusUtils.register(this);
    }

    /** A message of this chat received (shown at the end), or one whose state changed (shown anew). */
    @org.greenrobot.eventbus.Subscribe(threadMode = org.greenrobot.eventbus.ThreadMode.MAIN)
    public void onEventMainThread(ak.im.event.ChatMessageFlags event) {
        if (chatPresenter == null) return;
        ChatMessage m = event.message;
        if (m != null && !event.hidden && TextUtils.equals(getWith(), m.getWith()) && !shouldHideMessage(m)
                && chatPresenter.getOneMessageByUid(m.getUniqueId()) == null) {
            chatPresenter.addMessageIntoMessagePool(m);
        } else {
            chatPresenter.handleRefreshEvent(event);
        }
    }

    /** A received message the list (or the image preview) shows unread: it is read now, after the list's layout pass. */
    @org.greenrobot.eventbus.Subscribe(threadMode = org.greenrobot.eventbus.ThreadMode.MAIN_ORDERED)
    public void onEventMainThread(ak.im.event.MessageReadEvent event) {
        if (event.message != null && TextUtils.equals(getWith(), event.message.getWith())) markMessageRead(event.message);
    }

    @Override
    protected void onDestroy() {
        ak.im.utils.EventBusUtils.unregister(this);
        if (popupWindow != null) popupWindow.dismiss();
        stopClickedAudio();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (audioRecorder != null) audioRecorder.destroy();
        super.onDestroy();
    }
}
