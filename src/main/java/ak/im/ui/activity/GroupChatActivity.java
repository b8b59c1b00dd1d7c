/*
 * Runs the group chat screen on top of BaseChatActivity: it resolves the group, shares one
 * GroupChatPresenter as both chatPresenter and messageListPresenter, and wires the input bar,
 * message list listeners and the top banner that shows an @ or attention message. Creation runs
 * initVariables before initData, because initData and every listener read the group and the
 * presenter that initVariables sets. Typing '@' opens a member picker whose result comes back
 * through onActivityResult and is turned into ImageSpan chips; syncAtUsers keeps the inherited
 * atUsers list matched to those chips. Group state changes arrive through a broadcast receiver
 * registered in onResume and through many EventBus handlers, which reload the group field, rebuild
 * the operation grid or call refreshMode. refreshMode keeps a snapshot of the group's speaking
 * rules so the input bar is rebuilt only when one of them changes. onPause saves the unsent text,
 * burn mode and mentioned users as a draft that initData restores.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import ak.im.module.AKSessionBean;
import ak.im.module.AppAction;
import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.module.Group;
import ak.im.module.GroupUser;
import ak.im.module.IMMessage;
import ak.im.module.MsgLongClickMenuItem;
import ak.im.module.Server;
import ak.im.module.TempSaveMessage;
import ak.im.module.User;
import ak.im.modules.dlp.DLPManger;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.DownloadFileManager;
import ak.im.sdk.manager.EmoticonManager;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.NoticeManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.sdk.manager.UserManager;
import app.im.task.DownloadTasks;
import ak.im.ui.view.ChatUtilGridView;
import ak.im.ui.view.MessageListAdapter;
import ak.im.ui.view.TextDrawable;
import ak.im.uitls.AKCAppConfiguration;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.DateUtils;
import ak.im.utils.EventBusUtils;
import ak.im.utils.ExpressionUtils;
import ak.im.utils.FileUtil;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.im.utils.StringUtils;
import ak.im.utils.ValueConvertUtils;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONArray;
import com.asim.protobuf.Akeychat;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import io.reactivex.schedulers.Schedulers;

import ak.im.event.AttentionChangedEvent;
import ak.im.event.GroupMemberOpResultEvent;
import ak.im.event.ChatMessageFlags;
import ak.im.event.ChatMessageWrapper;
import ak.im.event.ComposedGroupAvatarEvent;
import ak.im.event.ContactPair;
import ak.im.event.ContactsRefreshEvent;
import ak.im.event.DescriptionEvent;
import ak.im.event.GroupChangedEvent;
import ak.im.event.GroupEvent;
import ak.im.event.GroupForbiddenBurnEvent;
import ak.im.event.GroupForbiddenCheckMemberInfoEvent;
import ak.im.event.GroupIdentity;
import ak.im.event.GroupInfoChangedEvent;
import ak.im.event.GroupMessageContext;
import ak.im.event.GroupReceiptEvent;
import ak.im.event.GroupSettingsEvent;
import ak.im.event.GroupWrapper;
import ak.im.event.GroupOpHintEvent;
import ak.im.event.KeyValue;
import ak.im.event.ManagerChangedEvent;
import ak.im.event.MemberNickChangedEvent;
import ak.im.event.MembersChangedEvent;
import ak.im.event.NamedTimestamp;
import ak.im.event.PendingMessage;
import ak.im.event.RefreshBanSpeakEvent;
import ak.im.event.RoleChangedEvent;
import ak.im.event.TextWithFlag;
import ak.im.event.ToastEvent;
import ak.im.event.ToggleHolder;
import ak.im.event.UserStatus;

import com.jakewharton.rxbinding2.view.RxView;

import app.presenter.view.IChatView;

import ak.im.res.ActionConstants;
import ak.im.res.BroadcastHelper;
import ak.im.R;

import ak.im.listener.ItemClickListener;

import ak.im.net.ApiObserver;

import app.config.FlavorConfig;

import ak.im.utils.UserNameUtils;

import ak.im.utils.EmojiHandler;

import app.presenter.ChatPresenter;

import app.presenter.GroupChatPresenter;

import ak.im.ui.view.WatermarkDrawable;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.pjsip.pjsua2.app.VoIpManager;

/**
 * Fields such as group, attention, atUsers, sessionKey, burnMode and the views used below are not
 * declared in this class, so they come from BaseChatActivity; this class fills them and reads them
 * across its handlers.
 */
public class GroupChatActivity extends BaseChatActivity implements IChatView {

    /**
     * Snapshot of the group's only-owner-voice rule as last pushed to the input bar; isModeChanged
     * compares it with the live group to decide whether refreshMode has anything to do.
     */
    private boolean statusBanned = false;
    /**
     * Snapshot of whether the current account was banned from speaking when refreshMode last ran.
     */
    private boolean statusBanMe = false;
    /**
     * Snapshot of the only-audio rule as of the last refreshMode run.
     */
    private boolean statusAudio = false;
    /**
     * Set to true in onDestroy; no other shown code reads it.
     */
    private boolean destroyed = false;

    /**
     * Points at the same object as chatPresenter but is typed as GroupChatPresenter so group-only
     * calls such as checkAtMessage and autoSign need no cast.
     */
    private GroupChatPresenter messageListPresenter;
    /**
     * Holds at most one pending consume request: consumeTopMessage disposes the old observer
     * before making a new one, and onDestroy disposes and clears it.
     */
    protected ApiObserver<String> atMessageObserver;

    /**
     * Full banner content built by generateAtTextView; expandBlackboard shows it as is and
     * ellipsizeAtContent cuts the collapsed form out of it.
     */
    private SpannableString fullText;

    /**
     * Real line count of the banner content, measured by ellipsizeAtContent after lifting the
     * max-lines cap; expandBlackboard and adjustBlackboardHeight size the banner from it.
     */
    private int lineCount;

    /**
     * Collapsed banner text: either fullText itself or its cut prefix plus "...";
     * collapseBlackboard shows it.
     */
    private CharSequence ellipsizedText;

    private static final String tag = "GroupChatActivity";

    private View closeBlackboardView;
    /**
     * True while the member picker started for '@' is open, so a second '@' cannot start another
     * picker; onActivityResult resets it for request 23 on every result path.
     */
    private boolean atDialogOpen = false;

    /**
     * One watcher instance is kept so insertAtSpan can remove and re-add the same object around
     * its own setText call.
     */
    private AtTextWatcher atTextWatcher = new AtTextWatcher();

    /**
     * Watches the input box to open the member picker when a lone '@' is typed and to keep atUsers
     * in step with the chips left in the text.
     */
    private class AtTextWatcher implements TextWatcher {
        /**
         * Reflects the text after the previous change; onTextChanged uses it to decide whether to
         * resync atUsers from the spans.
         */
        boolean hasAtSign;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Regular members may not @ anyone when the group hides its member list; owners and
            // managers always may.
            boolean adminOrOwner = group.isOwnerOrManager(AccountManager2.getInstance().getUsername());
            boolean forbidden = group.isMemberHide();
            boolean allowAt = true;
            if (!adminOrOwner && forbidden) {
                allowAt = false;
            }
            // Fires only for a single inserted character that is '@', while no picker is open and
            // mentions are allowed; pasting text that contains '@' has count greater than 1 and so
            // never opens the picker.
            if (start < s.length() && s.charAt(start) == '@' && count == 1 && !atDialogOpen && allowAt) {
                //当前字符是@,需要判断是不是邮件中间的@号
                if (start > 0) {
                    // Example: typing "a@" gives last = 'a', so the method returns without opening
                    // the picker; note that this return also skips the syncAtUsers call below for
                    // this change.
                    char last = s.charAt(start - 1);
                    if (last >= 'A' && last <= 'Z' || last >= 'a' && last <= 'z'
                            || last >= '0' && last <= '9') {
                        Log.w(tag, "maybe email do not trigger @ action");
                        return;
                    }
                }
                // Set before the picker starts so a fast second '@' cannot queue another picker
                // before the result returns.
                atDialogOpen = true;
                Intent intent = new Intent();
                intent.setClass(context, UserListActivity.class);
                intent.putExtra("purpose", "select_a_user_at");
                intent.putExtra("aim_group", group.getSimpleName());
                // Request code 23 is the mention branch handled in onActivityResult, which inserts
                // the chosen users at the cursor.
                startActivityForResult(intent, 23);
            }
            // Rebuilds atUsers from the chips still in the text, so deleting a chip also drops its
            // user from the mention list.
            if (hasAtSign) {
                syncAtUsers(s);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // When no '@' is left anywhere, the list is rebuilt at once from whatever chips
            // remain, which normally empties it.
            if (s.toString().contains("@")) {
                hasAtSign = true;
            } else {
                hasAtSign = false;
                syncAtUsers(s);
            }
        }


    }


    /**
     * Number of content lines the collapsed banner shows: fitSenderLine sets 1 when the sender
     * line wraps and 2 otherwise, and collapseBlackboard and ellipsizeAtContent read it.
     */
    private int maxLines = 2;

    /**
     * Registered in onResume and unregistered in onDestroy; it reacts only to
     * refreshGroupInfoAction for this chat's group.
     */
    private BroadcastReceiver groupChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ActionConstants.refreshGroupInfoAction.equals(action)) {
                String groupName = intent.getStringExtra("aim_group");
                // Broadcasts for other groups are only logged.
                if (groupName != null && groupName.equals(getWith())) {
                    // Reloads the group by its simple name; a null result means the group is gone
                    // or this account left it, so the screen closes.
                    group = GroupManager.getInstance()
                            .getGroupBySimpleName(GroupManager.getInstance().getSimpleNameByGroupname(getWith()));
                    Log.d(tag, "mGroup changed :" + (group != null && group.isPublicOfSign()));
                    if (group == null) {
                        Log.i(tag, "group is destroyed or I have been kicked, so close the chat view");
                        finish();
                    } else {
                        // If the member whose messages are being filtered (sessionKey) is no
                        // longer in the group, the filter is dropped and the title returns to the
                        // group name.
                        if (group.getMemberByJID(sessionKey) == null) {
                            sessionKey = null;
                            setWatchUser(null);
                            refreshTitleName();
                        }
                        Log.w(tag, "refresh msg list for kicking something");
                        // Reloads the pooled messages and rechecks the banner, since membership
                        // changes can change which messages apply.
                        refreshTopMessage(false);
                        String nickName = group.getNickName();
                        if (!titleView.getText().equals(nickName)) {
                            // Title is kept to 12 characters by dealNameWithLimit, the same limit
                            // inflateTitle uses.
                            titleView.setText(StringUtils.dealNameWithLimit(nickName, 12));
                        }
                        // Member and rule changes can change which grid operations appear and what
                        // the input bar allows, so both are rebuilt.
                        refreshOperationGrid();
                        refreshMode();
                    }
                } else {
                    Log.w(tag, "rabbish ignore,groupName:" + groupName);
                }
            }
        }
    };

    /**
     * Builds the chip text for one picked member and inserts it at aimPos; returns the chip length
     * so a caller can chain several inserts, -2 when the text is too long and -3 when no user is
     * found.
     */
    private int insertAtUser(String jid, boolean add6, User mUser, boolean appendReverseAtMark, boolean appendBlank, int aimPos) {
        GroupUser groupUser = group.getMemberByJID(jid);
        User user;
        // With add6 set, the passed mUser is used as is and an extra '@' is prefixed; otherwise
        // the user is looked up in the group by jid.
        if (add6) {
            user = mUser;//此用户不在群组里
        } else {
            user = group.getUserByJid(jid);
        }
        if (user != null) {
            StringBuilder sb = new StringBuilder();
            if (add6) {
                sb.append("@");
            }
            // Example: appendReverseAtMark true, add6 and appendBlank false, group nickname "Tom"
            // gives "@Tom " and a return value of 5.
            if (appendReverseAtMark) {
                sb.append("@");
            }
            if (appendBlank) {
                sb.append(" ");
            }
            // A non-empty group nickname wins over the account nickname.
            if (groupUser != null && !TextUtils.isEmpty(groupUser.getmNickname())) {
                sb.append(groupUser.getmNickname());
            } else {
                sb.append(user.getNickName());
            }
            // The trailing space ends the chip so the next typed word does not join the name.
            sb.append(' ');
            String userNameWithAt = sb.toString();
            // Example: with contentSizeLimit() at 1000 a chip of 5000 or more characters is
            // refused.
            if (userNameWithAt.length() >= AccountManager2.getInstance().contentSizeLimit() * 5) {
                Log.w(tag, "too much content,at cancel");
                return -2;
            } else {
                // atUsers is created lazily because it may still be null when no draft was
                // restored.
                if (atUsers == null) {
                    atUsers = new ArrayList<>();
                }
                // The chip goes in before the user is added so syncAtUsers, triggered by later
                // edits, finds the span for this user.
                insertAtSpan(user, userNameWithAt, aimPos);
                addUserToAtList(user);
                return sb.length();
            }
        }
        Log.w(tag, "cant find user in contacters");
        return -3;
    }


    /**
     * Marks the banner message as consumed on the server by session id, peer and sequence number;
     * on success it clears the notice and, unless the new top-message provider is on, asks the
     * presenter to recheck the banner.
     */
    private void consumeTopMessage(final ChatMessage message) {
        // Only one consume request runs at a time; an earlier one still in flight is disposed
        // first.
        if (atMessageObserver != null) {
            atMessageObserver.dispose();
        }
        atMessageObserver = new ApiObserver<String>() {
            @Override
            public void onComplete() {
                Log.i(tag, "consume at message complete");
            }

            @Override
            public void onError(Throwable throwable) {
                Log.w(tag, "consume at message error");
                throwable.printStackTrace();
            }

            @Override
            public void onNext(String o) {
                NoticeManager.getInstance().clearMessageNotify();
                if (!AKCAppConfiguration.INSTANCE.newTopMessageProvider()) {
                    messageListPresenter.checkAtMessage(false);
                }
                AkeyChatUtils.logNormalAppAction(true, group.getSimpleName(), AppAction.APP_ACTION_72, "", 0L);
            }
        };
        AKSessionBean akb = SessionManager.getInstance().getAKSession(getWith());
        // Without a session bean there is no session id to send, so nothing is requested; the
        // observer built above is then never subscribed.
        if (akb == null) {
            Log.w(tag, "akb is null do not consume check top msg");
            return;
        }
        // The server call runs on the io scheduler and its result is handled on the main thread,
        // since onNext touches the presenter and UI.
        MessageManager.getInstance().consumeOneTopMessageWithRX(akb.getSessionId(), akb.getWith(),
                message.getmSeqNO())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(atMessageObserver);
    }

    /**
     * Adds a user to the mention list once; null users, duplicates by equals and a null list are
     * all ignored.
     */
    private void addUserToAtList(User user) {
        if (user == null) return;
        if (atUsers != null && !atUsers.contains(user)) {
            atUsers.add(user);
        }
    }


    /**
     * Inserts a mention from an avatar long press: always appended at the end of the text with the
     * cursor moved to the end; returns -1 if the user has left the group, -2 if the chip is too
     * long and 0 on success.
     */
    private int insertAtText(String jid, User u) {
        if (!group.isMemberInGroup(u.getName())) {
            Log.w(tag, "user had leave group:" + jid);
            return -1;
        }
        GroupUser groupUser = group.getMemberByJID(jid);
        StringBuilder sb = new StringBuilder();
        sb.append("@");
        if (groupUser != null && !TextUtils.isEmpty(groupUser.getmNickname())) {
            sb.append(groupUser.getmNickname());
        } else {
            sb.append(u.getNickName());
        }

        sb.append(' ');
        String userNameWithAt = sb.toString();
        if (userNameWithAt.length() >= AccountManager2.getInstance().contentSizeLimit() * 5) {
            Log.w(tag, "too much content,at cancel");
            return -2;
        } else {
            if (atUsers == null) {
                atUsers = new ArrayList<>();
            }
            // -1 tells insertAtSpan to append rather than splice at a position.
            insertAtSpan(u, userNameWithAt, -1);
            inputEditText.setSelection(inputEditText.getText().length());
            addUserToAtList(u);
            return 0;
        }
    }

    /**
     * Shows every message held in the presenter's pool and then rechecks which message the top
     * banner should show.
     */
    protected void refreshTopMessage(boolean directRefresh) {
        chatPresenter.displayAllMessageInPool();
        Log.i("TOP MESSAGE", "b refresh");
        messageListPresenter.checkAtMessage(true);
    }


    /**
     * Owners and managers may recall any message; regular members are blocked when the blackboard
     * is forbidden or only the owner may speak, may recall only audio in only-audio mode, and
     * otherwise only their own messages.
     */
    @Override
    protected boolean canRecall(ChatMessage message) {
        if (group == null || message == null) return false;
        String username = AccountManager2.getInstance().getUsername();
        if (group.isOwnerOrManager(username)) {
            return true;
        } else {
            if (group.isForbiddenBlackBoard()) {
                return false;
            }
            if (group.isOnlyOwnerVoice()) {
                return false;
            }
            if (group.isOnlyAudio()) {
                return "audio".equals(message.getType());
            }
            // Compares the sender's bare name, the part before the first '@' of the from address,
            // with this account's username.
            return message.getFrom().split("@")[0].equals(username);
        }
    }

    /**
     * With a valid member filter the title says only that member's messages are shown; otherwise
     * it is the group nickname cut to 10 characters plus "...".
     */
    protected void refreshTitleName() {
        int maxLen = 10;
        if (group != null) {
            if (isSessionKeyValid()) {
                // If the filtered member cannot be found, the title is left as it was.
                if (group.getMemberByJID(sessionKey) != null) {
                    GroupUser gu = group.getMemberByJID(sessionKey);
                    if (gu != null) {
                        String hint = ResourceUtils.getString(context, R.string.only_check_x_msg, gu.getDisplayName());
                        titleView.setText(hint);
                    }
                }
            } else {
                String title = group.getNickName();
                // Example: a 14-character nickname becomes its first 10 characters followed by
                // "...".
                if (title.length() > maxLen) {
                    title = title.substring(0, maxLen) + "...";
                }
                titleView.setText(title);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // Any successful result first folds away the emoji, voice and more panels.
            inputBar.hideFaceView();
            inputBar.hideVoiceView();
            inputBar.hideAddMoreView();
            ChatMessage pendingQuoteMessage = null;
            // A message being quoted is kept as the pending view's tag and is passed along with
            // selected users for request 20.
            if (pendingView.getTag() != null) {
                pendingQuoteMessage = (ChatMessage) pendingView.getTag();
            }
            switch (requestCode) {
                case 20:
                    AkeyChatUtils.handleSelectUsers(getIBaseActivity(), data, pendingQuoteMessage);
                    break;
                case 23:
                    //@某人操作
                    ArrayList<String> strList = data.getStringArrayListExtra("aim_user_list");
                    // An empty selection only reopens typing; the '@' the user typed is kept.
                    if (strList.size() == 0) {
                        Log.w(tag, "select user count is 0");
                        atDialogOpen = false;
                        return;
                    }
                    // Removes the typed '@' and starts inserting where it was; each insert returns
                    // its length to move the position on. Example: "hi @" with cursor 4 becomes
                    // "hi ", aimPos is 4, "@Tom " goes in at 3, aimPos becomes 9 and the next chip
                    // goes in at 8.
                    int aimPos = deleteAtCharBeforeCursor();
                    for (int i = 0; i < strList.size(); i++) {
                        int result = insertAtUser(strList.get(i), false, null, true, false, aimPos - 1);
                        // The first refused or unknown user stops the loop; chips already inserted
                        // stay.
                        if (result < 0) break;
                        aimPos += result;
                    }
                    atDialogOpen = false;
                    break;
            }
        } else if (requestCode == 23) {
            // A cancelled picker still has to clear the flag, or no later '@' would open it again.
            atDialogOpen = false;
        }
    }


    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public boolean isBlackBord() {
        // Attention mode is stored as the string "attention"; the empty string means normal mode.
        return "attention".equals(attention);
    }

    @Override
    public String getDisplayName() {
        return group == null ? "" : group.getNickName();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception during setup is logged and the screen closes instead of crashing.
        try {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.chat);
            init();
        } catch (Exception e) {
            Log.i(tag, tag + " onCreate");
            AkeyChatUtils.logException(e);
            finish();
        }


    }

    private void init() {
        // initVariables must run first: it resolves the group and builds the presenter that
        // initData uses.
        initVariables();
        initData();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initData() {


        initChatView();
        String sourceText = inputEditText.getText().toString();
        inputEditText.setSelection(sourceText.length(), sourceText.length());
        inputEditText.setText(sourceText);

        initBurnIcons(burnIcon, burnIconSecondary);
        initHiddenButton(hiddenButton);

        blackboardSwitch.setVisibility(View.VISIBLE);
        // Clicks are delayed 200 ms and then toggle between normal ("") and attention mode; any
        // other attention value is left alone, but the input bar and list still refresh.
        RxView.clicks(blackboardSwitch).delay(200, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new ApiObserver<Object>() {
            @Override
            public void onError(Throwable throwable) {
                throwable.printStackTrace();
            }

            @Override
            public void onNext(Object o) {
                if ("".equals(attention)) {
                    setAttentionMode(true);
                    getIBaseActivity().showToast(ResourceUtils.getString(GroupChatActivity.this, R.string.attention_msg_mode));
                } else if ("attention".equals(attention)) {
                    setAttentionMode(false);
                    getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.general_msg_mode));
                }
                boolean isOwnerOrManager = group.isOwnerOrManager(AccountManager2.getInstance().getUsername());
                boolean isOwner = group.isOwner(AccountManager2.getInstance().getUsername());

                // Recomputed here because the 0x1000 flag depends on attention mode, which has
                // just changed.
                int inputFlags = computeInputFlags();
                inputBar.refreshInputBar(inputFlags, isOwnerOrManager, isOwner);
                refreshMessages();
            }
        });
        moreOpIcon.setVisibility(View.VISIBLE);

        moreOpIcon.setOnClickListener(this::onGroupInfoClick);
        akeyIcon.setOnClickListener(this::onMoreClick);
        // The back button goes through onSpecialAttentionClick, which first leaves a member
        // filter, then special attention mode, and only then closes.
        backButton.setOnClickListener(v -> onSpecialAttentionClick(v));
        toolbarIcon.setOnClickListener(this::onGroupDetailClick);
        findViewById(R.id.chat_voice_btn).setOnClickListener(voiceButtonListener);
        bindClickListeners();
        closeBlackboardView.setOnClickListener(this::onTopMessageClick);
        // Send button: checks the security mode, empty text, translation and sensitive words, then
        // sends the text, split into chunks when longer than the content size limit.
        inputView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Text can be sent only while AKeyManager reports security mode.
                if (!AKeyManager.isSecurity()) {
                    Log.w(tag, "normal mode ,forbidden send msg");
                    getIBaseActivity().showToast(ResourceUtils.getString(GroupChatActivity.this.context, R.string.no_sec_mode_forbidden_send_msg));
                    return;
                }
                String sendData = AkeyChatUtils.checkTextBeforeSend(inputEditText.getText().toString());
                Log.debug(tag, "send nessage is " + sendData);
                if (TextUtils.isEmpty(sendData)) {//为空时提示‘消息不能为空’
                    getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.can_not_send_empty));
                    return;
                }
                //翻译功能，判断是否需要翻译， 是否开启了翻译功能
                if (!checkTranslateBeforeSend(sendData)) {
                    Log.i(tag,"toTranslateSendMsg");
                    return;
                }
                //处理翻译文本
                String translateValue = "";
                // With outgoing translation on and a non-empty input, the checked text is kept as
                // translateValue and the body becomes getInputText(); a non-empty translateValue
                // also turns off the chunk splitting below.
                if (isTranslateEnabled() && (translateConfig != null && translateConfig.getOpenSent()) && !TextUtils.isEmpty(getInputText())) {
                    translateValue = sendData;
                    sendData = getInputText();
                }
                try {
                    //检查敏感词
                    if (AccountManager2.getInstance().checkSensitive(sendData)){
                        getIBaseActivity().showToast(R.string.lng_sensitive_text_fobid_send_info);
                        return;
                    }
                    // isGroup is reused as the loop flag: each pass sends one chunk and the loop
                    // ends when the remainder fits or antiShot mode stops it.
                    isGroup = true;
                    String attention = GroupChatActivity.this.attention;
                    // Sending in attention mode and sending text that starts with '@' are each
                    // logged as their own app action.
                    if ("attention".equals(attention)) {
                        AkeyChatUtils.logNormalAppAction(true, group.getSimpleName(), AppAction.APP_ACTION_70, "", 0L);
                    }
                    if (sendData != null && sendData.startsWith("@")) {
                        AkeyChatUtils.logNormalAppAction(true, group.getSimpleName(), AppAction.APP_ACTION_71, "", 0L);
                    }

                    while (isGroup) {
                        ChatMessage pendingMessageToUse = null;
                        // Each chunk goes out as a reply to the quoted message when one is
                        // pending, or as plain text otherwise.
                        if (pendingView.getTag() != null) {
                            pendingMessageToUse = (ChatMessage) pendingView.getTag();
                        }
                        if (sendData.length() > AccountManager2.getInstance().contentSizeLimit() && TextUtils.isEmpty(translateValue)) {
                            // The four characters just before the limit are passed to string2Asii;
                            // its result decides where the cut lands so a character is not split
                            // across two chunks.
                            String ss = sendData.substring(AccountManager2.getInstance().contentSizeLimit() - 4, AccountManager2.getInstance().contentSizeLimit());
                            int specialCharacterIndex = StringUtils.string2Asii(ss);
                            if (specialCharacterIndex == 4) {
                                //可能是emoji表情，取截取位置及后一位字符,如果是emoji表情，应该后移一位
                                String specialCharacterGot = StringUtils.string2Unicode(sendData.substring(AccountManager2.getInstance().contentSizeLimit() - 1, AccountManager2.getInstance().contentSizeLimit()));
                                // d83d and d83c are UTF-16 high surrogates; when the character at
                                // limit - 1 is one, the cut moves back one so the whole surrogate
                                // pair goes to the next chunk. Example: limit 1000 sends 999
                                // characters and keeps the rest.
                                if ("d83d".equals(specialCharacterGot) || "d83c".equals(specialCharacterGot)) {
                                    if (pendingMessageToUse != null) {
                                        sendTextMessageInternal(translateValue, sendData.substring(0, AccountManager2.getInstance().contentSizeLimit() - 1), pendingMessageToUse
                                                , burnMode, true, attention);
                                        sendData = sendData.substring(AccountManager2.getInstance().contentSizeLimit() - 1, sendData.length());
                                    } else {
                                        sendTextContent(translateValue, sendData.substring(0, AccountManager2.getInstance().contentSizeLimit() - 1)
                                                , burnMode, true, attention);
                                        sendData = sendData.substring(AccountManager2.getInstance().contentSizeLimit() - 1, sendData.length());
                                    }
                                    //后一位是emoji，后移一位，再截取
                                } else {
                                    if (pendingMessageToUse != null) {
                                        sendTextMessageInternal(translateValue, sendData.substring(0, AccountManager2.getInstance().contentSizeLimit()), pendingMessageToUse
                                                , burnMode, true, attention);
                                        sendData = sendData.substring(AccountManager2.getInstance().contentSizeLimit(), sendData.length());
                                    } else {
                                        sendTextContent(translateValue, sendData.substring(0, AccountManager2.getInstance().contentSizeLimit())
                                                , burnMode, true, attention);
                                        sendData = sendData.substring(AccountManager2.getInstance().contentSizeLimit(), sendData.length());
                                    }
                                }
                            } else {
                                // Otherwise the cut is limit - 4 + index; example: limit 1000 and
                                // index 2 send the first 998 characters.
                                if (pendingMessageToUse != null) {
                                    sendTextMessageInternal(translateValue, sendData.substring(0, AccountManager2.getInstance().contentSizeLimit() - 4 + specialCharacterIndex), pendingMessageToUse
                                            , burnMode, true, attention);
                                    sendData = sendData.substring(AccountManager2.getInstance().contentSizeLimit() - 4 + specialCharacterIndex, sendData.length());
                                } else {
                                    sendTextContent(translateValue, sendData.substring(0, AccountManager2.getInstance().contentSizeLimit() - 4 + specialCharacterIndex)
                                            , burnMode, true, attention);
                                    sendData = sendData.substring(AccountManager2.getInstance().contentSizeLimit() - 4 + specialCharacterIndex, sendData.length());

                                }
                            }
                            // In antiShot burn mode only the first chunk is sent; the loop stops
                            // after the toast and the input is cleared below, so the rest of the
                            // text is not sent.
                            if ("antiShot".equals(burnMode)) {
                                getIBaseActivity().showToast(R.string.noshot_limit4words);
                                isGroup = false;
                            }
                        }
                        else {
                            isGroup = false;
                            if (pendingMessageToUse != null) {
                                sendTextMessageInternal(translateValue, sendData, pendingMessageToUse
                                        , burnMode, true, attention);
                            } else {
                                sendTextContent(translateValue, sendData, burnMode, true, attention);
                            }
                        }
                    }
                    // After sending, the input and every saved draft list for this chat are
                    // cleared and any quote preview is closed.
                    inputEditText.setText("");
                    clearHint();
                    TempSaveMessage.getInstance().getTempSaveMapList().remove(getWith());
                    TempSaveMessage.getInstance().getTempSaveForBurnList().remove(getWith());
                    TempSaveMessage.getInstance().getTempSaveForAtMessageUserList().remove(getWith());
                    if (pendingView.getTag() != null) {
                        setQuoteVisibility(false, null);
                    }
                } catch (Exception e) {
                    getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.send_message_failure));
                    e.printStackTrace();
                    inputEditText.setText(sendData);
                    if (pendingView.getTag() != null) {
                        setQuoteVisibility(false, null);
                    }

                }
            }


        });
        refreshOperationGrid();
        initSecondaryIcons();

        // These two extras set the member filter and special attention mode; they must be read
        // before refreshMessageList(true) applies them to the presenter.
        sessionKey = getIntent().getStringExtra("watch_sb_msg_key");
        specialAttentionMode = getIntent().getStringExtra("watch_special_attention_key");

        // Restores the draft saved in onPause: text with cursor at the end, burn mode and
        // mentioned users.
        CharSequence s = TempSaveMessage.getInstance().getTempSaveMapList().get(getWith());
        if (s != null) {
            inputEditText.setText(s);
            inputEditText.setSelection(s.length(), s.length());
            String burnChanged = TempSaveMessage.getInstance().getTempSaveForBurnList().get(getWith());
            if (burnChanged != null) {
                burnMode = burnChanged;
                setSwitchImg();
            } else {
                TempSaveMessage.getInstance().getTempSaveForBurnList().remove(getWith());
            }
            List<User> users = TempSaveMessage.getInstance().getTempSaveForAtMessageUserList().get(getWith());
            if (users != null) {
                // The saved list is used directly as atUsers, so later edits change the list the
                // draft store holds.
                atUsers = (ArrayList<User>) users;
            } else {
                TempSaveMessage.getInstance().getTempSaveForAtMessageUserList().remove(getWith());
            }
        } else {
            TempSaveMessage.getInstance().getTempSaveMapList().remove(getWith());
        }
        initSubViews();
        // The watcher is added after the draft is restored, so restoring the text fires no '@'
        // handling.
        inputEditText.addTextChangedListener(atTextWatcher);

        initFastDownListener();
        initTopic();
        // isInit is true only for this first load.
        refreshMessageList(true);
        inputBar.handleSecondLineToolIcon("group");
    }

    private void initVariables() {
        initBaseComponents();
        // The group comes from the "aim_group" extra, which holds the group's simple name.
        group = GroupManager.getInstance().getGroupBySimpleName(getIntent().getStringExtra("aim_group"));
        if (AccountManager2.getInstance().isSupportGroupWatermark())
            refreshWatermark();

        blackboardSwitch = findViewById(R.id.blackboard_switch_img);
        atMessageText = findViewById(R.id.somebody_at_you);
        blackboardLayout = findViewById(R.id.rl_blackboard);
        closeBlackboardView = findViewById(R.id.iv_close_blackboard);
        // A null group closes the screen and returns before the presenter is built.
        if (group == null) {
            Log.w(tag, "group is null finish activity");
            finish();
            return;
        }
        // One presenter fills both roles so list loading and group actions share filter and pool
        // state.
        GroupChatPresenter mPresenter = new GroupChatPresenter(this, this, getIBaseActivity(), group);
        chatPresenter = mPresenter;
        messageListPresenter = mPresenter;
        messageListPresenter.willPositionMsgId = willPositionMsgId;
    }


    private boolean isOwnerOrManager() {
        return group.isOwnerOrManager(UserManager.getInstance().getUserMe().getName());
    }

    private boolean isModeChanged() {
        // Any one of the four rules differing from the snapshot, including off-server mode, counts
        // as a change.
        return statusBanned != group.isOnlyOwnerVoice() || statusAudio != group.isOnlyAudio() ||
                statusBanMe != group.isMemberBanSpeak(AccountManager2.getInstance().getUsername())
                || offServerMode != AccountManager2.getInstance().isOffServerModel();
    }

    private void onVideoTagClick(View v) {
        ChatMessage msg = (ChatMessage) v.getTag();
        onVideoMessageClick(msg);
    }


    private boolean isMemberInfoForbidden() {
        // Member details stay hidden only for regular members; owners and managers always see
        // them.
        return group.isForbiddenCheckMemInfo() && !isOwnerOrManager();
    }

    /**
     * Opens the message shown in the banner the same way a tap in the list would; types not
     * handled below do nothing.
     */
    private void openAtMessage(@Nullable ChatMessage message) {
        if (message == null) {
            Log.w(tag, "message is null");
            return;
        }
        String type = message.getType();
        // DLP may block showing the source file; the user is only told.
        if (!DLPManger.showDLPSourceFile(message)) {
            showToast(R.string.dlp_message);
            return;
        }
        // Burn-after-read messages open the burn viewer and then press the close view so the
        // banner message is consumed.
        if ("burn_after_read".equals(message.getDestroy())) {
            onLeftBurnImpl(message);
            closeBlackboardView.performClick();
        } else if ("image".equals(type)) {
            onImageMessageClick(message);
        } else if ("audio".equals(type)) {
            playAudioMessage(message, false);
        } else if ("video".equals(type)) {
            onVideoMessageClick(message);
        } else if ("file".equals(type)) {
            onFileMessageClick(message);
        } else if ("card".equals(type)) {
            openCardMessage(message);
        } else if ("muc_vote".equals(type)) {
            openVoteMessage(message);
        }
    }

    /**
     * Rebuilds the extra-operation grid from the server, group and role rules each time group or
     * contact state changes.
     */
    private void refreshOperationGrid() {
        ChatUtilGridView cu = findViewById(R.id.ll_add_operation);
        cu.setGroup(true);
        cu.prepare(getIBaseActivity(), getName(), chatType, AccountManager2.getInstance().isSupportFileSend());
        cu.setChatAllowRedPacket(true);
        ArrayList<Integer> opList = new ArrayList<>();
        if (VoIpManager.getInstance().isSupportVideoMcu()) {
            // Video call needs MCU support, the three-tee video server and visible member info.
            if (!isMemberInfoForbidden() && VoIpManager.getInstance().isThreeTeeVideoServer()) {
                opList.add(ChatUtilGridView.videoCallOp);
            }
        }
        if (!isMemberInfoForbidden()) {
            Server server = AccountManager2.getInstance().getServer();
            if (server != null && server.isAudioMcu()) {
                opList.add(ChatUtilGridView.voiceCallOp);
            }
        }
        // Voice call is removed again when the group is not a MUC or the account cannot use MUC
        // audio; && binds tighter than ||, so the second test applies even when group is null.
        if (group != null && !group.isGroupMuc() || !AccountManager2.getInstance().isCanMucAudio()) {
            // The cast selects remove(Object), which removes the value instead of the element at
            // that index.
            opList.remove((Integer) ChatUtilGridView.voiceCallOp);
        }

        // Allowing member votes adds both the vote and the review operations.
        if (group.getAllowMembersVote()) {
            opList.add(ChatUtilGridView.groupVoteOp);
            opList.add(ChatUtilGridView.groupReviewOp);
        }
        if (group.isOpenOfSign()) {
            opList.add(ChatUtilGridView.signOp);
        }
        // Cards may be sent when the group allows it or by owners and managers.
        if (group.isAllowSendCard() || isOwnerOrManager()) {
            opList.add(ChatUtilGridView.sendCardOp);
        }
        cu.refreshOP(opList);
    }

    private void onMoreClick(View view) {
        showMoreOperations();
    }

    /**
     * Opens the video preview, first marking an unread video read locally, in the database and
     * with a read receipt to the server.
     */
    private void onVideoMessageClick(ChatMessage msg) {
        if (msg == null) {
            Log.w(tag, "msg is null do not handle video click");
            return;
        }
        if ("unread".equals(msg.getReadStatus())) {
            msg.setReadStatus("read");
            MessageManager.getInstance().updateReadStatus(msg.getId(), "read");
            chatPresenter.justReplaceThisMsg(msg);
            //发送回执
            ArrayList<String> errorIds = new ArrayList<>();
            errorIds.add(msg.getUniqueId());
            MessageManager.setReadToServer(errorIds, group.getName(), "group");

        }
        // The message is put in the temporary store before only its unique id is passed to the
        // preview.
        MessageManager.addOneMsgIntoTmp(msg);
        Intent preAct = new Intent(context, VideoPreviewActivity.class);
        preAct.putExtra("message.im.key", msg.getUniqueId());
        // Opening is throttled: a second tap within 1000 ms of the last preview does nothing.
        if (System.currentTimeMillis() - lastPreviewTime > 1000) {
            lastPreviewTime = System.currentTimeMillis();
            startActivity(preAct);
        }
    }

    private void onImageTagClick(View view) {
        onImageMessageClick((ChatMessage) view.getTag());
    }

    /**
     * Each group rule sets its own bit for inputBar.refreshInputBar. The off-server state starts
     * at 131072 (0x20000) and the other rules OR in 0x1 up to 0x10000. The 0x1000 bit depends on
     * attention mode as well as the group setting, so the flags must be recomputed whenever
     * attention toggles.
     */
    private int computeInputFlags() {
        // Example: off-server mode, only-audio and this account banned gives 0x20000 | 0x1 |
        // 0x10000 = 196609.
        int inputFlags;
        if (AccountManager2.getInstance().isOffServerModel()) {
            inputFlags = 131072;
        } else {
            inputFlags = 0;
        }
        if (group.isOnlyAudio()) {
            inputFlags |= 0x1;
        }
        if (group.isOnlyOwnerVoice()) {
            inputFlags |= 0x10;
        }
        if (!AKeyManager.isSecurity()) {
            inputFlags |= 0x100;
        }
        if (group.isForbiddenBlackBoard() && "attention".equals(attention)) {
            inputFlags |= 0x1000;
        }
        if (group.isMemberBanSpeak(AccountManager2.getInstance().getUsername())) {
            inputFlags |= 0x10000;
        }
        return inputFlags;
    }


    private void onFileClick(View view) {
        onFileMessageClick((ChatMessage) view.getTag());
    }

    /**
     * Decides, for a failed message only, whether a resend is allowed under the group's current
     * rules or a toast explains why not.
     */
    private void onSentFailedClick(View view) {
        ChatMessage msg = (ChatMessage) view.getTag();
        if (msg.getStatus().equals("error")) {
            Log.i(tag, "group get with :" + msg.getWith());
            Log.i(tag, "group  :" + group.getNickName());
            Log.i(tag, "group isJoin before:" + group.isJoined());
            // Membership is checked first; a group that is not joined gives a send-failure toast.
            boolean joined = checkJoinStatus();
            boolean banned;
            boolean audio;
            if (joined) {
                Log.i(tag, "group isJoin after:" + group.isJoined());
                banned = group.isOnlyOwnerVoice();
                audio = group.isOnlyAudio();
                // In only-owner-voice mode only the owner (not managers) may resend, and in
                // only-audio mode only audio messages may be resent. Example: owner, both rules
                // on, text message gives the select-audio-mode toast.
                if (banned) {
                    if (audio) {
                        if (AccountManager2.getInstance().getUsername().equals(group.getOwner())) {
                            if (!"audio".equals(msg.getType())) {
                                getIBaseActivity().showToast(R.string.group_audio_select_mode_resend);
                            } else {
                                showResendConfirmDialog(msg);
                            }
                        } else {
                            getIBaseActivity().showToast(R.string.group_banned_select_mode);
                        }
                    } else {
                        if (AccountManager2.getInstance().getUsername().equals(group.getOwner())) {
                            showResendConfirmDialog(msg);
                        } else {
                            getIBaseActivity().showToast(R.string.group_banned_select_mode);
                        }
                    }
                } else {
                    if (audio) {
                        if (!"audio".equals(msg.getType())) {
                            getIBaseActivity().showToast(R.string.group_audio_select_mode_resend);
                        } else {
                            showResendConfirmDialog(msg);
                        }
                    } else {
                        showResendConfirmDialog(msg);
                    }
                }
            } else {
                showToast(R.string.send_file_failure);
            }
        }

    }

    /**
     * Shows the key icon to the owner or, for others, when the group is in security mode; with an
     * owner set and neither true the icon is left as it was, and with no owner it is hidden.
     */
    private void updateOwnerVisibility() {
        String owner = group.getOwner();
        if (owner != null) {
            if (AccountManager2.getInstance().getUsername().equals(owner)) {
                akeyIcon.setVisibility(View.VISIBLE);
            } else if (group.isSecurity()) {
                akeyIcon.setVisibility(View.VISIBLE);
            }
        } else {
            akeyIcon.setVisibility(View.GONE);
        }
    }

    private void updateAttentionIcon() {
        // Only normal mode is handled here, with the icon chosen by security mode; in attention
        // mode the icon is not changed.
        if (!TextUtils.equals(attention, "attention") && AKeyManager.isSecurity()) {
            blackboardSwitch.setImageResource(R.drawable.attention_msg_img_unchose);
        } else if (!TextUtils.equals(attention, "attention") && !AKeyManager.isSecurity()) {
            blackboardSwitch.setImageResource(R.drawable.ic_attention_unchose_unse);
        }
    }

    /**
     * Rebuilds atUsers from the UserNameDrawable chips in the text; null text clears the list, and
     * text that is not a SpannableStringBuilder leaves it unchanged.
     */
    private void syncAtUsers(CharSequence s) {
        if (atUsers == null) return;
        if (s == null) {
            atUsers.clear();
            return;
        }
        if (!(s instanceof SpannableStringBuilder)) return;
        SpannableStringBuilder sb = (SpannableStringBuilder) s;
        atUsers.clear();
        ImageSpan[] spans = sb.getSpans(0, s.length(), ImageSpan.class);
        for (int i = 0; i < spans.length; i++) {
            ImageSpan span = spans[i];
            Drawable drawable = span.getDrawable();
            if (drawable instanceof UserNameDrawable) {
                UserNameDrawable userNameDrawable = (UserNameDrawable) drawable;
                String username = userNameDrawable.userName;
                // The chip stores the user's name; members no longer found return null and are
                // skipped by addUserToAtList.
                User u = group.getUserByName(username);
                addUserToAtList(u);
            }
        }
    }

    /**
     * An attachment with no valid local path is queued for download, unless it is already
     * downloading; a downloaded one is marked read if received and then opened.
     */
    private void onFileMessageClick(ChatMessage message) {
        if (message == null) {
            Log.w(tag, "message is null do not handle file click");
            return;
        }
        String path = message.getAttachment().getSrcUri();
        if (!FileUtil.checkPathValid(path)) {
            String uid = message.getUniqueId();
            if (!DownloadFileManager.getInstance().isDownloading(uid)) {
                //下载进入下载队列中
                boolean download = DownloadFileManager.getInstance().addDownloadFileRunnable(message, message.getUniqueId(), this);
                Log.i(tag, "not isDownloading:" + download);
                if (download) {
                    return;
                }
                chatPresenter.justReplaceThisMsg(message);
            } else {
                Log.i(tag, "isDownloading");
            }
        } else {
            if ("recv_message".equals(message.getDir())) {
                markMessageRead(message);
            }
            Log.i(tag, "downloaded and open file");
            // Status is set to "download" in memory at once, persisted on the message handler
            // thread, and the list redrawn.
            message.getAttachment().setFileStatus("download");
            MessageManager.getInstance().executeHandler(() -> updateFileStatus(message));
            notifyDataChanged();
            String akcType = message.getAttachment().getAkcType();
            // A "directory" attachment opens the folder preview, which reads the message from the
            // temporary store by id.
            if ("directory".equals(akcType)) {
                MessageManager.addOneMsgIntoTmp(message);
                AkeyChatUtils.startFolderPreviewActivity(getIBaseActivity(), message.getUniqueId(), null, message.getAttachment().isReadOnly());
            } else {
                openFile(message);
            }
        }
    }

    private void onDestroyGroupClick(View view) {
        destroyChatSession();
    }

    private void onGroupInfoClick(View view) {
        FlavorConfig.isFlavor("boxtalk");
        Intent intent = new Intent();
        intent.putExtra("aim_group", getWith());
        intent.setClass(this, GroupInfoActivity.class);
        startActivity(intent);
    }

    private void onTopMessageClick(View v) {
        // The close view's tag holds the banner message set by generateAtTextView.
        consumeTopMessage((ChatMessage) v.getTag());
    }

    private void onDismissDialogClick(View view) {
        getIBaseActivity().dismissAlertDialog();
    }

    private void onImageMessageClick(ChatMessage msg) {
        if (msg == null) {
            Log.w(tag, "message is null");
            return;
        }
        // Messages that never burn open a gallery of every image message in the chat, starting at
        // the tapped one; burning images open a single preview.
        if ("never_burn".equals(msg.getDestroy())) {
            Intent toImg = new Intent();
            ArrayList<String> list = new ArrayList<>();
            List<ChatMessage> msgs = getAllImageMessage();
            for (ChatMessage msgg : msgs) {
                list.add(msgg.getUniqueId());
            }
            toImg.putStringArrayListExtra("message.im.key", list);
            toImg.putExtra("message.im.key.count", msg);
            toImg.putExtra("unstable_chat", false);
            toImg.setClass(context, ChatImagePreviewActivity.class);
            AkeyChatUtils.startActivityWithoutAnimation(this, toImg);
        } else {
            Intent intent = new Intent();
            MessageManager.addOneMsgIntoTmp(msg);
            intent.putExtra("message.im.key", msg.getUniqueId());
            intent.setClass(context, ImagePreviewActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Opens receipt details only when canBurn says the message is unread and not being destroyed;
     * 1000 ms throttle via lastClickTime.
     */
    private void onReceiptClick(View v) {
        ChatMessage receiptMessage = (ChatMessage) v.getTag();
        if (canBurn(receiptMessage)) {
            Intent receiptIntent = new Intent(context,
                    GroupReceiptDetailsActivity.class);
            MessageManager.addOneMsgIntoTmp(receiptMessage);
            receiptIntent.putExtra("message.im.key", receiptMessage
                    .getUniqueId());
            receiptIntent.putExtra("aim_group", getWith());
            if (System.currentTimeMillis() - lastClickTime > 1000) {
                lastClickTime = System.currentTimeMillis();
                startActivity(receiptIntent);
            }
        }
    }

    /**
     * The Boolean is unboxed, so a null grant result would throw inside the subscriber.
     */
    private static void saveAttachmentIfGranted(ChatMessage msg, Boolean granted) throws Exception {
        if (granted) {
            AkeyChatUtils.saveAsMsgAttachment(msg);
        }
    }

    /**
     * Runs on the io scheduler: a sent message whose local file still exists is uploaded as an
     * emoticon directly; otherwise the image is downloaded first. Returns false when the download
     * fails or no path results.
     */
    private static Boolean downloadAndAddEmoticon(ChatMessage message, String q) throws Exception {
        if (message.getDir().equals("send_message")) {
            String srcUri = message.getAttachment().getSrcUri();
            if (FileUtil.isFileExist(srcUri)) {
                Log.d(tag, "add local ,img is exist");
                EmoticonManager.Companion.getInstance().upLoadToServer(srcUri);
                return true;
            } else {
                Log.d(tag, "add local ,img is not exist");
            }
        }
        boolean isDownSuccess = FileUtil.downloadImageSource(message);
        if (isDownSuccess) {
            String imgPath = FileUtil.getImgPath(message);
            if (TextUtils.isEmpty(imgPath)) {
                Log.d(tag, "img path is empty");
                return false;
            } else {
                Log.d(tag, "start add emoticon ");
                // The ".encr" suffix is 5 characters; example: "a.jpg.encr" becomes "a.jpg".
                if (imgPath.endsWith(".encr")) {
                    int endIndex = imgPath.length() - 5;
                    imgPath = imgPath.substring(0, endIndex);
                }
                // If the plain file is missing the attachment's source URI is uploaded instead.
                if (!FileUtil.isFileExist(imgPath)) {
                    if (message.getAttachment() != null) {
                        imgPath = message.getAttachment().getSrcUri();
                        Log.d(tag, "lwx new path is " + imgPath);
                    }
                }
                EmoticonManager.Companion.getInstance().upLoadToServer(imgPath);
                return true;
            }
        } else {
            Log.d(tag, "download img failed");
        }
        return false;
    }


    /**
     * Long press on an avatar inserts an @ for that member; always returns true so the press
     * counts as handled, even when mentions are refused.
     */
    private boolean onAtUserLongClick(View view) {
        if (group.isOnlyAudio()) {
            Log.w(tag, "had only audio,what do you at?");
            return true;
        }
        // Only owners and managers may @ while only the owner may speak; in only-audio mode nobody
        // may.
        if (group.isOnlyOwnerVoice() && !group.isOwnerOrManager(AccountManager2.getInstance().getUsername())) {
            Log.w(tag, "had only owner voice,what do you at?");
            return true;
        }
        // The user is stored under this fixed tag key, the same key onRightAvatarClick reads.
        User u = (User) view.getTag(-835572091);
        insertAtText(u.getJID(), u);
        return true;
    }

    /**
     * Leaving the screen resets audio mode, frees the proximity sensor, stops playback and
     * recording, and saves or drops the draft.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (null != audioManager) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
        if (null != sensorManager) {
            sensorManager.unregisterListener(this);
        }
        // must stop play audio when closed current chat activity
        if (null != mediaPlayer && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        if (isAudioPlaying) {
            isAudioPlaying = false;
        }
        updateAKeyIcon();
        if (messageAdapter != null && !TextUtils.isEmpty(messageAdapter.getClickAudioMessageId())) {
            stopClickedAudio();
        }
        try {
            // A recording still held down is stopped through the touch-down path and the flag
            // cleared; otherwise it is stopped normally.
            if (audioRecorder.isTouchDown()) {
                stopVoiceRecord(false, true);
                audioRecorder.setTouchDown(false);
            } else {
                stopVoiceRecord(false, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        AKApplication.setsCurrentChatUser(null);
        CharSequence temp = inputEditText.getText();
        // Non-blank text is saved with burn mode and mentions; blank text removes any draft still
        // stored for this chat.
        if (!temp.toString().trim().isEmpty()) {
            TempSaveMessage.getInstance().saveMessage(getWith(), temp, burnMode, atUsers, true);
        } else if (temp.toString().trim().isEmpty() && TempSaveMessage.getInstance().getTempSaveMapList().containsKey(getWith())) {
            TempSaveMessage.getInstance().removeList(getWith());
        } else if (temp.toString().trim().isEmpty() && TempSaveMessage.getInstance().getTempSaveForAtMessageUserList().containsKey(getWith())) {
            TempSaveMessage.getInstance().removeList(getWith());
        }
    }

    /**
     * Runs on a background thread, so refreshListIfReady posts the adapter update to the UI
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(UserStatus event) {
        if (group != null && group.getMemberByName(event.user.getName()) != null)
            refreshListIfReady();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupEvent be) {
        if (group == null || be == null) return;
        int eventType = be.getmEventType();
        String groupSimpleName = be.getmGroupSimpleName();
        if (group.getSimpleName().equals(groupSimpleName)) {
            // Event types 1, 2 and 3 all end this account's presence in the group, so the screen
            // closes.
            if (1 == eventType || 3 == eventType || 2 == eventType) {
                Log.w(tag, "be kicked or exit it finish activity");
                finish();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first drops a member filter and reloads all messages, then leaves special attention
        // mode, and only then goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && isSessionKeyValid()) {
            sessionKey = null;
            setWatchUser(null);
            refreshTitleName();
            chatPresenter.loadMessageFromDatabase(true);
            chatPresenter.pushUpChatRecord();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK && TextUtils.equals("spec_attn_on", specialAttentionMode)) {
            specialAttentionMode = "spec_attn_off";
            refreshMessages();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void playAudioMessageDefault(ChatMessage message) {
        playAudioMessage(message, true);
    }

    @Override
    protected String getWith() {
        // Returns the full group name; getName returns the simple name, and both are null without
        // a group.
        if (group == null) {
            Log.e(tag, "mGroup is null ！");
            return null;
        }
        return group.getName();
    }

    @Override
    protected String getName() {
        if (group == null) {
            Log.e(tag, "mGroup is null ！");
            return null;
        }
        return group.getSimpleName();
    }

    /**
     * msgType is not read: every call shows the destroy-group confirmation.
     */
    @Override
    protected void handleMsgType(int msgType) {
        View.OnClickListener listener = this::onDestroyGroupClick;
        getIBaseActivity().showTIPAlertDialogReverseColor(ResourceUtils.getString(context, R.string.dialog_group_destroy_alert), null, listener);
    }


    /**
     * Runs the action chosen from a message's long-press menu, keyed by item op type; -1 does
     * nothing and checkServerOff may block any action.
     */
    @Override
    protected void onMessageMenuItemSelected(ChatMessage msg, MsgLongClickMenuItem item, View v) {
        int opType = item.getmOpType();
        Log.i(tag, "getmOpType is " + opType);
        if (opType == -1) {
            return;
        }
        if (null != popupWindow) {
            popupWindow.dismiss();
        }
        if (checkServerOff(opType)) return;
        // Op 0 replies and opens the keyboard; op 21 below shows the same preview with the flag
        // set to true and does not request the keyboard. In only-owner-voice mode regular members
        // cannot reply.
        if (opType == 0) {//回复消息
            if (group.isOnlyOwnerVoice()) {
                if (!group.isOwnerOrManager(AccountManager2.getInstance().getUsername())) {
                    Log.i(tag, "reply msg,but only owner voice");
                    return;
                }
            }
            chatPresenter.jumpToMessageListBottom();
            String referMsg = "";
            // The reply header shows the sender's group display name, or nothing if the sender has
            // left.
            if (group.getMemberByJID(msg.getFrom()) != null) {
                GroupUser user = group.getMemberByJID(msg.getFrom());
                if (user != null)
                    referMsg = user.getDisplayName();
            }
            showMessagePreview(msg, referMsg, false);
            inputEditText.requestFocus();
            inputMethodManager.showSoftInput(inputEditText, 0);
        } else if (21 == opType) {
            if (group.isOnlyOwnerVoice()) {
                if (!group.isOwnerOrManager(AccountManager2.getInstance().getUsername())) {
                    Log.i(tag, "reply msg,but only owner voice");
                    return;
                }
            }
            chatPresenter.jumpToMessageListBottom();
            String referMsg = "";
            if (group.getMemberByJID(msg.getFrom()) != null) {
                GroupUser user = group.getMemberByJID(msg.getFrom());
                if (user != null)
                    referMsg = user.getDisplayName();
            }
            showMessagePreview(msg, referMsg, true);
        } else if (2 == opType) {
            copyToClipboard(msg.getContent());
        } else if (5 == opType) {
            Object preRem = v.getTag();
            prepareForward(msg, preRem);
        } else if (6 == opType) {
            confirmDeleteLocalMessage(msg);
        } else if (7 == opType || 19 == opType) {
            Log.d(tag, "destroy,hide message id " + msg.getUniqueId());
            long currTime = DateUtils.getRightTime();

            long duration = currTime - Long.parseLong(msg.getTimestamp());
            // Example: a message sent 6 minutes ago has duration 360000, above 300000, so a toast
            // is shown and nothing is hidden.
            if (19 == opType && duration > (300000)) {
                getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.five_withdraw_hint));
                return;
            }
            hideMessage(msg);
            if (19 == opType) {
                // After withdrawing, confirming the dialog puts the withdrawn text back into the
                // input.
                getIBaseActivity().showAlertDialog(ResourceUtils.getString(context, R.string.withdraw_alart_content), view -> onWithdrawConfirm(msg, view));
            }
        } else if (20 == opType) {
            // Op 20 shows internal message data: id, storage and the attachment dump.
            String attachmentDump = msg.getAttachment() != null ? msg.getAttachment().dumps(true) : "";
            getIBaseActivity().showAlertDialog(msg.getUniqueId() + " " + msg.getMsgStorage() + attachmentDump, this::onDismissDialogClick);
        } else if (8 == opType) {
            Log.i(tag, "only sb  msg");
            // Op 8 filters the list to this sender's messages and turns special attention off.
            sessionKey = msg.getFrom();
            specialAttentionMode = "spec_attn_off";
            refreshMessages();
        } else if (9 == opType) {
            Log.i(tag, "special attention");
            // Add or cancel is chosen by comparing the menu item's text with the two resource
            // strings, so the labels must match; "GroupChatActivity" is the origin that the
            // GroupOpHintEvent handler filters on.
            if (ResourceUtils.getString(context, R.string.add_attention_list).equals(item.getContent())) {
                GroupManager.getInstance().addGroupMemebrIntoSpecialAttentionList(group, msg.getFrom().split("@")[0], "GroupChatActivity");
            } else if (ResourceUtils.getString(context, R.string.cancel_attention_list).equals(item.getContent()))
                GroupManager.getInstance().cancelGroupMemebrIntoSpecialAttentionList(group, msg.getFrom().split("@")[0], "GroupChatActivity");
        } else if (10 == opType) {
            Log.i(tag, "save as");
            // Op 10 saves the attachment, asking for storage permission first when needed.
            if (!chatPresenter.beforeOpCheckMessageAttach(msg, true)) return;
            if (AkeyChatUtils.judgeThePermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
                AkeyChatUtils.saveAsMsgAttachment(msg);
            } else if (AkeyChatUtils.handlePermissionDenied(getIBaseActivity(), ResourceUtils.getString(context, R.string.boxtalk_request_store, AKApplication.getAppName()),
                    "android.permission.WRITE_EXTERNAL_STORAGE", true)) {
                RxPermissions permissions = getIBaseActivity().getRxPermissions();
                Observable<Boolean> request;
                // From Android 13 the media read permissions are requested alongside write.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    request = permissions.request("android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO",
                            "android.permission.WRITE_EXTERNAL_STORAGE");
                } else {
                    request = permissions.request("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");

                }
                request.as(bindAutoDispose()).subscribe(granted -> saveAttachmentIfGranted(msg, granted));
            }
        } else if (11 == opType) {
            if (group != null) {
                String fromName = msg.getFrom().split("@")[0];
                GroupUser groupUser = group.getMemberByName(fromName);
                if (groupUser == null) {
                    getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.not_in_group));
                    return;
                }
                // Choosing this on one's own message shows the owner dialog instead of the
                // kick-member dialog.
                if (AccountManager2.getInstance().getUsername().equals(fromName)) {
                    AkeyChatUtils.showKickOwnerDialog(groupUser, getIBaseActivity(), group.getName());
                } else {
                    AkeyChatUtils.showKickMemberDialog(groupUser, group, getIBaseActivity());
                }
            }
        } else if (12 == opType) {
            // Op 12: a file must be downloaded and an audio heard before the message context
            // opens.
            if ("file".equals(msg.getType()) && !"download".equals(msg.getStatus())) {
                getIBaseActivity().showToast(R.string.first_download);
                return;
            }
            if ("audio".equals(msg.getType()) && "unread".equals(msg.getReadStatus())) {
                getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.first_listen));
                return;
            }
            EventBus.getDefault().post(new GroupMessageContext(this, msg, group));
        } else if (14 == opType) {
            checkSdCardAvailable(msg, v.getTag());
        } else if (15 == opType) {
            String uri = getQrCodeUri(msg);
            if (uri == null) {
                Log.w(tag, "check failed");
            }
            AkeyChatUtils.recogniseQRCode(uri, getIBaseActivity(), this);
        } else if (16 == opType) {
            onKeepChatRecordOp(msg);
        } else if (17 == opType) {
            onClearUnstableChatOp(msg);
        } else if (18 == opType) {
            // Op 18 adds an image as an emoticon: refused under the download limit, without
            // attachment or size, or over maxFileSize; a size that is not a number is also
            // refused.
            if (AccountManager2.getInstance().needLimitDownload()) {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.limit_download_hint));
                return;
            }
            if (msg.getAttachment() == null) {
                Log.d(tag, "download img failed,img getAttachment is empty");
                getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.emoticon_add_failed));
                return;
            }
            if (TextUtils.isEmpty(msg.getAttachment().getSize())) {
                Log.d(tag, "download img failed,img size is empty");
                getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.emoticon_add_failed));
                return;
            }
            try {
                long size = Long.parseLong(msg.getAttachment().getSize());
                if (size > ActionConstants.maxFileSize) {
                    getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.emoticon_choose_out));
                    return;
                }
            } catch (NumberFormatException e) {
                getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.emoticon_add_failed));
                e.printStackTrace();
                Log.d(tag, "download img failed,size is ilg");
                return;
            }

            // The download and upload run on the io scheduler; a false result or an error shows a
            // failure toast on the main thread.
            Observable.just("")
                    .observeOn(Schedulers.io())
                    .subscribeOn(Schedulers.io())
                    .map(q -> downloadAndAddEmoticon(msg, q))
                    .observeOn(AndroidSchedulers.mainThread())
                    .as(bindAutoDispose())
                    .subscribe(new ApiObserver<Boolean>() {
                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                            Log.d(tag, " failed " + e.getMessage());
                            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.emoticon_add_failed));
                        }

                        @Override
                        public void onNext(Boolean aBoolean) {
                            if (!aBoolean) {
                                getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.emoticon_add_failed));
                            }
                        }
                    });

        } else if (22 == opType) {
            translateMessage(msg, v);
        } else if (1 == opType) {
            Log.i(tag, "translate general msg to attention msg");
            // Op 1: flag is true when the item text equals the cancel-attention label.
            setAttentionMsg(((ChatMessage) v.getTag()), item.getContent().equals(ResourceUtils.getString(context, R.string.cancel_atten_msg)));
        }
    }

    /**
     * Asks GroupManager to change a message's attention state behind a progress dialog; a null
     * observable means nothing is sent.
     */
    private void setAttentionMsg(ChatMessage msg, boolean flag) {
        Observable<Integer> observable = GroupManager.getInstance().modifyAttentionMsg(msg, flag);
        if (observable == null) {
            Log.w(tag, "obs is null do not continue");
            return;
        }
        getIBaseActivity().showPGDialog(null, ResourceUtils.getString(context, R.string.please_wait), true);
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver<Integer>() {
                    @Override
                    public void onNext(Integer integer) {
                        getIBaseActivity().dismissPGDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        getIBaseActivity().dismissPGDialog();
                        super.onError(e);
                    }

                    @Override
                    public void onComplete() {
                        // The progress dialog is closed in onNext or onError; completion closes
                        // the alert dialog.
                        getIBaseActivity().dismissAlertDialog();
                    }
                });
    }

    /**
     * Puts the withdrawn message's text back into the input.
     */
    private void onWithdrawConfirm(ChatMessage message, View view) {
        getIBaseActivity().dismissAlertDialog();
        setInputText(message.getContent());
    }

    @SuppressLint("ClickableViewAccessibility")
    private void expandBlackboard() {
        // Over five lines the content scrolls, so touches are passed through to the scroll view
        // (ignoreTouch returns false).
        if (lineCount > 5) {
            contentScroll.setOnTouchListener((view, event) -> ignoreTouch(view, event));
        }
        // One line has nothing more to show.
        if (lineCount == 1) return;
        atMessageText.setText(fullText);
        atMessageText.setLines(lineCount);
        // Height is set after layout so the line height and sender view height are known.
        atMessageText.post(() -> adjustBlackboardHeight());

    }

    // grows the blackboard to show at most five lines of the at message
    private void adjustBlackboardHeight() {
        ViewGroup.LayoutParams layoutParams = blackboardLayout.getLayoutParams();
        // Example: 8 lines show 5, so the height is sender height + 5 × line height + padding.
        int shownLines = lineCount > 5 ? 5 : lineCount;
        int lineHeight = atMessageText.getLineHeight();
        layoutParams.height = statusView.getHeight() + shownLines * lineHeight + blackboardLayout.getPaddingTop() + blackboardLayout.getPaddingBottom();
        blackboardLayout.setLayoutParams(layoutParams);
        statusView.setSelected(true);
    }

    // shortens the sender line with "..." when it wraps past one line
    private void fitSenderLine(StringBuilder sb, String senderName) {
        // Runs posted after setText, when the sender view has a layout to measure.
        statusView.getLayout();
        int senderLines = statusView.getLineCount();
        Log.i(tag, "check lint count:" + senderLines);
        if (senderLines > 1) {
            // Example: second line ends at 30, sb is 40 long and the name 20, so nameEnd = 10 and
            // sb[6, 19) becomes "...".
            int nameEnd = statusView.getLayout().getLineEnd(1) - (sb.length() - senderName.length());
            if (senderName.length() > nameEnd && nameEnd > 3) {
                sb.replace(nameEnd - 3 - 1, senderName.length() - 1, "...");
                statusView.setText(new SpannableString(sb.toString()));
            }
            // A wrapped sender line leaves one content line; otherwise two.
            maxLines = 1;
        } else {
            maxLines = 2;
        }
    }

    private void ellipsizeAtContent() {
        atMessageText.setMaxLines(Integer.MAX_VALUE);
        if ((lineCount = atMessageText.getLineCount()) > maxLines) {
            int lineEnd = atMessageText.getLayout().getLineEnd(maxLines - 1);
            ellipsizedText = new StringBuilder().append(fullText.subSequence(0, lineEnd > 2 ? lineEnd - 2 : 0)).append("...")
                    .toString();
        } else {
            ellipsizedText = fullText;
        }
        collapseBlackboard();
    }

    /**
     * statusView's selected state marks the banner as expanded: tapping the banner only expands
     * it, then opens the message.
     */
    private void onBlackboardClick(ChatMessage message, View view) {
        if (!statusView.isSelected()) {
            expandBlackboard();
        }
        openAtMessage(message);
    }

    /**
     * Tapping the sender line toggles expanded and collapsed before opening the message.
     */
    private void onSenderClick(ChatMessage message, View view) {
        if (statusView.isSelected()) {
            collapseBlackboard();
        } else {
            expandBlackboard();
        }
        openAtMessage(message);
    }

    private void onAtTextClick(ChatMessage message, View view) {
        if (!statusView.isSelected()) {
            expandBlackboard();
        }
        openAtMessage(message);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RefreshBanSpeakEvent p) {
        Log.i(tag, "receive RefreshBanSpeakEvent");
        refreshMode();
    }


    /**
     * Adapter updates must run on the UI thread; with no adapter yet the refresh is dropped.
     */
    private void refreshListIfReady() {
        if (messageAdapter != null) {
            runOnUiThread(() -> refreshMessageList());
            return;
        }
        Log.w(tag, "error staus,give up refresh");
    }

    private void refreshMessageList() {
        messageAdapter.notifyDataSetChanged();
    }

    protected void refreshMessages() {
        refreshMessageList(false);
    }

    /**
     * The special-attention and member filters are pushed into the presenter before loading, so
     * the load uses them.
     */
    protected void refreshMessageList(boolean isInit) {
        Log.i(tag, "new message action refresh message list in g-chat,att:" + attention);
        if (group != null) {
            applySpecialAttentionSwitch(specialAttentionMode);
            setWatchUser(sessionKey);
            refreshTitleName();
            chatPresenter.loadMessageFromDatabase(true, isInit);
            // With the old loading path the list also jumps to the bottom.
            if (AkeyChatUtils.useOldLoadMsg()) {
                messageListPresenter.jumpToMessageListBottom();
            }
        } else {
            Log.w(tag, "error status,do not refresh");
        }

    }

    protected void setWatchUser(String key) {
        ((GroupChatPresenter) chatPresenter).setOnlyWatchSomebody(key);
    }

    private void applySpecialAttentionSwitch(String state) {
        ((GroupChatPresenter) chatPresenter).setmSpecialAttentionSwitch(state);
    }

    @Override
    public void onDestroy() {
        // Everything is in a try so a failure, such as unregistering a receiver that is not
        // registered, still lets super.onDestroy run in finally.
        try {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            if (null != inputMethodManager) {
                Log.d(tag, "hide soft input in mimm is not null");
                inputMethodManager.hideSoftInputFromWindow(inputEditText.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
            destroyed = true;
            unregisterReceiver(groupChangeReceiver);
            if (atMessageObserver != null) {
                atMessageObserver.dispose();
                atMessageObserver = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            super.onDestroy();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A group that no longer exists in GroupManager closes the screen; the return also skips
        // initChatView.
        boolean groupExist = group != null && GroupManager.getInstance().groupExists(group.getName());
        boolean unexist = !groupExist;
        if (group == null || unexist) {
            finish();
            Log.w(tag, "group is null?" + (group == null) + ",group doesn't exist:"
                    + unexist);
            return;
        } else {
            Log.d(tag, "mGroup changed :" + group.isPublicOfSign());
            // Auto sign-in runs only when the group has both auto and open sign-in on.
            if (group.isAutoOfSign() && group.isOpenOfSign()) {
                messageListPresenter.autoSign();
            }
            IntentFilter groupInfoFilter = new IntentFilter();
            groupInfoFilter.addAction(ActionConstants.refreshGroupInfoAction);
            // Paired with unregisterReceiver in onDestroy.
            AkeyChatUtils.registerNewReceiver(this, groupChangeReceiver, groupInfoFilter);
            refreshMode();
            updateOwnerVisibility();
            refreshTitleName();
            updateAKeyIcon();
            AKApplication.setsCurrentChatUser(group.getName());
            // The proximity listener registered here is removed in onPause.
            sensorManager.registerListener(this, proximitySensor,
                    SensorManager.SENSOR_DELAY_NORMAL);

            refreshListIfReady();
        }

        initChatView();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (null != inputMethodManager && null != inputEditText) {
            inputMethodManager.hideSoftInputFromWindow(inputEditText.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    @Override
    protected boolean isOnlyReadNow() {
        // Delegates to GroupManager for this group and account.
        return GroupManager.getInstance().isAllowRemoteDestroy(getWith(), AccountManager2.getInstance().getUsername());
    }

    @Override
    protected boolean isBurnForbidden() {
        // Burn is forbidden only for regular members of a group with burn disabled.
        return group != null && group.isForbiddenBurn() && !group.isOwnerOrManager(AccountManager2.getInstance().getUsername());
    }

    private void onLeftBurnClick(View view) {
        onLeftBurnImpl((ChatMessage) view.getTag());
    }

    /**
     * Opens a received burn-after-read message in the preview or burn viewer, marked "left" and
     * "group" with the group id.
     */
    private void onLeftBurnImpl(ChatMessage msg) {
        if (msg == null) {
            Log.w(tag, "msg is null do not handle left burn click ");
            return;
        }

        String groupId = getWith();
        Intent leftIntent = new Intent();
        leftIntent.putExtra("start_mode_key", true);
        String msgType = msg.getType();
        if ("image".equals(msgType)) {
            leftIntent.setClass(context, ImagePreviewActivity.class);
            leftIntent.putExtra("burn_message_left_or_right_tag", "left");
            leftIntent.putExtra("burn_message_single_or_group_tag", "group");
            leftIntent.putExtra("burn_message_group_tag", groupId);
            leftIntent.putExtra("message.im.key", msg.getUniqueId());

        } else if ("video".equals(msgType)) {
            leftIntent.setClass(context, VideoPreviewActivity.class);
            leftIntent.putExtra("burn_message_left_or_right_tag", "left");
            leftIntent.putExtra("burn_message_single_or_group_tag", "group");
            leftIntent.putExtra("burn_message_group_tag", groupId);
            leftIntent.putExtra("message.im.key", msg.getUniqueId());
        } else {
            if ("audio".equals(msgType)) {
                Attachment audio = msg.getAttachment();
                if (audio == null) {
                    Log.e(tag, "click burn audio >> attachment=null");
                    return;
                }
                String url = audio.getSrcUri();
                // An audio without a valid local file is downloaded instead of opened, unless
                // downloads are limited; either way nothing opens now.
                if (!FileUtil.checkPathValid(url)) {
                    if (AccountManager2.getInstance().needLimitDownload()) {
                        EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.limit_download_hint));
                        return;
                    } else {
                        DownloadTasks.downloadAudio(msg);
                        return;
                    }
                }
            }
            leftIntent.setClass(context, BurnMsgViewActivity.class);
            leftIntent.putExtra("burn_message_left_or_right_tag", "left");
            leftIntent.putExtra("burn_message_single_or_group_tag", "group");
            Log.d(tag, "groupId :" + getWith());
            leftIntent.putExtra("burn_message_group_tag", groupId);
            leftIntent.putExtra("message.im.key", msg.getUniqueId());
        }
        MessageManager.addOneMsgIntoTmp(msg);
        // Shares the 1000 ms throttle with onReceiptClick through lastClickTime.
        if (System.currentTimeMillis() - lastClickTime > 1000) {
            lastClickTime = System.currentTimeMillis();
            startActivity(leftIntent);
        }
    }

    /**
     * Same as onLeftBurnImpl for the account's own sent burn messages, marked "right"; a missing
     * audio file is downloaded without the download-limit check.
     */
    private void onRightBurnClick(View view) {
        ChatMessage msg = (ChatMessage) view.getTag();
        String groupId = getWith();
        Intent rightIntent = new Intent();
        rightIntent.putExtra("start_mode_key", true);
        if (msg.getType().equals("image")) {
            rightIntent.setClass(context, ImagePreviewActivity.class);
            rightIntent.putExtra("burn_message_left_or_right_tag", "right");
            rightIntent.putExtra("burn_message_single_or_group_tag", "group");
            rightIntent.putExtra("burn_message_group_tag", groupId);
            MessageManager.addOneMsgIntoTmp(msg);
            rightIntent.putExtra("message.im.key", msg.getUniqueId());
        } else if (msg.getType().equals("video")) {
            rightIntent.setClass(context, VideoPreviewActivity.class);
            rightIntent.putExtra("burn_message_left_or_right_tag", "right");
            rightIntent.putExtra("burn_message_single_or_group_tag", "group");
            rightIntent.putExtra("burn_message_group_tag", groupId);
            MessageManager.addOneMsgIntoTmp(msg);
            rightIntent.putExtra("message.im.key", msg.getUniqueId());
        } else {
            if ("audio".equals(msg.getType())) {
                Attachment audio = msg.getAttachment();
                if (audio == null) {
                    android.util.Log.e(tag, "click burn audio >> attachment=null");
                    return;
                }
                String url = audio.getSrcUri();
                if (StringUtils.isEmptyString(url) || !FileUtil.isFileExist(url)) {
                    Log.w(tag, "rightBurnClickImpl: no audio file , download...");
                    DownloadTasks.downloadAudio(msg);
                    return;
                }
            }
            rightIntent.setClass(context, BurnMsgViewActivity.class);
            rightIntent.putExtra("burn_message_left_or_right_tag", "right");
            rightIntent.putExtra("burn_message_single_or_group_tag", "group");
            rightIntent.putExtra("burn_message_group_tag", groupId);
            MessageManager.addOneMsgIntoTmp(msg);
            rightIntent.putExtra("message.im.key", msg.getUniqueId());
        }
        if (System.currentTimeMillis() - lastClickTime > 1000) {
            lastClickTime = System.currentTimeMillis();
            startActivity(rightIntent);
        }
    }

    private void onAudioClick(View view) {
        ChatMessage msg = (ChatMessage) view.getTag();
        // The second argument is true only for unread audio.
        playAudioMessage(msg, "unread".equals(msg.getReadStatus()));
    }

    /**
     * Opens a member's profile, or for non-members queries the server first; a logged-out
     * non-member only gets a toast.
     */
    private void onLeftAvatarClick(View v) {
        User user = (User) v.getTag(User.userKeyHash);
        if (user == null) {
            Log.w(tag, "user is null some error happened");
            return;
        }
        // When member info is hidden from regular members, the query only refreshes the stored
        // stranger and posts a UserStatus; no profile opens.
        if (group.isForbiddenCheckMemInfo() && !group.isOwnerOrManager(AccountManager2.getInstance().getUsername())) {
            Log.w(tag, "is not owner or manager and forbidden check member info");
            boolean isMember = group.isMemberInGroup(user.getName());
            boolean isLogouted = "logout".equals(user.getUserStatus());
            if (!isMember && isLogouted) {
                Log.w(tag, "status is logout");
                getIBaseActivity().showToast(R.string.the_account_was_logout);
                return;
            }
            List<String> uNames = new ArrayList<>();
            uNames.add(user.getName());
            UserManager.getInstance().queryStrangerUser(uNames)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .as(bindAutoDispose()).subscribe(new ApiObserver<List<User>>() {
                @Override
                public void onError(Throwable e) {
                    super.onError(e);
                    Log.e(tag, "queryStrangerUser failed user name u.getName()");
                }

                @Override
                public void onNext(List<User> users) {
                    if (users.isEmpty()) {
                        getIBaseActivity().showToast(R.string.the_account_was_logout);
                    } else {
                        Log.i(tag, "queryStrangerUser success user name u.getName()");
                        UserManager.getInstance().addOrUpdateStrangerInRamAndDB(users.get(0));
                        UserStatus us = new UserStatus(false, users.get(0));
                        us.blocked = false;
                        EventBus.getDefault().post(us);
                    }
                }
            });
            return;
        }
        if (group.isMemberInGroup(user.getName())) {
            AkeyChatUtils.startUserInfoActivity(this, user.getJID(), 1, group.getSimpleName());
        } else {
            String logoutModel = "logout";
            if (logoutModel.equals(user.getUserStatus())) {
                Log.w(tag, "status is logout");
                getIBaseActivity().showToast(R.string.the_account_was_logout);
                return;
            }
            ArrayList<String> u = new ArrayList<>();
            u.add(user.getName());
            getIBaseActivity().showPGDialog(R.string.please_wait);
            // The map step runs on the io scheduler so an empty result can be stored as logged out
            // before the UI sees it.
            UserManager.getInstance().queryStrangerUser(u)
                    .subscribeOn(Schedulers.io())
                    .map(strangerUsers -> markStrangerLogout(user, strangerUsers))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ApiObserver<List<User>>() {
                        @Override
                        public void onError(Throwable e) {
                            super.onError(e);
                            getIBaseActivity().dismissPGDialog();
                            Log.w(tag, "query user error:" + user.getName());
                        }

                        @Override
                        public void onNext(List<User> strangerUsers) {
                            getIBaseActivity().dismissPGDialog();
                            if (strangerUsers.isEmpty()) {
                                getIBaseActivity().showToast(R.string.the_account_was_logout);
                                return;
                            }
                            AkeyChatUtils.startUserInfoActivity(GroupChatActivity.this, user.getJID());
                        }
                    });
        }
    }

    /**
     * An empty query result marks the user as logged out and saves them to the database; the list
     * is passed on unchanged.
     */
    private static List<User> markStrangerLogout(User user, List<User> strangerUsers) throws Exception {
        if (strangerUsers.isEmpty()) {
            user.setUserStatus("logout");
            UserManager.getInstance().addOneStrangerOrUpdateInDB(user);
        }
        return strangerUsers;
    }

    private void onRightAvatarClick(View v) {
        // Regular members cannot open profiles in a group that hides member info.
        if (group.isForbiddenCheckMemInfo() && !group.isOwnerOrManager(AccountManager2.getInstance().getUsername())) {
            Log.w(tag, "is not owner or manager and forbidden check my info");
            return;
        }
        User user = (User) v.getTag(-835572091);
        AkeyChatUtils.startUserInfoActivity(this, user.getJID(), 1, group.getSimpleName());
    }

    /**
     * Drawable for a mention chip that keeps the user name, so syncAtUsers can map each chip back
     * to a member.
     */
    class UserNameDrawable extends TextDrawable {
        String userName;

        public UserNameDrawable(Context context, String userName) {
            super(context);
            this.userName = userName;
        }
    }

    /**
     * Builds a chip drawable for atStr, trimmed with "…" to fit the input width, and splices it
     * into the text at insertPos (-1 or past the end means append); the cursor is then set after
     * the chip.
     */
    private ImageSpan insertAtSpan(User user, String atStr, int insertPos) {
        CharSequence emf = inputEditText.getText();
        final String currentStr = emf.toString();
        Paint paint = inputEditText.getPaint();
        int insertFromPos = inputEditText.getSelectionStart();

        if (insertPos >= 0) {
            insertFromPos = insertPos;
        }
        // Fit it into fixed widths
        float atLen = ValueConvertUtils.dip2px(paint.measureText("@  "));
        float s1Len;
        String atStr2 = atStr;
        Rect rect = new Rect();
        paint.getTextBounds(currentStr, 0, insertFromPos, rect);
        int textMaxWidth = inputEditText.getWidth();
        boolean needLineFeed = false;
        boolean wholeWidth = false;
        // Each pass measures the current string and drops its last character while it is at least
        // as wide as the room; the loop runs until the measured bounds fit.
        do {
            paint.getTextBounds(atStr2, 0, atStr2.length(), rect);
            s1Len = paint.measureText(atStr2);
            if (s1Len >= textMaxWidth - atLen) {
                atStr2 = atStr2.substring(0, Math.max(atStr2.length() - 1, 0));
                wholeWidth = true;
                // When the name alone fills the width and the chip is not at the start, a newline
                // is added once before it.
                if (insertFromPos > 0 && !needLineFeed) {
                    textMaxWidth = inputEditText.getWidth();
                    needLineFeed = true;
                }
            }
        } while (textMaxWidth - atLen < rect.width());
        UserNameDrawable drawable = new UserNameDrawable(this, user.getName());
        String str1 = atStr2;
        if (wholeWidth) {
            str1 += "\u2026";
        }
        SpannableString ss = new SpannableString(str1);
        EmojiHandler.handleEmoji(this, ss, inputEditText);

        drawable.setText(ss);
        Rect inputRect = new Rect();
        inputEditText.getLineBounds(0, inputRect);
        drawable.setTextSize(ValueConvertUtils.px2dip(paint.getTextSize()));
        drawable.setTextColor(getResources().getColor(R.color.black_33));
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), rect.height());
        drawable.setTextAlign(Layout.Alignment.ALIGN_CENTER);
        ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
        // The span covers the full atStr, so the text still holds the whole name while the chip
        // may show it cut.
        final SpannableString spannableString = new SpannableString(atStr);
        spannableString.setSpan(span, 0, atStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (needLineFeed) {
            inputEditText.append("\n");
        }
        final SpannableStringBuilder emfBuilder;
        if (emf.length() > 0) {
            if (insertPos > emf.length()) {
                emfBuilder = new SpannableStringBuilder(emf);
                emfBuilder.append(spannableString);
            } else {
                if (insertPos == -1) {
                    emfBuilder = new SpannableStringBuilder(emf);
                    emfBuilder.append(spannableString);
                } else {
                    CharSequence prefix = emf.subSequence(0, insertPos);
                    emfBuilder = new SpannableStringBuilder(prefix);
                    emfBuilder.append(spannableString);
                    emfBuilder.append(emf.subSequence(insertPos, emf.length()));
                }
            }
        } else {
            emfBuilder = new SpannableStringBuilder(spannableString);
        }
        // The watcher is removed during setText so the replacement does not trigger '@' handling;
        // hasAtSign is set so the next edit resyncs atUsers.
        inputEditText.removeTextChangedListener(atTextWatcher);
        atTextWatcher.hasAtSign = true;
        inputEditText.setText(emfBuilder);
        // Example: "@Tom " (5 characters) inserted at 3 puts the cursor at 8.
        int numLines = insertFromPos + spannableString.length();
        inputEditText.addTextChangedListener(atTextWatcher);
        inputEditText.setSelection(numLines);

        return span;
    }

    @Override
    public void refreshTitle() {
        // While a topic is shown its title is kept.
        if (topic != null) return;
        refreshTitleName();
    }

    @Override
    public void dismissPGDialog() {
        getIBaseActivity().dismissPGDialog();
    }

    private void onGroupDetailClick(View view) {
        Intent toGroupDetailIntent = new Intent();
        toGroupDetailIntent.putExtra("aim_group", getWith());
        toGroupDetailIntent.setClass(this, GroupInfoActivity.class);
        startActivity(toGroupDetailIntent);
    }


    @Override
    protected void handleSyncAllFinish() {
        if (group == null) {
            Log.w(tag, "sync all finish mgroup is null finish group chat");
            finish();
            return;
        }
        // A group gone after a full sync closes the screen.
        if (!GroupManager.getInstance().isGroupExist(group.getSimpleName())) {
            Log.w(tag, "group is not exist:" + group.getSimpleName() + ",finish g-c-a");
            finish();
            return;
        }
        Log.i(tag, "handle all sync finish event in group-chat");
        // Sync results are applied only when the list is at the bottom.
        if (isAtBottom()) {
            chatPresenter.handleSyncAllFinishEvent();
        }
    }

    @Override
    protected void refreshInputMode() {
        refreshMode();
    }


    /**
     * Back button handler: clears the member filter first, then leaves special attention, and
     * closes only when neither is active; the local holds isSessionKeyValid().
     */
    private void onSpecialAttentionClick(View view) {
        boolean isSessionKeyEmpty = isSessionKeyValid();
        if (isSessionKeyEmpty) {
            sessionKey = null;
            refreshTitleName();
            refreshMessages();
        } else if (TextUtils.equals(specialAttentionMode, "spec_attn_on")) {
            specialAttentionMode = "spec_attn_off";
            refreshMessages();
        } else {
            getIBaseActivity().closeInput();
            finish();
        }
    }


    /**
     * Time of the last video preview opened, for the 1000 ms throttle in onVideoMessageClick.
     */
    long lastPreviewTime = 0L;

    View.OnLongClickListener messageLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            long currentTime = System.currentTimeMillis();
            // Long presses within 500 ms of the last click are ignored.
            if (currentTime - lastClickTime < 500) {
                Log.w(tag, "frenquently long click ignore");
                return true;
            }
            getIBaseActivity().closeInput();
            Object viewTag = v.getTag();
            // Article items tag their view with article info, so the message comes from the parent
            // view's tag.
            if (viewTag instanceof IMMessage.ArticleMsgInfo) {
                viewTag = ((View) v.getParent()).getTag();
            }
            long st = System.currentTimeMillis();
            ChatMessage msg = (ChatMessage) viewTag;
            // Menu items are built on the io scheduler and the popup shown on the main thread.
            getLongClickMenuItems(msg).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .as(bindAutoDispose())
                    .subscribe(
                            new ApiObserver<ArrayList<MsgLongClickMenuItem>>() {
                                @Override
                                public void onError(Throwable e) {
                                    e.printStackTrace();
                                }

                                @Override
                                public void onNext(ArrayList<MsgLongClickMenuItem> items) {
                                    Log.i(tag, "check time:" + (System.currentTimeMillis() - st));
                                    showLongClickPopup(items, v, msg);
                                }

                                @Override
                                public void onComplete() {
                                }
                            });

            return true;
        }
    };

    View.OnLongClickListener avatarLongClickListener = (View view) -> onAtUserLongClick(view);

    /**
     * Removes the character just before the cursor, the typed '@', and returns the old cursor
     * index; the cursor must be at least 1 or subSequence(0, -1) throws.
     */
    private int deleteAtCharBeforeCursor() {
        int selectedIndex = inputEditText.getSelectionStart();
        CharSequence oa = inputEditText.getText();
        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append(oa.subSequence(0, selectedIndex - 1));
        sb.append(oa.subSequence(selectedIndex, oa.length()));
        // setText here goes through the text watcher as a normal edit.
        inputEditText.setText(sb);
        inputEditText.setSelection(selectedIndex - 1);
        return selectedIndex;
    }

    @Override
    public void clearAtMessageHint() {
        // Hides the banner and clears the at notice for the banner message's sender by bare name.
        blackboardLayout.setVisibility(View.GONE);
        ChatMessage message = (ChatMessage) atMessageText.getTag();
        if (message != null) {
            NoticeManager.getInstance().clearGroupAtMessageNotify(group.getName(), message.getFrom().split("@")[0]);
        }
    }

    /**
     * Fills the top banner: a sender line of quote mark, sender name, a phrase for reply,
     * attention or @, and closing quote, then the content with a type-specific description;
     * nothing happens while a topic is shown or without a message.
     */
    @Override
    public void generateAtTextView(ChatMessage message) {
        if (topic == null && message != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(ResourceUtils.getString(context, R.string.left_rect_quote));
            String from = message.getFrom();
            GroupUser groupUser = group.getMemberByJID(from);
            String senderName;
            // Senders no longer in the group are named from the user store, falling back to the
            // "somebody" string.
            if (groupUser == null) {
                Log.w(tag, "user not in group:" + from);
                User user = UserManager.getInstance().getUserInfoByJid(from);
                if (user != null) {
                    senderName = UserNameUtils.getUserDisplayNameWithoutOrgGroup(user);
                } else {
                    senderName = "";
                }
                if (StringUtils.isEmptyString(senderName)) {
                    senderName = ResourceUtils.getString(context, R.string.somebody);
                }
                sb.append(senderName);
            } else {
                senderName = groupUser.getMainName();
                sb.append(senderName);
            }
            String content = message.getContent();
            String type = message.getType();
            if (!StringUtils.empty(content)) {
                // "replyMe" messages use the reply phrase; cards, articles, web shares and red
                // packets get descriptions, other text has tabs turned to spaces.
                if ("replyMe".equals(message.getReplyInfo())) {
                    sb.append(ResourceUtils.getString(context, R.string.x_at_ref_you));
                    sb.append(ResourceUtils.getString(context, R.string.right_rect_quote));
                    if ("card".equals(type)) {
                        content = ResourceUtils.getString(context, R.string.you_recv_a_card_msg);
                    } else if ("articles".equals(type)) {
                        content = String.format(ResourceUtils.getString(context, R.string.atten_msg_article_hint),
                                message.getArticleTitle());
                    } else if ("webpage".equals(type)) {
                        Akeychat.AKWebShare shareInfo = message.getShareInfo();
                        content = String.format(ResourceUtils.getString(context, R.string.session_share_web_hint),
                                shareInfo.getTitle());
                    } else if ("redpocket".equals(type)) {
                        content = ResourceUtils.getString(context, R.string.ref_get_red_packet);
                    } else {
                        content = content.replaceAll("\\t", " ");
                    }
                } else {
                    if ("attention".equals(message.getmAttention())) {
                        sb.append(" ");
                        sb.append(ResourceUtils.getString(context, R.string.send_a_attention_msg));
                        sb.append(ResourceUtils.getString(context, R.string.right_rect_quote));
                    } else {
                        sb.append(" @ ");
                        sb.append(ResourceUtils.getString(context, R.string.x_at_you));
                        sb.append(ResourceUtils.getString(context, R.string.right_rect_quote));
                    }
                    // Burn-after-read content is never shown in the banner, only a placeholder.
                    if ("burn_after_read".equals(message.getDestroy())) {
                        content = ResourceUtils.getString(context, R.string.this_is_should_burn_msg);
                    } else if ("card".equals(type)) {
                        content = ResourceUtils.getString(context, R.string.get_a_card);
                    } else if ("articles".equals(type)) {
                        content = String.format(ResourceUtils.getString(context, R.string.atten_msg_article_hint),
                                message.getArticleTitle());
                    } else if ("webpage".equals(type)) {
                        Akeychat.AKWebShare shareInfo = message.getShareInfo();
                        content = String.format(ResourceUtils.getString(context, R.string.session_share_web_hint),
                                shareInfo.getTitle());
                    } else {
                        content = content.replaceAll("\\t", " ");
                    }
                }
            }
            if (contentScroll == null) {
                contentScroll = (ScrollView) findViewById(R.id.scrollview_content);
            }
            blackboardLayout.setVisibility(View.VISIBLE);
            if (statusView == null) {
                statusView = (TextView) findViewById(R.id.tv_msg_sender);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                statusView.setBreakStrategy(2);
            }
            statusView.setText(sb.toString());
            String name = senderName;
            // senderName is assigned on several paths and so is not effectively final; the copy
            // lets the lambda use it.
            statusView.post(() -> fitSenderLine(sb, name));
            SpannableString spannable = fullText = ExpressionUtils.getExpressionString(BroadcastHelper.get(), content, 0, 50);
            atMessageText.setText(spannable);
            atMessageText.setMaxLines(2);
            // Measuring and collapsing wait for layout, so the banner first shows at most two
            // lines.
            atMessageText.post(() -> ellipsizeAtContent());
            statusView.setSelected(false);
            blackboardLayout.setOnClickListener(view -> onBlackboardClick(message, view));
            statusView.setOnClickListener(view -> onSenderClick(message, view));
            atMessageText.setOnClickListener(view -> onAtTextClick(message, view));
            // The close view carries the message for onTopMessageClick and the NamedTimestamp
            // handler.
            findViewById(R.id.iv_close_blackboard).setTag(message);
        }
    }

    @Override
    protected void updateMembersIcon() {
        boolean hasTopic = topic != null;
        // The count shows only to owners and managers or when the server allows public counts, and
        // never with a topic. Example: a regular member, public count off, sees no count.
        boolean hideCount = !((isOwnerOrManager() || AccountManager2.getInstance().isPublicDisplayMucroomCount()) && !hasTopic);
        subtitleView.setVisibility(View.VISIBLE);
        if (hideCount) {
            memberCountView.setVisibility(View.GONE);
        } else {
            memberCountView.setVisibility(View.VISIBLE);
            memberCountView.setText("(" + group.getMemberMap().size() + ")");
        }
        subtitleView.setText(getStatusHint(ResourceUtils.getString(context, R.string.chat_set_6)));
    }

    /**
     * Restyles the title bar for security or normal mode; in normal mode it also rebuilds the
     * input bar, where the 0x100 flag is now set.
     */
    @Override
    protected void refreshSecurityView() {
        if (group == null) {
            Log.w(tag, "sorry group is null do not update view");
            return;
        }
        updateOwnerVisibility();
        updateAttentionIcon();
        Log.w(tag, "group is security:" + group.isSecurity() + ",app sec:" + AKeyManager.isSecurity());
        int backWidth = ValueConvertUtils.dipToPX(this, 25.0F);
        int backHeight = ValueConvertUtils.dipToPX(this, 23.0F);
        if (AKeyManager.isSecurity()) {
            titleBodyView.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            int secTitleSelector = R.drawable.sec_title_selector;
            backButton.setBackgroundResource(secTitleSelector);
            Drawable drawable = ContextCompat.getDrawable(this, R.drawable.btn_title_back_selector);
            drawable.setBounds(0, 0, backWidth, backHeight);
            backButton.setCompoundDrawablesRelative(drawable, null, null, null);
            titleView.setTextColor(ContextCompat.getColor(this, R.color.sec_title_txt_color));
            updateMembersIcon();
            moreOpIcon.setImageResource(R.drawable.group_more);
            securityIndicator.setVisibility(View.VISIBLE);
            blackboardSwitch.setBackgroundResource(secTitleSelector);
            moreOpIcon.setBackgroundResource(secTitleSelector);
        } else {
            titleBodyView.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            int unsecTitleSelector = R.drawable.unsec_title_selector;
            backButton.setBackgroundResource(unsecTitleSelector);
            Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_back_white);
            drawable.setBounds(0, 0, backWidth, backHeight);
            backButton.setCompoundDrawables(drawable, null, null, null);
            int unsecTitleTxtColor = R.color.unsec_title_txt_color;
            titleView.setTextColor(ContextCompat.getColor(this, unsecTitleTxtColor));
            subtitleView.setTextColor(ContextCompat.getColor(this, unsecTitleTxtColor));
            moreOpIcon.setImageResource(R.drawable.group_more);
            securityIndicator.setVisibility(View.GONE);
            blackboardSwitch.setBackgroundResource(unsecTitleSelector);
            moreOpIcon.setBackgroundResource(unsecTitleSelector);
            boolean ownerOrManager = group.isOwnerOrManager(AccountManager2.getInstance().getUsername());
            boolean owner = group.isOwner(AccountManager2.getInstance().getUsername());
            int inputFlags = computeInputFlags();
            // Regular members lose their recording when the input bar is rebuilt.
            if (!ownerOrManager) {
                try {
                    stopVoiceRecord(false, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            inputBar.refreshInputBar(inputFlags, ownerOrManager, owner);
            refreshSendButton();
        }
        refreshBottomBar();
        updateAKeyIcon();
    }

    void refreshWatermark() {
        // Shown or cleared by the server setting each time a ToggleHolder event arrives.
        if (AccountManager2.getInstance().isSupportGroupWatermark()) {
            showWatermark();
        } else {
            clearWatermark();
        }
    }

    void clearWatermark() {
        chatRootView.setBackgroundColor(getResources().getColor(R.color.chat_bg));
    }

    // watermark text is the member's name and the last four digits of the phone number
    void showWatermark() {
        String username = AccountManager2.getInstance().getUsername();
        GroupUser groupUser = group.getMemberByName(username);
        String watermarkName = "";
        String phone;
        if (groupUser != null) {
            watermarkName = UserNameUtils.getWatermarkName(groupUser);
            // Example: name "Ann" and phone "5551234" give "Ann - 1234"; numbers shorter than 4
            // digits are used whole.
            phone = groupUser.getUser().getPhone();
        } else {
            User me = UserManager.getInstance().getUserMe();
            if (me != null) {
                phone = me.getPhone();
                watermarkName = UserNameUtils.getWatermarkName(me);
            } else {
                phone = "";
            }
        }
        String watermarkText = watermarkName + " - " + phone.substring(Math.max(phone.length() - 4, 0));
        // Posted so the root view has its size before the bitmap is made.
        chatRootView.post(() -> applyWatermark(watermarkText));
    }

    /**
     * Reuses the background's bitmap when there is one; otherwise makes a blank ARGB_4444 bitmap
     * of the root view's size.
     */
    private void emitBackgroundBitmap(ObservableEmitter<Bitmap> emitter) throws Exception {
        Drawable background = chatRootView.getBackground();
        emitter.onNext(background instanceof BitmapDrawable ? ((BitmapDrawable) background).getBitmap()
                : Bitmap.createBitmap(chatRootView.getWidth(), chatRootView.getHeight(), Bitmap.Config.ARGB_4444));
        emitter.onComplete();
    }

    private void applyWatermark(String watermarkText) {
        // The bitmap is fetched on the io scheduler, then filled with the chat background colour
        // and wrapped in a WatermarkDrawable on the main thread.
        Observable.<Bitmap>create(emitter -> emitBackgroundBitmap(emitter)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver<Bitmap>() {
                    @Override
                    public void onNext(Bitmap bitmap) {
                        new Canvas(bitmap).drawColor(getResources().getColor(R.color.chat_bg));
                        WatermarkDrawable watermarkDrawable = new WatermarkDrawable(GroupChatActivity.this, bitmap, watermarkText);
                        chatRootView.setBackground(watermarkDrawable);
                    }
                });
    }

    @Override
    public void inflateTitle() {
        if (group != null) {
            // Title shows the group avatar and a 12-character nickname.
            GlideImageManager.getInstance().displayGroupAvatar(group, toolbarIcon);
            String nickName = group.getNickName();
            titleView.setText(StringUtils.dealNameWithLimit(nickName, 12));
        }
    }

    public void refreshMode() {
        Log.d(tag, "refresh banned :" + group.isOnlyOwnerVoice() + " audio :" + group.isOnlyAudio() + ",group name is "
                + group.getName());
        // Does nothing when no snapshot rule changed, so repeated events do not rebuild the input
        // bar.
        if (!isModeChanged()) {
            Log.w(tag, "mode is not changed");
            return;
        }
        // Snapshots are taken before the bar is rebuilt; offServerMode is stored last.
        statusBanned = group.isOnlyOwnerVoice();
        statusAudio = group.isOnlyAudio();
        statusBanMe = group.isMemberBanSpeak(AccountManager2.getInstance().getUsername());
        Log.i(tag, "status_banned is " + statusBanned + ",status_audio is " + statusAudio + ",statusBanMe is " + statusBanMe);
        int inputFlags = computeInputFlags();
        boolean ownerOrManager = group.isOwnerOrManager(AccountManager2.getInstance().getUsername());
        boolean owner = group.isOwner(AccountManager2.getInstance().getUsername());
        if (!ownerOrManager) {
            try {
                stopVoiceRecord(false, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        inputBar.refreshInputBar(inputFlags, ownerOrManager, owner);
        offServerMode = AccountManager2.getInstance().isOffServerModel();
    }

    @Override
    public void refreshServerBan() {
        refreshMode();
    }

    @Override
    public void showPGDialog(String title, String message) {
        getIBaseActivity().showPGDialog(title, message);
    }

    @Override
    public void showPGDialog(String title, String message, boolean cancelable) {
        getIBaseActivity().showPGDialog(title, message, cancelable);
    }

    @Override
    public void showToast(int resId) {
        getIBaseActivity().showToast(resId);
    }

    @Override
    public void updateUIAttentionAfterModifiedIt(int position) {
        // Redraws only the one changed row.
        messageAdapter.notifyItemRangeChanged(position, 1);
    }

    @Override
    protected String getCurrentUid() {
        return getWith();
    }

    /**
     * Returning false lets the scroll view handle touches, so the expanded banner scrolls.
     */
    private static boolean ignoreTouch(View v, MotionEvent event) {

        return false;
    }

    private static boolean consumeTouch(View v, MotionEvent event) {
        // Returning true swallows touches, so the collapsed banner does not scroll.
        return true;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void collapseBlackboard() {
        // Touches are swallowed while collapsed and the cut text shown; statusView deselected
        // marks the collapsed state.
        contentScroll.setOnTouchListener((v, event) -> consumeTouch(v, event));
        atMessageText.setText(ellipsizedText);
        atMessageText.setLines(maxLines);
        ViewGroup.LayoutParams layoutParams = blackboardLayout.getLayoutParams();
        int lineHeight = atMessageText.getLineHeight();
        // The collapsed height is the sender line plus maxLines content lines, the padding and 10
        // extra px.
        int heightNeeded = maxLines * lineHeight + blackboardLayout.getPaddingTop() + blackboardLayout.getPaddingBottom();
        layoutParams.height = statusView.getHeight() + heightNeeded + 10;
        blackboardLayout.setLayoutParams(layoutParams);
        statusView.setSelected(false);
    }

    @Override
    protected void onFileViewResult(String result) {
    }

    private static void updateFileStatus(ChatMessage message) {
        // Persists the attachment's source URI or download state under the message id.
        MessageManager.getInstance().updateFileSrcUriOrDownloadStatus(message.getUniqueId(),message.getAttachment());
    }

    @Override
    protected ChatUtilGridView getOperationGridView() {
        return findViewById(R.id.ll_add_operation);
    }

    /**
     * True only when the read status is not "read" and the status is not "on_destroy"; both must
     * be non-null, since a switch on a null String throws.
     */
    private boolean canBurn(ChatMessage receiptMsg) {
        String readStatus = receiptMsg.getReadStatus();
        boolean readChecked = false;
        switch (readStatus) {
            case "read":
                readChecked = false;
                break;
            default:
                readChecked = true;
                break;
        }
        boolean destroyChecked = false;
        String status = receiptMsg.getStatus();
        switch (status) {
            case "on_destroy":
                destroyChecked = false;
                break;
            default:
                destroyChecked = true;
                break;
        }
        return readChecked && destroyChecked;
    }

    @Override
    public void bindListViewAdapter(MessageListAdapter mAdapter) {
        // The base binding runs first, then this screen's listeners are attached.
        super.bindListViewAdapter(mAdapter);
        bindAdapterListeners(mAdapter);
    }

    private void bindAdapterListeners(MessageListAdapter mAdapter) {
        if (mAdapter == null) {
            Log.w(tag, "mAdapter is null implement listener failed");
            return;
        }

        // Long-press menus and avatar @ are bound only when no topic is shown.
        if (topic == null) {
            mAdapter.setmRefHeadLongClickListener(messageLongClickListener);
            mAdapter.setMessageContentLongClickListener(messageLongClickListener);
            mAdapter.setAvatarLongClickListener(avatarLongClickListener);
        }

        // Each click listener first asks isIgnoreClick so ignored clicks do nothing.
        mAdapter.setLeftAvatarClickListener(new ItemClickListener(this){
            @Override
            public void onClick(View view) {
                if (isIgnoreClick()) {
                    return;
                }
                onLeftAvatarClick(view);
            }
        });
        mAdapter.setRightAvatarClickListener(new ItemClickListener(this){
            @Override
            public void onClick(View view) {
                if (isIgnoreClick()) {
                    return;
                }
                onRightAvatarClick(view);
            }
        });
        mAdapter.setSentFailedClickListener(new ItemClickListener(this){
            @Override
            public void onClick(View view) {
                if (isIgnoreClick()) {
                    return;
                }
                onSentFailedClick(view);
            }
        });
        mAdapter.setFileClickListener(new ItemClickListener(this){
            @Override
            public void onClick(View view) {
                if (isIgnoreClick()) {
                    return;
                }
                onFileClick(view);
            }
        });
        mAdapter.setLeftAudioClickListener(new ItemClickListener(this){
            @Override
            public void onClick(View view) {
                if (isIgnoreClick()) {
                    return;
                }
                onAudioClick(view);
            }
        });
        mAdapter.setRightAudioClickListener(new ItemClickListener(this){
            @Override
            public void onClick(View view) {
                if (isIgnoreClick()) {
                    return;
                }
                onRightAudioClicked(view);
            }
        });
        mAdapter.setImageClickListener(new ItemClickListener(this){
            @Override
            public void onClick(View view) {
                if (isIgnoreClick()) {
                    return;
                }
                onImageTagClick(view);
            }
        });
        mAdapter.setVideoClickListener(new ItemClickListener(this){
            @Override
            public void onClick(View view) {
                if (isIgnoreClick()) {
                    return;
                }
                onVideoTagClick(view);
            }
        });
        mAdapter.setRightBurnClickListener(new ItemClickListener(this){
            @Override
            public void onClick(View view) {
                if (isIgnoreClick()) {
                    return;
                }
                onRightBurnClick(view);
            }
        });
        mAdapter.setLeftBurnClickListener(new ItemClickListener(this){
            @Override
            public void onClick(View view) {
                if (isIgnoreClick()) {
                    return;
                }
                onLeftBurnClick(view);
            }
        });
        mAdapter.setmReceiptClickListener(new ItemClickListener(this){
            @Override
            public void onClick(View view) {
                if (isIgnoreClick()) {
                    return;
                }
                onReceiptClick(view);
            }
        });

        setupCardClickListener();

        bindShareListener();

        setArticleClickListener();

        setVoteClickListener();

        // Review and red-packet listeners go on the messageAdapter field rather than the mAdapter
        // parameter.
        messageAdapter.setmReviewClickListener(new ItemClickListener(this) {
            @Override
            public void onClick(View v) {
                if (isIgnoreClick()){
                   return;
                }
                //当前消息的tag
                ChatMessage msg = (ChatMessage) v.getTag();
                openReviewInfo(msg);
            }
        });

        messageAdapter.setRedPacketClickListener(new ItemClickListener(this) {
            @Override
            public void onClick(View v) {
                if (isIgnoreClick()) {
                    return;
                }
                ChatMessage msg = (ChatMessage) v.getTag();
                ak.im.modules.redpacket.RedPackageDetailActivity.start(GroupChatActivity.this, group.getSimpleName(), msg.getRedPacketMessageBody());
            }
        });
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupInfoChangedEvent event) {
        // In attention mode group info changes may change the input rules, so refreshMode runs.
        if (event.group != null && group.getSimpleName().equals(event.group.getSimpleName()) && "attention".equals(attention)) {
            refreshMode();
        }
        if (event.group != null && group.getSimpleName().equals(event.group.getSimpleName())) {
            // For this group the input bar is rebuilt even when refreshMode found no change, and
            // the avatar reloaded.
            inputBar.refreshInputBar(computeInputFlags(), group.isOwnerOrManager(AccountManager2.getInstance().getUsername()),
                    group.isOwner(AccountManager2.getInstance().getUsername()));
            GlideImageManager.getInstance().displayGroupAvatar(group, toolbarIcon);
        }
        initSecondaryIcons();
        updateMembersIcon();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AttentionChangedEvent event) {
        if (event == null) {
            Log.w(tag, "empty event");
            return;
        }
        String with = event.with;
        long seq = event.seqNo;
        boolean isAtt = event.attention;
        // Only attention changes for this chat are applied, by sequence number.
        if (!getWith().equals(with)) {
            Log.w(tag, "akb is null do not handle it");
            return;
        }
        messageListPresenter.modifyAttentionMsg(seq, with, isAtt);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ManagerChangedEvent event) {
        if (group != null && event != null) {
            if (group.getSimpleName().equals(event.groupSimpleName)) {
                String username = AccountManager2.getInstance().getUsername();
                // Mode refreshes only when another user changed this account's role; the group is
                // always reloaded.
                if (!event.operatorJid.equals(username) && event.targetJid.equals(username)) {
                    refreshMode();
                }
            }
        }
        reloadGroup();
    }

    /**
     * Fetches the current group object from GroupManager, which may be null, and rebuilds the
     * grid.
     */
    private void reloadGroup() {
        String simpleName = GroupManager.getInstance().getSimpleNameByGroupname(getWith());
        group = GroupManager.getInstance().getGroupBySimpleName(simpleName);
        refreshOperationGrid();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupWrapper event) {
        reloadGroup();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DescriptionEvent event) {
        // Shows the description in a dialog with a "know" button that closes it.
        getIBaseActivity().showAlertDialog(event.getDes(), ResourceUtils.getString(context, R.string.know), this::onDismissAlertClick, true);
    }

    private void onDismissAlertClick(View view) {
        getIBaseActivity().dismissAlertDialog();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MembersChangedEvent event) {
        updateMembersIcon();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupForbiddenCheckMemberInfoEvent event) {
        updateMembersIcon();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MemberNickChangedEvent event) {
        if (group != null && group.getSimpleName().equals(event.groupSimpleName)) {
            if (messageAdapter != null) {
                messageAdapter.notifyDataSetChanged();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PendingMessage p) {
        // If the message being quoted was the one in this event, the quote preview closes.
        if (p.message == null) return;
        if (pendingView.getTag() != null) {
            ChatMessage msg = (ChatMessage) pendingView.getTag();
            if (p.message.getUniqueId().equals(msg.getUniqueId())) {
                setQuoteVisibility(false, null);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(TextWithFlag event) {
        String with = event.text;
        // Reacts only when this chat's session no longer exists: a flagged event refreshes the
        // list, otherwise the screen closes.
        if (getWith().equals(with) && SessionManager.getInstance().getAKSession(getWith()) == null) {
            if (event.flagged) {
                ChatPresenter p = chatPresenter;
                if (p != null) p.handleRefreshEvent(new ChatMessageFlags(null, false));
            } else {
                finish();
            }
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupIdentity event) {
        String jid = event.getmName();
        String simpleName = event.getmGroupSimpleName();
        // When the event names this account the screen closes; another member's change only
        // redraws the list.
        if (null != group && null != jid && null != simpleName && simpleName.equals(group.getSimpleName())) {
            String username = AccountManager2.getInstance().getUsername();
            if (username.equals(jid)) {
                Log.w(tag, "kicked me finish current chat activity");
                finish();
            } else {
                notifyDataChanged();
            }

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupOpHintEvent event) {
        String hint = event.getmResultHintConet();
        String comes = event.getComes();
        // Hints are shown only when they came from this screen's own requests.
        if (null != hint && "GroupChatActivity".equals(comes)) {
            getIBaseActivity().showToast(hint);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ContactsRefreshEvent event) {
        refreshOperationGrid();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupSettingsEvent event) {
        refreshOperationGrid();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupChangedEvent event) {
        group = GroupManager.getInstance().getGroupBySimpleName(GroupManager.getInstance().getSimpleNameByGroupname(getWith()));
        refreshOperationGrid();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupForbiddenBurnEvent event) {
        // Compares object identity, so an event carrying a fresh copy of the group is ignored.
        if (group == event.getGroup()) {
            initSecondaryIcons();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupMemberOpResultEvent event) {
        if ("GroupChatActivity".equals(event.getComes()) && event.hint != null) {
            getIBaseActivity().showToast(event.hint);
        }

        // After a successful member operation in special attention mode, the mode is left if the
        // list is now empty, and the member filter dropped.
        if ("success".equals(event.result) && "spec_attn_on".equals(specialAttentionMode)) {
            JSONArray ja = group.getmAttentionList();
            if (null == ja || ja.size() == 0) {
                specialAttentionMode = "spec_attn_off";
            }
            sessionKey = null;
            refreshMessages();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(KeyValue event) {
        // Any remote session destroy is passed to the presenter; the banner is cleared only when
        // the key is this group's simple name.
        chatPresenter.handleSessionRemoteDestroy(event);

        String onSyncGroupName = event.key;
        if (group != null && onSyncGroupName != null &&
                group.getSimpleName().equals(onSyncGroupName)) {
            clearAtMessageHint();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupReceiptEvent event) {
        messageAdapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RoleChangedEvent event) {
        messageAdapter.notifyDataSetChanged();
        refreshMessageCount();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ContactPair event) {
        if ("success".equals(event.name))
            refreshMode();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(NamedTimestamp event) {
        if (event == null) {
            Log.w(tag, "empty event");
            return;
        }
        String with = event.name;
        long seq = event.time;
        // The event name is a session id, mapped to a session to compare peers.
        AKSessionBean akb = SessionManager.getInstance().getAKSessionBySessionId(with);
        if (akb == null) {
            Log.w(tag, "akb is null do not handle it");
            return;
        }
        // Acts only while the banner is shown, and only when its message matches both the
        // session's peer and the sequence number.
        if (closeBlackboardView == null || closeBlackboardView.getVisibility() == View.GONE) {
            return;
        }

        Object atMsg = closeBlackboardView.getTag();
        if (atMsg instanceof ChatMessage) {
            ChatMessage atAim = (ChatMessage) atMsg;
            if (atAim.getWith().equals(akb.getWith()) && atAim.getmSeqNO() == seq) {
                messageListPresenter.checkAtMessage(false);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ToggleHolder event) {
        refreshWatermark();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ComposedGroupAvatarEvent event) {
        if (event.getGroup() == group) {
            GlideImageManager.getInstance().displayGroupAvatar(group, toolbarIcon);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ChatMessageWrapper event) {
        ChatMessage chatMessage = event.getChatMessage();
        // The wrapped message is removed from the list through the presenter.
        chatPresenter.removeMessage(chatMessage);
    }

}
