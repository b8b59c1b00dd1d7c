/*
 * Shows one user's profile screen. The user comes from the "aim_user" intent extra, and the screen
 * first decides whether that user is the signed-in account, a roster contact or a stranger. init()
 * loads the User for that mode, binds every view, wires the click handlers, binds the core service
 * and registers the deletion receiver. refreshUserViews() then fills the text and sets which
 * buttons and rows show for the mode, while refreshSecurityState() and refreshVoipVisibility()
 * gate the call buttons. Broadcast receivers, EventBus subscribers and Handler message 1 all route
 * updates back into these refresh methods. They share the user and userMode fields, so init() must
 * run before any refresh.
 */
package ak.im.ui.activity;

import ak.im.service.ConnectionService;

import app.adapter.LabelAdapter;
import app.adapter.OrgDepAdapter;

import ak.im.module.Notice;
import ak.im.module.Role;
import ak.im.module.UnStableCallInfo;
import ak.im.module.User;
import ak.im.modules.display_name.OrgDepartmentManger;
import ak.im.receiver.UnStableChatStatusReceiver;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.RoleManager;
import ak.im.sdk.manager.UnstableChatManager;
import ak.im.sdk.manager.UserManager;
import ak.im.service.AKCoreService;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.CallHelper;
import ak.im.utils.ClickUtils;
import ak.im.utils.EventBusUtils;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.im.utils.StringUtils;
import ak.smack.StrangerQueryResult;
import ak.view.AKeyDialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.asim.protobuf.Akeychat;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;

import io.reactivex.Observable;

import io.reactivex.schedulers.Schedulers;

import io.reactivex.android.schedulers.AndroidSchedulers;

import ak.im.event.ActivityHolder;
import ak.im.event.AddFriendRequestSentEvent;
import ak.im.event.ForbiddenAddFriendEvent;
import ak.im.event.NicknameHolder;
import ak.im.event.PhoneDisplayChangedEvent;
import ak.im.event.RoleChangedEvent;
import ak.im.event.UserStatus;
import ak.im.event.UserWrapper;
import ak.im.event.VoipSupportChangedEvent;

import com.jakewharton.rxbinding2.view.RxView;

import app.presenter.view.UserView;

import kotlin.Unit;

import ak.im.res.ActionConstants;
import ak.im.res.BroadcastHelper;
import ak.im.R;

import app.im.task.AddNickNameTask;

import app.config.FlavorConfig;

import app.presenter.UserInfoPresenterImpl;

import app.presenter.contract.UserInfoPresenter;

import ak.im.net.ApiObserver;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.pjsip.pjsua2.app.VoIpManager;

/**
 * Activity display all contact detail info
 */
public class UserInfoActivity extends SlideBaseActivity
        implements UserView {
    /**
     * Chosen on each init() from the target's user name: USER_MODE_SELF when it equals the
     * signed-in username, USER_MODE_CONTACTER when the roster holds it, otherwise
     * USER_MODE_STRANGER. refreshUserViews() switches on it to decide which buttons and rows
     * appear.
     */
    private int userMode = 0;//contact is 0, stranger is 1, self is 2
    /*
     * user data
     */
    private User user = null;
    /**
     * JID read from the "aim_user" extra. init() closes the screen when it is empty or starts with
     * "operator", and the receivers and click handlers compare against it so they act only on this
     * profile.
     */
    private String targetJid = null;
    private Notice notice = null;
    /**
     * Read from the "group_name_key" extra in init() and passed to the presenter when onEventAsync
     * fetches stranger details.
     */
    private String groupNameKey = null;

    protected ConnectionService coreService = null;//AkeyChat core service
    protected boolean coreBound = false;//is bound to coreservice
    /**
     * coreService is handed to UnstableChatManager when an unstable-chat button is clicked, so it
     * holds a value only after this connection reports; onServiceDisconnected clears it again.
     */
    protected ServiceConnection coreConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i("UserInfoActivity", "connect asimcoreservice  OK");
            coreService = ConnectionService.CoreServiceStub.asInterface(service);
            coreBound = true;
        }

        public void onServiceDisconnected(ComponentName name) {
            coreService = null;
        }
    };

    /**
     * Set only after init() has bound the service and registered userDeletedReceiver. onDestroy()
     * checks it, so a screen that finished early in init() does not unbind or unregister what it
     * never set up.
     */
    private boolean receiversRegistered = false;


    private final int startMode = 1;
    private UserInfoPresenter presenter;
    boolean refreshing = false;


    /**
     * The no-argument Handler uses the looper of the thread that builds the activity, the main
     * thread. Message 1 is how reloadUser and onEventAsync, which runs on an EventBus thread, ask
     * for a full view refresh on the UI thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (1 == msg.what) {
                refreshing = true;
                refreshUserViews();
                refreshing = false;
            }
        }
    };

    /**
     * Closes the profile when a roster-deletion broadcast names the shown user. It is registered
     * in init() and removed in onDestroy(), so unlike the update receiver it keeps listening while
     * the screen is paused.
     */
    private BroadcastReceiver userDeletedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action =
                    intent.getAction();
            if (ActionConstants.rosterDeletedAction.equals(action)) {
                String fromUser = intent.getStringExtra("aim_user");
                // Compared with the full targetJid, so the broadcast has to carry the same JID
                // form as the "aim_user" extra for the screen to close.
                if (fromUser.equals(targetJid))
                    finish();
            }
        }
    };

    /**
     * Registered in onResume() and unregistered in onPause(), so presence and call-state
     * broadcasts are handled only while the screen is in the foreground. A presence change
     * triggers a full refresh, and a destroyed unstable call closes the screen.
     */
    private BroadcastReceiver userUpdateReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            //更新联系人信息
            if (ActionConstants.presenceChangedAction.equals(action)) {
                //获得更新的用户
                String updateUser =
                        intent.getStringExtra("aim_user");
                Log.d("UserInfoActivity", "modify user key,jid:" + updateUser);
                //检测用户是否是当前用户
                User targetUser = UserManager.getInstance().getUserIncontacters(updateUser);
                // The roster lookup gives null for anyone who is not a contact, so a presence
                // broadcast about a stranger stops here without any refresh.
                if (targetUser == null || user == null) {
                    Log.w("UserInfoActivity", "receive some broadcast action,user is null,so return");
                    return;
                }
                // Only a name match replaces the shown user. A presence change for any other
                // contact still falls through and refreshes the views of the current user.
                if (targetUser.getName().equals(user.getName())) {
                    user = targetUser;
                    Log.i("UserInfoActivity", "update user info: " + targetUser.getName());
                } else {
                    Log.i("UserInfoActivity", "update other user info: " + targetUser.getName());
                }
                //执行更新
                refreshUserViews();
                //refresh security state because security is probably changed.
                refreshSecurityState();
                //value of phone num is set in refreshUserViews, so need to refresh again.
                refreshAvatar(user);
                refreshPhoneText();
            } else if (ActionConstants.unstableChatCallStateAction.equals(action)) {
                UnStableCallInfo unStableCallInfo = (UnStableCallInfo) intent.getParcelableExtra(UnStableChatStatusReceiver.EXTRA_CALL_INFO);
                if (unStableCallInfo == null) return;
                String callState = unStableCallInfo.getState();
                // Only the "callstate_destroy" state closes the profile; every other call state is
                // ignored here.
                if (callState.equals("callstate_destroy")) finish();

            }
        }
    };
    /**
     * One subscriber shared by both unstable-chat buttons. init() disposes any previous one before
     * building a new one, and onDestroy() disposes the last one.
     */
    private ApiObserver unstableObserver;
    /**
     * Created once in initLabelList(). refreshLabels() passes the user's labels to it on each
     * refresh.
     */
    private LabelAdapter labelAdapter;

    /**
     * update user to Canceled when user is Canceled, gone when setting to Normal
     */
    private void updateCancelStatus() {
        // Needs a non-null user. The status string is compared with the enum constant's name, so a
        // null status counts as not canceled. For a stranger, a canceled account also hides the
        // add button.
        if (Akeychat.UserStatusType.CANCELEDUSER.name().equals(user.getAccountStatus())) {
            accountStatusText.setVisibility(View.VISIBLE);
            if (userMode == 1) {
                addUserButton.setVisibility(View.GONE);
            }
        } else
            accountStatusText.setVisibility(View.GONE);
    }

    /**
     * Sends a subscription request to targetJid with the user's display name and the verification
     * tip, which is null when none was typed. Any exception is caught and shown as a failure toast
     * instead of reaching the caller.
     */
    private void sendAddUserRequest(String verTip, boolean finishActivity) {
        try {
            Log.i("UserInfoActivity", "adduser tips:" + verTip);
            UserManager.getInstance().createSubscriber(targetJid, user.getDisplayName(), verTip);
            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.add_new_user));
        } catch (Exception e) {
            e.printStackTrace();
            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.add_new_user_failure));
        }
    }

    /**
     * The option icon and the more button are always shown or hidden together.
     */
    private void setMoreVisibility(int v) {
        optionButton.setVisibility(v);
        moreButton.setVisibility(v);
    }

    /**
     * Makes a whole row copy its value text to the clipboard. throttleFirst(200 ms) passes the
     * first tap and drops any others inside that window, so a double tap copies once. Each call
     * adds a new subscription, and refreshUserViews() calls this on every refresh.
     */
    private void bindCopyOnClick(View parent, final TextView value) {
        RxView.clicks(parent).throttleFirst(200, TimeUnit.MILLISECONDS).subscribe(new ApiObserver<Object>() {
            @Override
            public void onNext(@NonNull Object o) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // The text is read when the tap happens, not when the listener is bound, so the
                // copy matches the latest refresh.
                ClipData clip = ClipData.newPlainText("Label", value.getText());
                clipboard.setPrimaryClip(clip);
                getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.copy_to_clipboard));
            }
        });
    }

    /**
     * Covers three cases. A null label array or an empty one hides the list and shows the "unset"
     * text; a non-empty one shows the list and gives the labels to the adapter.
     */
    private void refreshLabels() {
        if (user == null) {
            Log.e("UserInfoActivity", "user label is not set mUser == null");
            return;
        }
        TextView labelsTextView = (TextView) findViewById(R.id.tv_labels_unset);
        if (user.getLabelArray() == null) {
            labelRecycler.setVisibility(View.GONE);
            labelsTextView.setVisibility(View.VISIBLE);
            Log.w("UserInfoActivity", "mUser.getLabelArray() == null ");
            return;
        }
        if (!user.getLabelArray().isEmpty()) {
            labelRecycler.setVisibility(View.VISIBLE);
            labelsTextView.setVisibility(View.GONE);
            labelAdapter.addData(user.getLabelArray());
        } else {
            labelRecycler.setVisibility(View.GONE);
            labelsTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A wrapping FlexboxLayoutManager lets label chips flow onto new lines. This must run before
     * refreshLabels(), because labelRecycler and labelAdapter are assigned here.
     */
    private void initLabelList() {
        labelContainer = (LinearLayout) findViewById(R.id.ll_label_layout);
        labelRecycler = (RecyclerView) findViewById(R.id.rv_labels);
        FlexboxLayoutManager fingerprintsFlexboxLayoutManager = new FlexboxLayoutManager(this);
        fingerprintsFlexboxLayoutManager.setFlexWrap(FlexWrap.WRAP);
        labelRecycler.setLayoutManager(fingerprintsFlexboxLayoutManager);
        labelAdapter = new LabelAdapter(this, false);
        labelRecycler.setAdapter(labelAdapter);
    }

    private TextView titleText;
    private ImageView optionButton;

    /**
     * Runs first in init(), before the early-finish checks, so titleText exists when the mode
     * branches set the title. Both the back arrow and the title close the screen.
     */
    private void initTitleBar() {
        doNotRefreshTitle = true;
        ImageView backButton = (ImageView) findViewById(R.id.iv_back_translucent);
        backButton.setOnClickListener(this::onBackClicked);
        titleText = (TextView) findViewById(R.id.tv_title_main_translucent);
        titleText.setOnClickListener(this::onTitleClicked);

        optionButton = (ImageView) (findViewById(R.id.iv_other_opt_translucent));
        moreButton = findViewById(R.id.more_btn);
        optionButton.setOnClickListener(this::onMoreClicked);
    }

    /**
     * Both VoIP checks must pass. init() and refreshSecurityButtons() use the result to choose
     * between the active and the gray unstable button and to keep or hide video calling.
     */
    private boolean isVideoMcuSupported() {
        return VoIpManager.getInstance().isSupportVideoMcu() &&
                VoIpManager.getInstance().isThreeTeeVideoServer();
    }

    /**
     * Non-null saved state means the system is recreating the activity, so it is marked abnormal
     * and finished at once, and onDestroy() then skips the EventBus and receiver teardown. On a
     * normal start the presenter and layout must exist before init(). The ActivityHolder event
     * lets any other open profile see a different activity in its handler and finish.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features are requested before super.onCreate() and setContentView(), because
        // Android rejects them once content has been set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);//取消标题
        getIBaseActivity().requestFullScreenAndLayoutStable(false);
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            Log.d("UserInfoActivity", "savedInstanceState!=null");
            this.mAbnormalStart = true;
            this.finish();
        } else {
            presenter = new UserInfoPresenterImpl(this);
            this.mAbnormalStart = false;
            this.setContentView(R.layout.activity_user_info);
            EventBusUtils.register(this);
            EventBusUtils.sendEvent(new ActivityHolder(this));
            init();
            // A security change re-runs refreshSecurityState(), which updates the mod icon and the
            // call buttons.
            getIBaseActivity().registerSecurityChangedListener(() -> refreshSecurityState());
        }
    }

    private View llView;

    /**
     * The call/copy/SMS popup opens only when the system switch allows showing numbers and either
     * the viewer's personal switch is off or the viewed user shares their number. This is the same
     * rule refreshPhoneText() uses to decide whether the number is shown at all.
     */
    private void onPhoneClicked(View v) {
        if (AccountManager2.getInstance().isShowNumberToFriendBySystem()) {
            //后台开关开启
            if (AccountManager2.getInstance().isAllowShowNumberToFriendByUser()) {
                //用户个人开关打开
                if (user.isShowPhoneNumber()) {
                    //用户开放电话号码,popup window for the user
                    popupWindow();
                }
            } else {
                //用户被迫开放电话号码给自己的好友
                popupWindow();
            }
        }
    }

    /**
     * startChat() opens a chat only for roster contacts; for anyone else it just logs.
     */
    private void onChatClicked(View v) {
        startChat(targetJid);
    }

    private void onVideoCallClicked(View v) {
        AkeyChatUtils.prepareAVCall(this, user.getName(), true, true);
    }

    private void onDismissDialogClicked(View v) {
        getIBaseActivity().dismissAlertDialog();
    }

    /**
     * Each check in turn can stop the click: no user, server-off mode, a name with a part after
     * "#", and then the assistant or the signed-in account, which opens a web page instead of
     * calling. Only after all of these, and only if the tap is not a fast repeat, does the backend
     * permission check start.
     */
    private void onVoipClicked(View view) {
        if (user == null) return;
        if (AccountManager2.getInstance().isOffServerModel()) {
            AkeyChatUtils.showServerOffDialog(this);
            return;
        }

        // Example: "u1#s2" splits into ["u1", "s2"], so "s2" is shown in the dialog and no call is
        // made. "u1#" splits into a single element because Java drops trailing empty strings, so
        // it passes this check.
        if (user.getName().contains("#") && user.getName().split("#").length > 1) {
            String serverId = user.getName().split("#")[1];
            getIBaseActivity().showAlertDialog(ResourceUtils.getString(context, R.string.box_content_21, serverId),
                    ResourceUtils.getString(context, R.string.submit), this::onDismissDialogClicked, true);
            return;
        }

        if (AkeyChatUtils.isAKeyAssistant(targetJid) || UserManager.getInstance().isUserMebyJID(targetJid)) {
            Intent intent = new Intent(context, WebViewActivity.class);
            intent.putExtra("purpose", "0a9605c6e4f5d5b4");
            this.startActivity(intent);
            return;
        }

        if (!ClickUtils.isFastDoubleClick()) {
            requestCallPermission(view);
        }

    }

    /**
     * Both branches query the server, which is why onAddFriendClicked calls this on an io thread.
     * A key containing the splicer uses the multi-user lookup and the rest use the single query; a
     * null result in either branch counts as zero. Exceptions go to the caller's onError.
     */
    private static Integer countStrangers(String key) throws Exception {
        if (StringUtils.isContainsSplicer(key)) {
            HashMap<String, User> users = UserManager.getInstance().getStrangerFromServer(key);
            return users != null && users.size() > 0 ? (Integer) users.size() : 0;
        } else {
            StrangerQueryResult result = UserManager.getInstance().getAStrangerFromServer(key);
            if (result != null && result.getmQueryedUsers() != null) {
                Log.d("UserInfoActivity", "the user size is :" + result.getmQueryedUsers().size());
                return (Integer) result.getmQueryedUsers().size();
            } else {
                return 0;
            }
        }
    }

    /**
     * Server-off mode blocks the action unless a scan opened the screen ("is_scan_add"). A target
     * that is both a friend and the signed-in account is ignored. Otherwise the name is counted on
     * the server: a positive count hands the role to the presenter and, for a friend, opens the
     * chat, while zero only shows the logged-out toast.
     */
    private void onAddFriendClicked(View view) {
        if (!getIntent().getBooleanExtra("is_scan_add", false) && AccountManager2.getInstance().isOffServerModel()) {
            AkeyChatUtils.showServerOffDialog(this);
            return;
        }

        if (UserManager.getInstance().isMyFriend(user.getJID()) && UserManager.getInstance().isUserMebyJID(user.getJID())) {
            return;
        }

        // subscribeOn moves the map, and with it countStrangers, onto Schedulers.io(). observeOn
        // delivers the count on the main thread, so the presenter call and the toasts run on the
        // UI thread.
        Observable.just(StringUtils.getUserNameByJid(targetJid)).map(key -> {
            return countStrangers(key);
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new ApiObserver<Integer>() {
            @Override
            public void onError(Throwable e) {
                // Any error from the lookup, network or otherwise, ends here as one generic
                // failure toast.
                getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.net_err_op_failed));
                e.printStackTrace();
            }

            @Override
            public void onNext(Integer integer) {
                if (integer > 0) {
                    Log.d("UserInfoActivity", "the stranger is exits");
                    presenter.chatByRole(role, getIBaseActivity());
                    if (UserManager.getInstance().isMyFriend(user.getJID())) {
                        startChat(user.getJID());
                    }
                } else {
                    Log.d("UserInfoActivity", "the stranger is empty");
                    getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.the_account_was_logout));
                }
            }
        });
    }

    /**
     * Forwards the resolved original-size avatar URL to the image viewer, together with the group
     * key when one was passed in. An empty URL shows the "no avatar" toast instead of opening the
     * viewer.
     */
    private void onAvatarClicked(View v) {
        Intent intent = new Intent();
        String headSorceOrignalUrl = GlideImageManager.getInstance().getRealUrl(user.getHeadImgOrignal());
        if (user != null) {
            intent.putExtra("image_uri", headSorceOrignalUrl);
            String groupNameKey = getIntent().getStringExtra("group_name_key");
            if (groupNameKey != null) {
                intent.putExtra("group_name_key", groupNameKey);
            }
            if (targetJid != null && user != null && !TextUtils.isEmpty(headSorceOrignalUrl)) {
                intent.setClass(context, ImageActivity.class);
                startActivity(intent);
            } else {
                getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.not_set_avatar));
            }
        }
    }

    /**
     * Opens the editor with mod_type 8 and request code 8; onActivityResult case 8 reads the
     * "nicknameremark" extra back. A null remark is sent as an empty string, so the editor starts
     * blank.
     */
    private void onEditRemarkClicked(View v) {
        if (AccountManager2.getInstance().isOffServerModel()) {
            AkeyChatUtils.showServerOffDialog(this);
            return;
        }
        Intent intent = new Intent();
        intent.setClass(context, UserInfoModActivity.class);
        if (user != null)
            intent.putExtra("from_name", user.getName());
        intent.putExtra("mod_type", 8);
        intent.putExtra("nicknameremark", user.getRemarkNickName() == null ? "" : user.getRemarkNickName());
        startActivityForResult(intent, 8);
    }

    /**
     * Reloads the user by name unless the target is the customer-service account. Message 1 is
     * sent in both cases, so the views refresh through the handler even when the user was not
     * reloaded.
     */
    private void reloadUser() {
        if (targetJid == null || !targetJid.contains("customerservice")) {
            user = UserManager.getInstance().getUserByName(StringUtils.getUserNameByJid(targetJid), true);
        }
        handler.sendEmptyMessage(1);
    }

    private void onBackClicked(View v) {
        finish();
    }

    private void onTitleClicked(View v) {
        finish();
    }

    /**
     * Passes the same "aim_user" JID so the more-info screen shows the same account.
     */
    private void onMoreClicked(View v) {
        Intent intent = new Intent();
        intent.putExtra("aim_user", targetJid);
        intent.setClass(this, MoreUserInfoActivity.class);
        startActivity(intent);
    }

    /**
     * callback of the backend permission check, dismisses the confirm dialog when confirmed and makes the call
     *
     * @param confirmView view carrying the confirm dialog as tag
     * @param confirmed   whether user confirmed call
     */
    private Unit onCallPermissionConfirmed(View confirmView, Boolean confirmed) {
        // The confirm dialog is stored as a tag on the view under R.id.tv_approval_key. It is
        // dismissed only when confirmed is true.
        if (confirmed) {
            ((AKeyDialog) confirmView.getTag(R.id.tv_approval_key)).dismiss();

        }
        // makeCall runs on every call of this callback, whether or not confirmed is true.
        // Returning null satisfies the Kotlin Unit return type.
        CallHelper callHelper = new CallHelper(getIBaseActivity(), user, 1);
        callHelper.makeCall();
        return null;
    }

    /**
     * Each popup action first dismisses the full-window dialog opened by popupWindow(). This one
     * then hands the raw phone number to the system dialer.
     */
    private void onCallPhone(View v) {
        getIBaseActivity().dismissFullWindowDialog();
        //调用系统打电话APP
        AkeyChatUtils.startCallPhone(getIBaseActivity(), user.getPhone());
    }

    /**
     * Copies the displayed text, which can hold the formatted number plus the " (contact name)"
     * suffix added by refreshPhoneText(), rather than the raw number.
     */
    private void onCopyPhone(View v) {
        getIBaseActivity().dismissFullWindowDialog();
        //复制到粘贴板
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Label", cellphoneText.getText());
        clipboard.setPrimaryClip(clip);
        getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.copy_to_clipboard));
    }

    /**
     * Passes the raw number to the SMS app with no message body.
     */
    private void onSendSms(View v) {
        getIBaseActivity().dismissFullWindowDialog();
        AkeyChatUtils.startSendSMS(this, user.getPhone(), null);
    }

    /**
     * The lambda fits the backend check's single-argument callback to onCallPermissionConfirmed
     * and keeps the clicked view, so the dialog tagged on that view can be found.
     */
    private void requestCallPermission(final View view) {
        AkeyChatUtils.checkBackendPermission(this, view, confirmed -> {
            return onCallPermissionConfirmed(view, confirmed);
        });
    }

    /**
     * Takes the user as a parameter so the presence receiver can pass in the user it just swapped.
     */
    private void refreshAvatar(User user) {
        GlideImageManager.getInstance().displayUserAvatar(user, avatarImage);
    }

    /**
     * In security mode, a target other than the assistant gets the active unstable button when
     * video MCU is supported and the gray one otherwise; the assistant instead loses the video
     * button, and VoIP follows the global switch. Outside security mode all three call buttons
     * hide and VoIP shows only for the assistant. The flavor check comes last, so it overrides
     * both branches.
     */
    private void refreshSecurityButtons() {
        if (AKeyManager.isSecurity()) {
            if (!AkeyChatUtils.isAKeyAssistant(targetJid)) {
                if (isVideoMcuSupported()) {
                    unstableButton.setVisibility(View.VISIBLE);
                    unstableGrayButton.setVisibility(View.GONE);
                } else {
                    unstableButton.setVisibility(View.GONE);
                    unstableGrayButton.setVisibility(View.VISIBLE);
                }
            } else {
                videoCallButton.setVisibility(View.GONE);
            }
            refreshVoipVisibility();
        } else {
            unstableButton.setVisibility(View.GONE);
            videoCallButton.setVisibility(View.GONE);
            unstableGrayButton.setVisibility(View.GONE);

            if (!AkeyChatUtils.isAKeyAssistant(targetJid)) {
                voipButton.setVisibility(View.GONE);
            } else {
                voipButton.setVisibility(View.VISIBLE);
            }
        }

        if (FlavorConfig.CantShowUnstable()) {
            unstableButton.setVisibility(View.GONE);
            unstableGrayButton.setVisibility(View.GONE);
        }
    }

    private TextView identificationText;
    /**
     * Set in init(), replaced by onEventAsync for strangers and by RoleChangedEvent.
     * refreshIdentification() reads it, and the presenter receives it when a friend is added.
     */
    private Role role;

    /**
     * For self or a contact, the mod icon is shown only when a non-empty binding ID exists;
     * without one it keeps whatever visibility it had. Strangers always hide it. The call buttons
     * are refreshed afterwards in every case.
     */
    private void refreshSecurityState() {
        if ((user != null && AccountManager2.getInstance().getUsername().equals(user.getName()))
                || UserManager.getInstance().contactersContainsKey(targetJid)) {
            if (user != null && user.getBindingID() != null && user.getBindingID().length() > 0)
                modIcon.setVisibility(View.VISIBLE);
        } else {
            modIcon.setVisibility(View.GONE);
        }
        refreshSecurityButtons();
    }

    // current activity mode. contacter/stranger/self
    private static final int USER_MODE_CONTACTER = 0;
    private static final int USER_MODE_STRANGER = 1;
    private static final int USER_MODE_SELF = 2;

    /**
     * Runs from onCreate() and again from onNewIntent(). Each run re-reads the intent, recomputes
     * the mode, reloads the user and rebinds the views. It finishes early on a bad JID or a
     * missing user, before the service bind and receiver registration, which is why
     * receiversRegistered guards the teardown.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void init() {
        targetJid = getIntent().getStringExtra("aim_user");
        initTitleBar();
        Log.d("UserInfoActivity", "modify user key,jid:" + targetJid);
        // Empty JIDs and JIDs starting with "operator" are rejected before any lookup.
        if (TextUtils.isEmpty(targetJid) || targetJid.startsWith("operator")) {
            finish();
            return;
        }
        // The mode is decided on the user name taken from the JID, compared with the signed-in
        // username and then with the roster keys.
        String jid = UserManager.getInstance().getUserNameByJid(targetJid);
        //判断当前查看的用户是否是自己
        if (AccountManager2.getInstance().getUsername().equals(jid)) {
            userMode = USER_MODE_SELF;
        } else if (UserManager.getInstance().contactersContainsKey(jid)) {
            //判断当前查看的用户是否是联系人
            userMode = USER_MODE_CONTACTER;
        } else {
            userMode = USER_MODE_STRANGER;
        }
        groupNameKey = getIntent().getStringExtra("group_name_key");

        if (userMode == USER_MODE_CONTACTER) {
            //mode contacter 加载联系人
            String target;
            // The assistant is looked up in the roster under the "customerservice" key instead of
            // its JID.
            if (AkeyChatUtils.isAKeyAssistant(targetJid))
                target = "customerservice";
            else
                target = targetJid;
            user = UserManager.getInstance().getUserIncontacters(target);
            titleText.setText(ResourceUtils.getString(context, R.string.friend_profile));
        } else if (userMode == USER_MODE_STRANGER) {
            // Names containing the splicer are looked up whole. Other JIDs are cut at the first
            // "@", so "u1@host" becomes "u1".
            if (StringUtils.isContainsSplicer(jid)) {
                user = UserManager.getInstance().getOneStrangerByName(jid, true);
            } else {
                //mode stranger 加载陌生人
                user = UserManager.getInstance().getOneStrangerByName(targetJid.split("@")[0], true);
            }
            // Unless the caller passes "query_his_info" as false, a NicknameHolder event starts
            // onEventAsync, which fetches stranger details and refreshes through message 1.
            if (getIntent().getBooleanExtra("query_his_info", true)) {
                EventBus.getDefault().post(new NicknameHolder(targetJid));
            }
            titleText.setText(ResourceUtils.getString(context, R.string.users_info));
        } else if (userMode == USER_MODE_SELF) {
            //mode self 加载当前用户
            titleText.setText(ResourceUtils.getString(context, R.string.users_info));

            user = UserManager.getInstance().getUserMe();
            if (user == null) {
                Log.d("UserInfoActivity", "me mode, user is null .");
            }
        } else {
            //最后的一种模式 对未知用户进行查询
            Log.i("UserInfoActivity", "other situation");
            user = UserManager.getInstance().getUserInfoByJid(targetJid);
        }
        // Every later step uses user, so a failed lookup in any mode closes the screen here.
        if (user == null) {
            Log.w("UserInfoActivity", "null user finish activity");
            //UserInfoActivity should close while stranger is not exist.
            finish();
            return;
        }
        Log.d("UserInfoActivity", "user:" + user.toString() + ", mode: " + userMode + ",role is " + user.getUser_role_id());


        avatarImage = (ImageView) this.findViewById(R.id.user_avatar_img);
        nicknameRemarkText = (TextView) findViewById(R.id.nickname_remark_txt);

        headLayout = findViewById(R.id.fl_head);
        identificationImage = findViewById(R.id.identification_img);
        identificationText = findViewById(R.id.identification_txt);
        if (user != null) {
            // The role drives the identification badge in refreshIdentification(), which is called
            // right after.
            role = RoleManager.getInstance().getRoleByIdFromDam(user.getUser_role_id());
        }
        refreshIdentification();

        nicknameText = (TextView) this.findViewById(R.id.user_nickname_txt);
        nicknameText.setTextIsSelectable(true);
        sexIcon = (ImageView) this.findViewById(R.id.sex_icon);
        modIcon = (ImageView) this.findViewById(R.id.mod_icon);
        signatureText = (TextView) findViewById(R.id.tv_signature);
        serverIdText = (TextView) findViewById(R.id.serverId);
        serverLayout = (LinearLayout) findViewById(R.id.server_layout);
        boxLayout = (LinearLayout) findViewById(R.id.box_layout);
        boxIdText = (TextView) findViewById(R.id.box_id);
        locationText = (TextView) findViewById(R.id.user_location_txt);
        cellphoneText = (TextView) this.findViewById(R.id.user_cellphone_txt);
        authImage = (ImageView) findViewById(R.id.iv_auth);
        remarkLayout = (LinearLayout) findViewById(R.id.ll_remark);
        addressLayout = (LinearLayout) findViewById(R.id.ll_address);
        // The address row is hidden on this screen in every mode.
        addressLayout.setVisibility(View.GONE);
        phoneLayout = (RelativeLayout) this.findViewById(R.id.ll_phone);
        userOrgLayout = (LinearLayout) this.findViewById(R.id.ll_user_org);
        labelLayout = (LinearLayout) this.findViewById(R.id.ll_label_layout);
        asimIdLayout = (LinearLayout) findViewById(R.id.layout_asimid);
        emailLayout = (RelativeLayout) this.findViewById(R.id.ll_email_address);
        unstableGrayButton = (Button) this.findViewById(R.id.btn_unstable_gray);
        accountStatusText = (TextView) this.findViewById(R.id.account_status);

        cellphoneText.setOnClickListener(this::onPhoneClicked);
        asimIdText = (TextView) this.findViewById(R.id.tv_asimid);
        friendOperLayout = (LinearLayout) this.findViewById(R.id.friend_oper_layout);
        addUserButton = (Button) this.findViewById(R.id.adduser_btn);
        chatButton = (Button) this.findViewById(R.id.btn_chat);
        videoCallButton = (Button) this.findViewById(R.id.btn_video_call);
        llView = findViewById(R.id.ll_view);
        unstableButton = (Button) this.findViewById(R.id.btn_unstable);
        voipButton = (Button) this.findViewById(R.id.btn_voip);
        // Called right after voipButton is found, because refreshVoipVisibility() sets that
        // field's visibility.
        refreshVoipVisibility();
        userOrgText = (TextView) this.findViewById(R.id.user_org_txt);
        emailText = (TextView) this.findViewById(R.id.user_email_address);
        orgDepRecycler = (RecyclerView) this.findViewById(R.id.rv_user_org_dep);
        initLabelList();
        // Only contacts get selectable nickname, ID and phone text.
        nicknameText.setTextIsSelectable(userMode == USER_MODE_CONTACTER);
        asimIdText.setTextIsSelectable(userMode == USER_MODE_CONTACTER);
        cellphoneText.setTextIsSelectable(userMode == USER_MODE_CONTACTER);

        // For the assistant or the signed-in account, the more menu, the organization row and the
        // labels are hidden.
        if (AkeyChatUtils.isAKeyAssistant(targetJid) || UserManager.getInstance().isUserMebyJID(targetJid)) {
            //是安鹉助手不让点击
            Log.i("UserInfoActivity", "is CustomerService jid!");
            setMoreVisibility(View.GONE);
            userOrgLayout.setVisibility(View.GONE);
            labelContainer.setVisibility(View.GONE);
        }

        chatButton.setOnClickListener(this::onChatClicked);

        // Without video MCU support both the video button and the active unstable button hide, and
        // the gray unstable button shows for anyone but the assistant. refreshSecurityButtons()
        // applies its own rules again on resume.
        if (isVideoMcuSupported()) {
            videoCallButton.setOnClickListener(this::onVideoCallClicked);
        } else {
            videoCallButton.setVisibility(View.GONE);
            unstableButton.setVisibility(View.GONE);
            if (!AkeyChatUtils.isAKeyAssistant(user.getName())) {
                unstableGrayButton.setVisibility(View.VISIBLE);
            }
        }
        if (unstableObserver != null) unstableObserver.dispose();
        // For a name containing the splicer, a click on either unstable button first checks that
        // the target's box is online. If it is not, a dialog names that box's server and no chat
        // is created. Otherwise the chat is created with the bound core service.
        unstableObserver = new ApiObserver() {
            @Override
            public void onNext(@NonNull Object o) {
                if (user == null) {
                    return;
                }
                User mUser = user;
                if (mUser != null) {
                    //检查是否在box在线
                    if (StringUtils.isContainsSplicer(mUser.getName()) &&
                            !AccountManager2.getInstance().isOnlineBoxByJid(mUser.getJID())) {
                        String hint = ResourceUtils.getString(getIBaseActivity().getContext(), R.string.box_content_63,
                                AccountManager2.getInstance().getServerIdByJid(mUser.getJID()));
                        String label = ResourceUtils.getString(getIBaseActivity().getContext(), R.string.know);
                        getIBaseActivity().showAlertDialog(hint, label, this::dismissAlert, true);
                        return;
                    }
                }
                UnstableChatManager.getIntance().createUnstableChat(user, UserInfoActivity.this, coreService);
            }

            private void dismissAlert(View v) {
                getIBaseActivity().dismissAlertDialog();
            }
        };
        // throttleFirst(500 ms) on both buttons stops a double tap from creating two chats.
        RxView.clicks(unstableButton).throttleFirst(500, TimeUnit.MILLISECONDS).subscribe(unstableObserver);
        RxView.clicks(unstableGrayButton).throttleFirst(500, TimeUnit.MILLISECONDS).subscribe(unstableObserver);

        voipButton.setOnClickListener(this::onVoipClicked);

        // Strangers and the signed-in account get neither the chat button nor the view beside it.
        if (userMode == USER_MODE_STRANGER || userMode == USER_MODE_SELF) {
            chatButton.setVisibility(View.GONE);
            llView.setVisibility(View.GONE);
        }
        addUserButton.setOnClickListener(this::onAddFriendClicked);
        avatarImage.setOnClickListener(this::onAvatarClicked);
        //点击修改
        remarkLayout.setOnClickListener(this::onEditRemarkClicked);

        // A loaded user refreshes at once; otherwise reloadUser is posted to the handler and
        // refreshes later through message 1.
        if (user == null)
            handler.post(this::reloadUser);
        else
            refreshUserViews();

        // The explicit class and package point the bind at the app's own core service.
        // BIND_AUTO_CREATE creates the service if needed, and coreConnection fills coreService
        // once it connects.
        Intent intent = new Intent();
        intent.setClass(context, AKCoreService.class);
        intent.setPackage(getPackageName());
        //绑定核心服务
        bindService(intent, coreConnection, BIND_AUTO_CREATE);
        // Only roster deletions are registered here, for the activity's whole life; the presence
        // and call-state receiver follows onResume() and onPause().
        IntentFilter userCHangeFilter = new IntentFilter();
        userCHangeFilter.addAction(ActionConstants.rosterDeletedAction);
        AkeyChatUtils.registerNewReceiver(this, userDeletedReceiver, userCHangeFilter);
        receiversRegistered = true;
        // Runs after all views are bound, because it touches accountStatusText and addUserButton.
        updateCancelStatus();

        // Applied again at the end so the flavor rule overrides the visibility set earlier in
        // init().
        if (FlavorConfig.CantShowUnstable()) {
            unstableButton.setVisibility(View.GONE);
            unstableGrayButton.setVisibility(View.GONE);
        }
        TextView server_id = (TextView) findViewById(R.id.server_id);
        // Shows the login-server label and the enterprise ID separated by a space, or hides the
        // line when no server is set.
        if (AccountManager2.getInstance().getServer() != null) {
            String serverInfo = ResourceUtils.getString(context, R.string.login_server_id) + " " + AccountManager2.getInstance().getServer().getEnterpriseId();
            server_id.setText(serverInfo);
        } else {
            server_id.setVisibility(View.GONE);
        }

    }

    /**
     * refresh content of phone number text view
     */
    private void refreshPhoneText() {
        // Formats the number using the country looked up from that same number and appends "
        // (name)" when a contact name exists, e.g. a phone with contact name "Home" becomes
        // "<formatted> (Home)". Self always sees it. Others see it only when the system switch is
        // on and either the user shares the number or the viewer's personal switch is off;
        // otherwise the "not set" text is shown.
        String phoneText = "";
        if (user != null) {
            String phone = user.getPhone();
            phoneText = AkeyChatUtils.newShowPhone(phone, AccountManager2.getInstance().getCountryBeanByPhone(phone));
            if (user.getContactName() != null)
                phoneText += " (" + user.getContactName() + ")";
        }
        if (userMode == USER_MODE_SELF) {
            //show phone
            cellphoneText.setText(phoneText);
        } else {
            if (user != null && AccountManager2.getInstance().isShowNumberToFriendBySystem()) {
                //后台开关开启
                if (user.isShowPhoneNumber() ||
                        !AccountManager2.getInstance().isAllowShowNumberToFriendByUser()) {
                    //用户开放电话号码或者用户被迫开放电话号码给自己的好友
                    cellphoneText.setText(phoneText);
                } else {
                    //用户没有开放显示电话号码
                    cellphoneText.setText(ResourceUtils.getString(context, R.string.item_info_not_set));
                }
            } else {
                //后台开关是关闭的
                cellphoneText.setText(ResourceUtils.getString(context, R.string.item_info_not_set));
            }
        }
    }

    private ImageView identificationImage;

    private LinearLayout remarkLayout;
    private LinearLayout addressLayout;
    private TextView nicknameRemarkText;
    private LinearLayout labelContainer;
    private RecyclerView labelRecycler;

    /**
     * A set remark shows in dark text without the arrow. An empty one shows the placeholder in
     * gray with the arrow, as a hint that the row can be edited.
     */
    private void refreshRemarkText() {

        if (user != null) {
            ImageView remarkArrow = (ImageView) findViewById(R.id.iv_remark_arrow);
            if (!StringUtils.isEmptyString(user.getRemarkNickName())) {
                nicknameRemarkText.setText(user.getRemarkNickName());
                nicknameRemarkText.setTextColor(ContextCompat.getColor(this, R.color.black_33));
                remarkArrow.setVisibility(View.GONE);
            } else {
                nicknameRemarkText.setText(ResourceUtils.getString(this, R.string.unset_nickname_remark));
                nicknameRemarkText.setTextColor(ContextCompat.getColor(this, R.color.gray_99));
                remarkArrow.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Follows only the global VoIP switch. It runs in init(), from refreshSecurityButtons() and on
     * VoipSupportChangedEvent.
     */
    private void refreshVoipVisibility() {
        voipButton.setVisibility(AccountManager2.getInstance().isGlobalSupportVoip() ? View.VISIBLE : View.GONE);
    }

    /**
     * The badge image and name show only for a role with identification turned on; a null role or
     * a role with it off hides both. A role without a head-shot name shows empty text.
     */
    private void refreshIdentification() {
        if (role == null) {
            identificationImage.setVisibility(View.GONE);
            identificationText.setVisibility(View.GONE);
        } else {
            if (RoleManager.getInstance().isOpenIdentification(role)) {
                identificationText.setVisibility(View.VISIBLE);
                identificationImage.setVisibility(View.VISIBLE);
                GlideImageManager.getInstance().displayUserIdentification(role, identificationImage);
                identificationText.setText(TextUtils.isEmpty(role.getHead_shot_name()) ? "" : role.getHead_shot_name());
            } else {
                identificationImage.setVisibility(View.GONE);
                identificationText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Opens a single chat only when the roster holds the JID; any other JID is logged and nothing
     * opens.
     */
    protected void startChat(String jid) {
        if (UserManager.getInstance().contactersContainsKey(jid)) {
            //contacter
            AkeyChatUtils.startChatActivity(this, jid, null, "single", null);
        } else {
            Log.w("UserInfoActivity", "create chat with unknow name " + jid);
        }
    }

    /**
     * 弹出popup window显示电话号码
     */
    private void popupWindow() {
        //修改此处对话框的样式为和主页面一样大的界面
        View popupView = getLayoutInflater().inflate(R.layout.popup_user_info, null);
        Button btnCall = (Button) popupView.findViewById(R.id.btn_call);
        Button btnCopy = (Button) popupView.findViewById(R.id.btn_copy);
        Button btnSMS = (Button) popupView.findViewById(R.id.btn_send_sms);
        Button btnCancel = (Button) popupView.findViewById(R.id.btn_cancel);
        btnCall.setOnClickListener(this::onCallPhone);
        btnCopy.setOnClickListener(this::onCopyPhone);
        popupView.setOnClickListener(view -> {
            getIBaseActivity().dismissFullWindowDialog();
        });
        btnSMS.setOnClickListener(this::onSendSms);
        btnCancel.setOnClickListener(view -> {
            getIBaseActivity().dismissFullWindowDialog();
        });

        getIBaseActivity().showFullWindowDialog(popupView);
    }

    /**
     * These overrides let the presenter reach the base activity, the shown user and this Activity
     * through the view interface.
     */
    @Override
    public IBaseActivity getIBase() {
        return getIBaseActivity();
    }

    @Override
    public User getmUser() {
        return user;
    }

    /**
     * refresh content of all views
     */
    protected void refreshUserViews() {
        // Both gender drawables get bounds of their minimum size and are reused by the mode switch
        // further down.
        Drawable dm = getResources().getDrawable(R.drawable.ic_male_white);//获取图片
        dm.setBounds(0, 0, dm.getMinimumWidth(), dm.getMinimumHeight());//获取图片长宽
        Drawable df = getResources().getDrawable(R.drawable.ic_female_white);//获取图片
        df.setBounds(0, 0, df.getMinimumWidth(), df.getMinimumHeight());//获取图片长宽

        headLayout.setBackgroundResource(R.drawable.bg_mine);
        //根据性别显示图标
        if (user.getGender() == null || "default_sex".equals(user.getGender())) {
            sexIcon.setVisibility(View.INVISIBLE);
        } else {
            Log.i("UserInfoActivity", "user gender is :" + user.getGender());
            int userAKeyImage = getIBaseActivity().getUserAKeyImage(user);
            if (userAKeyImage != 0) {
                Drawable drawableAKey = context.getResources().getDrawable(userAKeyImage);
                modIcon.setImageDrawable(drawableAKey);
            }
            if (user.getGender().equals(Akeychat.Sex.Female.toString())) {
                sexIcon.setImageDrawable(df);
            } else if (user.getGender().equals(Akeychat.Sex.Male.toString())) {
                sexIcon.setImageDrawable(dm);
            } else {
                sexIcon.setVisibility(View.GONE);
            }
        }
        //展示用户其它信息
        if (user != null) {
            if (!StringUtils.isEmptyString(user.getNickName())) {
                nicknameText.setText(user.getNickName());
                nicknameText.setSelected(true);
            } else
                nicknameText.setText("");
            if (StringUtils.isEmptyString(user.getRemark())) {
                signatureText.setText("");
            } else {
                signatureText.setText(user.getRemark());
            }

            String name = user.getName();
            // Example: the name "u1#s2" shows the server row with the formatted ID and a box row
            // with "s2", and both rows copy on tap. A name without a second part hides both rows.
            if (name.contains("#") && name.split("#").length > 1) {
                serverIdText.setText(UserManager.getInstance().getShowServerIdWithAkeyIdByUserName(user));
                serverLayout.setVisibility(View.VISIBLE);
                bindCopyOnClick(serverLayout, serverIdText);

                boxLayout.setVisibility(View.VISIBLE);
                boxIdText.setText(user.getName().split("#")[1]);
                bindCopyOnClick(boxLayout, boxIdText);
            } else {
                serverLayout.setVisibility(View.GONE);
                boxLayout.setVisibility(View.GONE);
            }
            //如果没有地区设定，就显示未设置
            if (StringUtils.isEmptyString(user.getRegion())) {
                locationText.setText(ResourceUtils.getString(this, R.string.item_info_not_set));
            } else {
                locationText.setText(user.getRegion());
            }

            //显示所在组织
            if (StringUtils.isEmptyString(OrgDepartmentManger.getDetailOrgNameWithGroupDuty(user))) {
                userOrgText.setText(ResourceUtils.getString(this, R.string.item_info_not_set));
            } else {
                userOrgText.setText(OrgDepartmentManger.getDetailOrgNameWithGroupDuty(user));
                userOrgText.setSelected(true);
            }

            if (StringUtils.isEmptyString(user.getEmailAddress())) {
                emailText.setText(ResourceUtils.getString(this, R.string.item_info_not_set));
            } else {
                emailText.setText(user.getEmailAddress());
            }


            if (StringUtils.isEmptyString(user.getAkeyId())) {
                asimIdText.setText(ResourceUtils.getString(this, R.string.item_info_not_set));
            } else {
                asimIdText.setText(user.getAkeyId());
            }

            // A new adapter is built on every refresh, so department rows from an earlier refresh
            // do not pile up.
            orgDepAdapter = new OrgDepAdapter(this, false);
            orgDepRecycler.setAdapter(orgDepAdapter);

            orgDepAdapter.addData(user.getNewGroup());
            if (user.getNewGroup().isEmpty()) {
                orgDepRecycler.setVisibility(View.GONE);
            } else {
                orgDepRecycler.setVisibility(View.VISIBLE);
            }
        }

        // Phone, remark, avatar and labels each have their own refresh method, so receivers and
        // events can update one part alone.
        refreshPhoneText();
        refreshRemarkText();

        refreshAvatar(user);
        refreshLabels();
        // Sets per-mode visibility. Contacts get the friend actions, remark row and more menu.
        // Strangers hide their labels and then fall through into the self branch.
        switch (userMode) {
            case USER_MODE_CONTACTER:
                //contacter
                voipButton.setText(ResourceUtils.getString(context, R.string.voice_call));
                friendOperLayout.setVisibility(View.VISIBLE);
                unstableButton.setVisibility(View.GONE);
                addUserButton.setVisibility(View.GONE);
                remarkLayout.setVisibility(View.VISIBLE);
                setMoreVisibility(View.VISIBLE);
                asimIdText.setVisibility(View.VISIBLE);
                phoneLayout.setVisibility(View.VISIBLE);

                //显示安鹉设置
                if (AkeyChatUtils.isAKeyAssistant(targetJid) || UserManager.getInstance().isUserMebyJID(targetJid)) {
                    //如果当前查看的是安鹉助手
                    phoneLayout.setVisibility(View.GONE);
                    unstableButton.setVisibility(View.GONE);
                    voipButton.setText(ResourceUtils.getString(context, R.string.wheel_im));
                    asimIdLayout.setVisibility(View.GONE);
                    remarkLayout.setVisibility(View.GONE);
                    setMoreVisibility(View.GONE);
                    LinearLayout infoTopLayout = (LinearLayout) findViewById(R.id.ll_info_top);
                    infoTopLayout.setVisibility(View.GONE);
                    authImage.setVisibility(View.VISIBLE);
                    TextView hintAddress = (TextView) findViewById(R.id.tv_hint_address);
                    hintAddress.setText(ResourceUtils.getString(context, R.string.address));
                } else {
                    remarkLayout.setVisibility(View.VISIBLE);
                    // Other contacts get a white bottom bar.
                    findViewById(R.id.rl_bottom).setBackgroundColor(ContextCompat.getColor(this, R.color.white));
                }
                break;
            // There is no break here: the stranger case continues into USER_MODE_SELF, so both
            // hide the friend actions, remark row and more menu.
            case USER_MODE_STRANGER:
                //stranger
                labelContainer.setVisibility(View.GONE);
            case USER_MODE_SELF:
                //me
                friendOperLayout.setVisibility(View.GONE);
                unstableButton.setVisibility(View.GONE);
                // Self only hides the add button. A stranger instead gets that button labeled as
                // chat, a hidden phone row and, when there is no ID, a hidden ID row. The gender
                // icon is set again, and any gender other than Female is shown as male.
                if (user != null && AccountManager2.getInstance().getUsername().equals(user.getName())) {
                    addUserButton.setVisibility(View.GONE);
                } else {
                    if (user.getAkeyId() == null) {
                        asimIdLayout.setVisibility(View.GONE);
                    }
                    phoneLayout.setVisibility(View.GONE);
                    if (user != null && user.getGender() != null && !"default_sex".equals(user.getGender())) {
                        if (user.getGender().equals(Akeychat.Sex.Female.toString())) {
                            sexIcon.setImageDrawable(df);
                        } else {
                            sexIcon.setImageDrawable(dm);
                        }
                    } else {
                        sexIcon.setVisibility(View.INVISIBLE);
                    }
                    addUserButton.setVisibility(View.VISIBLE);
                    addUserButton.setText(ResourceUtils.getString(context, R.string.chat_btn));
                }
                setMoreVisibility(View.GONE);
                remarkLayout.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Only RESULT_OK results are handled. Code 8 comes from the remark editor. Codes 50 and 51
     * both send a friend request with the returned tips, turning empty tips into null, then post
     * AddFriendRequestSentEvent and close the screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 8:
                    String nickRemark = data.getStringExtra("nicknameremark");
                    final String remark = StringUtils.empty(nickRemark) ? "" : nickRemark;
                    // An unchanged remark skips the server call. On success the user is updated in
                    // memory and in the database, then others are notified by a broadcast and by a
                    // UserStatus event, the same event that onEventMainThread(UserStatus) uses to
                    // refresh views.
                    if (!remark.equals(user.getRemarkNickName()))
                        new AddNickNameTask(context, user.getJID(), remark) {
                            @Override
                            protected void onPostExecute(Boolean ok) {
                                if (ok) {
                                    user.setRemarkNickName(remark);
                                    UserManager.getInstance().saveOrUpdateUserInfoInDBWithWorker(user);
                                    BroadcastHelper.sendRefreshUserInfo(user, "REQCODE_MOD_NICKNAMEREMARK");
                                    EventBusUtils.sendEvent(new UserStatus(true, user));
                                }
                            }
                        }.execute();
                    break;
                case 51:
                    String verTip = data.getStringExtra("ver_tips_key");
                    Log.i("UserInfoActivity", "presence tips :" + verTip);
                    if (verTip == null || verTip.length() == 0)
                        verTip = null;
                    sendAddUserRequest(verTip, false);
                    EventBus.getDefault().post(new AddFriendRequestSentEvent());
                    finish();
                    break;
                case 50:
                    String tips = data.getStringExtra("ver_tips_key");
                    if (tips == null || tips.length() == 0)
                        tips = null;
                    sendAddUserRequest(tips, true);
                    EventBus.getDefault().post(new AddFriendRequestSentEvent());
                    finish();
                    break;
            }
        }
    }


    @Override
    public void onDestroy() {
        // An abnormal start never registered with EventBus or set up the receivers, so both are
        // skipped. receiversRegistered also covers an init() that finished before binding.
        if (!mAbnormalStart)
            EventBus.getDefault().unregister(this);
        if (!mAbnormalStart && receiversRegistered) {
            unstableObserver.dispose();
            unbindService(coreConnection);
            unregisterReceiver(userDeletedReceiver);
        }
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(NicknameHolder nn) {
        // Runs on an EventBus background thread, so the identification views are refreshed through
        // runOnUiThread, and the user's views, filled by the server's answer, through message 1.
        final Role strangerRole = presenter.getStrangerResult(nn.nickname, user, groupNameKey);
        runOnUiThread(() -> {
            role = strangerRole;
            updateCancelStatus();
            refreshIdentification();
        });
        handler.sendEmptyMessage(1);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UserStatus nn) {
        // Refreshes only when the event names the shown user; events about anyone else are
        // ignored.
        if (user != null && nn.user.getName().equals(user.getName())) {
            refreshUserViews();
            updateCancelStatus();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Must come before init(), because init() reads every extra through getIntent().
        setIntent(intent);//set the newest intent when in use
        init();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume(), so the presence and call-state receiver is
        // live only while the screen is in front.
        unregisterReceiver(userUpdateReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers the receiver again each time the screen returns and reapplies the security
        // state, which may have changed while the screen was paused.
        IntentFilter userCHangeFilter = new IntentFilter();
        userCHangeFilter.addAction(ActionConstants.aukeyStatusUpdateAction);
        userCHangeFilter.addAction(ActionConstants.presenceChangedAction);
        userCHangeFilter.addAction(ActionConstants.unstableChatCallStateAction);
        AkeyChatUtils.registerNewReceiver(this, userUpdateReceiver, userCHangeFilter);
        refreshSecurityState();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PhoneDisplayChangedEvent event) {
        refreshPhoneText();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RoleChangedEvent event) {
        // Looks the role up again by the user's stored role ID, so an updated role definition
        // changes the badge.
        role = RoleManager.getInstance().getRoleByIdFromDam(user.getUser_role_id());
        refreshIdentification();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ActivityHolder ami) {
        // Each new profile screen posts ActivityHolder from onCreate(), so an older profile screen
        // sees a different activity and closes.
        if (ami.getActivity() != this) {
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UserWrapper uw) {
        User u = uw.user;
        // A UserWrapper event naming the shown user closes the screen.
        if (u != null && user != null && u.getName().equals(user.getName())) {
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ForbiddenAddFriendEvent afe) {
        // Clears any alert or progress dialog, then shows the server's tip, or the default message
        // when the tip is empty.
        getIBaseActivity().dismissAlertDialog();
        getIBaseActivity().dismissPGDialog();
        getIBaseActivity().showToast(TextUtils.isEmpty(afe.getTips()) ? ResourceUtils.getString(context, R.string.forbidden_add_friend) : afe.getTips());
    }

    @Override
    public Activity getActivity() {
        return UserInfoActivity.this;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(VoipSupportChangedEvent event) {
        refreshVoipVisibility();
    }

    /**
     * View references assigned in init() or initTitleBar() and read by the refresh methods. None
     * of them holds a view before init() has run.
     */
    private View headLayout;
    private Button voipButton;
    private TextView accountStatusText;
    private TextView nicknameText;
    private TextView locationText;
    private TextView cellphoneText;
    private RelativeLayout phoneLayout;
    private ImageView avatarImage;
    private LinearLayout userOrgLayout;
    private TextView userOrgText;
    private LinearLayout labelLayout;
    private RecyclerView orgDepRecycler;
    private OrgDepAdapter orgDepAdapter;
    private RelativeLayout emailLayout;
    private TextView emailText;

    private ImageView authImage;
    private TextView signatureText;
    private TextView serverIdText;
    private LinearLayout serverLayout;

    private LinearLayout boxLayout;
    private TextView boxIdText;

    private LinearLayout asimIdLayout;
    private TextView asimIdText;

    private Button unstableButton;
    private LinearLayout friendOperLayout;
    private Button addUserButton;
    private Button chatButton;
    private ImageView sexIcon;
    private ImageView modIcon;
    private Button videoCallButton;
    private Button unstableGrayButton;
    private View moreButton;

}
