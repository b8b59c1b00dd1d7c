/*
 * Shows one group's profile and settings screen and sends the user's edits to the server. init
 * looks the Group up in GroupManager by the "aim_group" intent extra, wires every view and
 * registers with EventBus. refreshGroupView and refreshGroupInfo then copy the group's state into
 * the switches, labels and the two member grids. Switch listeners lead into updateGroupInfo, which
 * sends one key/value pair and flips the switch back when offline or when the server refuses.
 * EventBus subscribers and a broadcast receiver registered in onResume keep the views in step with
 * changes made elsewhere, and the shared ignoreChanges flag stops switch changes made from code
 * from being sent back. Avatar changes pass through onActivityResult codes 3 or 4, then
 * cropAvatar, then code 5 and uploadAvatar.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import ak.im.module.AKSessionBean;
import ak.im.module.AKeyMenuOperation;
import ak.im.module.AppAction;
import ak.im.module.ChatMessage;
import ak.im.module.Group;
import ak.im.module.GroupUser;
import ak.im.module.ImageTokenResult;
import ak.im.module.Role;
import ak.im.module.UnStableCallInfo;
import ak.im.module.User;
import ak.im.receiver.UnStableChatStatusReceiver;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.GlobalValueProvider;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.RoleManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.sdk.manager.SyncManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import app.im.task.BackgroundTask;
import ak.im.ui.view.CapacityFormatter;
import ak.im.ui.view.GroupElementAdapter;
import ak.im.uitls.AKCAppConfiguration;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.DateUtils;
import ak.im.utils.EventBusUtils;
import ak.im.utils.FileUtil;
import ak.im.utils.GroupUserComparator;
import ak.im.utils.ImageUtil;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.im.utils.StringUtils;
import ak.smack.GroupAliasIQ;
import ak.smack.GroupIq;
import ak.view.AKSwitchBtn;
import ak.view.AKeyDialog;
import ak.view.CircleImageView;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import ak.im.event.AkeyIdModifyEvent;
import ak.im.event.AllowFlag;
import ak.im.event.CodeHolder;
import ak.im.event.ComposedGroupAvatarEvent;
import ak.im.event.ContactTarget;
import ak.im.event.ContactsRefreshEvent;
import ak.im.event.CopyGroupFailedEvent;
import ak.im.event.RoleInfoChangedEvent;
import ak.im.event.GroupAddResultEvent;
import ak.im.event.GroupCountChangeEvent;
import ak.im.event.GroupEvent;
import ak.im.event.GroupForbiddenBurnEvent;
import ak.im.event.GroupForbiddenCheckMemberInfoEvent;
import ak.im.event.GroupHolder;
import ak.im.event.GroupUpdateEvent;
import ak.im.event.GroupMemberHideEvent;
import ak.im.event.GroupOpResultEvent;
import ak.im.event.GroupRefreshEvent;
import ak.im.event.GroupSignChangedEvent;
import ak.im.event.GroupStorageEvent;
import ak.im.event.GroupWrapper;
import ak.im.event.MemberNickChangedEvent;
import ak.im.event.MucAudioEvent;
import ak.im.event.NicknameProhibitEvent;
import ak.im.event.ProhibitFlag;
import ak.im.event.PublicGroupEvent;
import ak.im.event.SetAliasEvent;
import ak.im.event.BurnSupportChangedEvent;
import ak.im.event.TitleSubtitle;
import ak.im.event.TypeWithPair;

import ak.im.res.ActionConstants;
import ak.im.R;

import ak.im.net.ApiObserver;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import io.reactivex.schedulers.Schedulers;

import io.reactivex.android.schedulers.AndroidSchedulers;

import io.reactivex.functions.Function;

import ak.im.listener.GroupElementLongClickListener;

import ak.im.utils.UserNameUtils;

import kotlin.jvm.functions.Function1;

import app.config.FlavorConfig;


import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaIdFilter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

public class GroupInfoActivity extends SlideBaseActivity {
    private final static String TAG = "GroupInfoActivity";
    private TextView titleBackView;
    private CircleImageView avatarImage;
    private TextView nickText;
    private TextView memberCountText;
    private View memberDivider;
    private TextView ownerText;
    private TextView descriptionText;
    private TextView akeyIdText;
    private AKSwitchBtn msgPushSwitch;
    private AKSwitchBtn onlyOwnerVoiceSwitch;
    private AKSwitchBtn public_group_switch;
    private AKSwitchBtn blackBoardSwitch;
    private AKSwitchBtn allowSendCardSwitch;
    private AKSwitchBtn nicknameProhibitedSwitch;
    private AKSwitchBtn allowMembersVoteSwitch;
    private AKSwitchBtn infoProhibitedBtn;

    private View forbiddenBurnLayout;
    private AKSwitchBtn remoteDestroyBtn;
    private AKSwitchBtn screenshotPunishToggleBtn;
    private AKSwitchBtn readScreenshotPunishToggleBtn;

    private AKSwitchBtn search_by_akey_id_switch;

    private AKSwitchBtn tb_join_direct;
    private AKSwitchBtn tbForbiddenCheckMemInfo;
    private View llForbiddenCheckGroupMemInfo;
    private AKSwitchBtn tbBurn;
    private AKSwitchBtn memberHideBtn;
    private AKSwitchBtn leaveGroupRemindSwitch;

    private GridView elementGrid;
    private GridView specialAttnGrid;
    private TextView boss_group_chat;
    private TextView copy_group;
    private View isPublicGroupLayout;
    private TextView exitGroupBtn;
    private TextView detroyAllMessagesBtn;
    private TextView capacityText;

    private View transferOwnerLayout;
    private View setNicknameLayout;
    private TextView myGroupNickText;
    private View signLayout;
    private TextView signTxt;
    private View speakLayout;
    private TextView speakTxt;
    private TextView visibleDay;
    private AKSwitchBtn group_muc_switch;

    private View groupVisibleDayLayout;
    /**
     * Holds the member preview cells: GroupUser entries plus, for owners and managers, a trailing
     * "invite_member" String that the grid's click listener treats as the add-member cell.
     * fillMemberList rebuilds it in place, and memberAdapter is built over this same list.
     */
    private ArrayList<Object> memberList = new ArrayList<>();
    /**
     * Members on the group's special-attention list, rebuilt by refreshAttentionList and shown by
     * attentionAdapter in the second grid.
     */
    private ArrayList<Object> attentionList = new ArrayList<>();
    private GroupElementAdapter memberAdapter;
    private GroupElementAdapter attentionAdapter;
    /**
     * Camera capture target read in onActivityResult case 4; its path comes from
     * AccountManager2.getTempPic, so the camera and this screen agree on the file.
     */
    private File tempAvatarFile;
    /**
     * True when the current user is owner or manager. It is re-read in init, refreshGroupView,
     * refreshGroupInfo and the refresh broadcast. Every switch listener except the push switch and
     * the two screenshot switches checks it before sending, and so do the editing click handlers.
     */
    private boolean isManager;
    /**
     * The group being shown. It is set in init and replaced when a refreshGroupInfoAction
     * broadcast arrives; a null value makes onResume close the screen.
     */
    private Group group;

    /**
     * Session id used for the cloud capacity query. It is taken from an existing AKSession when
     * one exists, otherwise derived from the group simple name and the user's name.
     */
    private String sessionId;
    private View speakSizeLayout;
    private View speakLinesLayout;
    /**
     * Built on the first tap of the visible-days label and reused on later taps.
     */
    private AKeyDialog tipDialog = null;
    private TextView managerVisibleDay;
    private ApiObserver<Map.Entry<Long, Long>> querySyncCapacitySB;
    private View groupChatLayout;
    private View llMucMember;

    /**
     * Raised while views are updated from code so the switch listeners return without calling
     * updateGroupInfo. The broadcast receiver raises and lowers it around its refresh. The
     * NicknameProhibitEvent and AllowFlag handlers raise it and the matching listeners lower it.
     */
    boolean ignoreChanges = false;
    /**
     * True only for the group owner. It gates transfer, sign-in, dissolve, copy,
     * destroy-all-messages and the two screenshot switches.
     */
    private boolean isOwner;
    /**
     * Handles the four actions registered in onResume. A call broadcast without call info is
     * ignored and a call in state "callstate_destroy" closes the screen. Every other delivered
     * broadcast ends in a full view refresh.
     */
    private BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String aimAction = intent.getAction();
            if (aimAction.equals(ActionConstants.unstableChatCallStateAction)) {
                UnStableCallInfo info = intent.getParcelableExtra(UnStableChatStatusReceiver.EXTRA_CALL_INFO);
                if (info == null) {
                    return;
                }
                if ("callstate_destroy".equals(info.getState())) {
                    finish();
                    return;
                }
            }
            // Raised before the refresh so switches redrawn below do not fire server updates, and
            // lowered again at the end.
            ignoreChanges = true;
            if (aimAction.equals(ActionConstants.refreshGroupInfoAction)) {
                // The group is fetched again so the refresh shows the stored copy. If it no longer
                // exists the screen closes before any view reads a null group.
                group = GroupManager.getInstance().getGroupBySimpleName(
                        GroupManager.getInstance().getSimpleNameByGroupname(getIntent().getStringExtra("aim_group")));
                if (group == null) {
                    GroupInfoActivity.this.finish();
                    return;
                }
                isManager = group.isOwnerOrManager(AccountManager2.getInstance().getUsername());
            }

            refreshTitleBarColor();

            refreshGroupView();

            refreshNickTextDrawable();

            ignoreChanges = false;
        }
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Dispatches on request codes. 6 and 7 return an edited name or description, 3 and 4 deliver a
     * picked or captured image for cropping, 5 returns the cropped image, and 25 returns a new
     * group alias. A result that is not RESULT_OK stops here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For the image codes 3, 4 and 5, a cancelled result still resets AKApplication.skipLock,
        // as case 5 does on success.
        if (Activity.RESULT_OK != resultCode) {
            if (requestCode == 3 || requestCode == 4 || requestCode == 5) {
                AKApplication.skipLock = false;
            }
            return;
        }
        switch (requestCode) {
            case 6:
                // Only a changed name is sent, so returning the same text triggers no server round
                // trip.
                String groupName = data.getStringExtra("group_name");
                if (!group.getNickName().equals(groupName)) {
                    updateGroupInfo("subject", groupName);
                }
                break;
            case 7:
                String groupDescription = data.getStringExtra("group_description");
                // getNews can be null, hence the null test before equals. With no stored
                // description, any returned text is sent.
                if (group.getNews() == null || !group.getNews().equals(groupDescription)) {
                    updateGroupInfo("news", groupDescription);
                }
                break;
            case 3:
                if (data != null) {
                    // A picked image without a Uri cannot be cropped, so the flow stops with a log
                    // entry.
                    Uri uri = data.getData();
                    if (uri == null) {
                        Log.e(TAG, "uri is null");
                        return;
                    }
                    // When the content Uri resolves to a file path it is rewrapped as a
                    // FileProvider Uri for the crop step; otherwise the original Uri is passed on
                    // unchanged.
                    String path = FileUtil.getPath(this, uri);
                    if (!TextUtils.isEmpty(path)) {
                        uri = AkeyChatUtils.getUriByFileProvider(this, new File(path));
                    }
                    cropAvatar(uri);
                }
                break;
            case 4:
                // The camera wrote to the account's temp picture file, which is exposed through a
                // FileProvider Uri before cropping.
                tempAvatarFile = new File(AccountManager2.getInstance().getTempPic());
                Uri fileProviderUri = AkeyChatUtils.getUriByFileProvider(GroupInfoActivity.this, tempAvatarFile);
                cropAvatar(fileProviderUri);
                break;
            case 5: {
                // The cropped image is uploaded only while the XMPP connection is usable;
                // otherwise the user gets the avatar-failure toast and nothing is stored.
                AKApplication.skipLock = false;
                if (XMPPConnectionManager.Companion.getInstance().isEffective()) {
                    if (data != null) {
                        // A true "FLAG" extra means the result carries the finished image path in
                        // the "data" extra, which is uploaded as is.
                        boolean success = data.getBooleanExtra("FLAG", false);
                        if (success) {
                            String takeAvatarPath = data.getStringExtra("data");
                            Log.i(TAG, "avatarUrl path:" + takeAvatarPath);
                            uploadAvatar(takeAvatarPath, null, success);
                        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                            String img_pick_crop_android_r = FileUtil.getImagePickCropAndroidR();
                            Uri takeAvatarUri = null;
                            takeAvatarUri = data.getData();
                            if (takeAvatarUri == null) {
                                takeAvatarUri = Uri.fromFile(new File(FileUtil.getImagePickCropAndroidR()));
                            }
                            uploadAvatar(img_pick_crop_android_r, takeAvatarUri, false);
                        } else {
                            // Below that level the crop was written to the per-group avatar path
                            // that cropAvatar chose, so the same path is read back.
                            String takeAvatarPath = ImageUtil.generateGroupAvatarAbsolutePath(group.getSimpleName());
                            uploadAvatar(takeAvatarPath, null, false);
                        }
                    }
                } else {
                    Toast
                            .makeText(
                                    context,
                                    ResourceUtils.getString(context, R.string.update_avatar_fail),
                                    Toast.LENGTH_SHORT).show();
                }
            }
            break;
            case 20:
                data.getStringArrayListExtra("aim_user_list").size();
                break;
            case 25: {
                // The alias is applied on a background thread by onEventAsync(SetAliasEvent),
                // which closes this progress dialog once the server request returns.
                String alias = data.getStringExtra("group_alias");
                if (group != null) {
                    getIBaseActivity().showPGDialog(null, ResourceUtils.getString(context, R.string.setting_group_alias));
                    EventBus.getDefault().post(new SetAliasEvent(group.getSimpleName(), alias));
                }
            }
            break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // Window features must be requested before any content is set, so this runs ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(bundle);
        setContentView(R.layout.group_info);
        // All wiring happens in init, which may finish the activity at once when the group cannot
        // be found.
        init();
    }

    @Override
    public void onDestroy() {
        // Unregistering from EventBus here pairs with the register call at the start of init.
        getIBaseActivity().dismissPGDialog();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * ASYNC mode delivers on an EventBus worker thread, so the blocking alias request can run
     * here. Every view change is posted back with runOnUiThread.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(final SetAliasEvent e) {
        final String alias = e.alias;
        // Events for another group are ignored.
        if (null == group || !group.getSimpleName().equals(e.simpleName)) return;
        final GroupAliasIQ ext = GroupManager.getInstance().setGroupAlias(group.getSimpleName(), alias);
        // The progress dialog closes as soon as the request returns, whether or not a reply came
        // back.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissPendingDialog();
            }
        });
        if (null == ext) {
            Log.w(TAG, "iq ext is null");
            return;
        }
        final String status = ext.result;
        long acutal = ext.getmGroupVersionCode();
        long actual_list = ext.getmListVersionCode();
        Log.i(TAG, "local g-ver-code:" + group.getmVersionCode() + ",remote-ver-code:" + acutal + ",list-ver-code:" + actual_list + ",result:" + status);
        // On success the local member entry gets the alias right away, and the version codes then
        // decide how it is stored.
        if ("success".equals(status)) {
            group.getMemberByName(AccountManager2.getInstance().getUsername()).setmNickname(alias);
            // The local copy is patched in place only when the remote group version is exactly one
            // ahead of the local one and the list-version check reports that no full sync is
            // needed. Example: local 41 and remote 42 patch the group and store actual_list; local
            // 41 and remote 44 fall through to a full list sync.
            if ((acutal - 1) == group.getmVersionCode() && StringUtils.dontNeedSyncAllGroup(GroupManager.getInstance().getGroupListVersionCode(), actual_list, 1)) {
                group.setmVersionCode(acutal);
                GroupManager.getInstance().updateGroupMembersInfoInDB(group);
                GroupManager.getInstance().updateGroupsListSyncInfo(actual_list);
            } else {
                GroupManager.getInstance().syncGroupsListInfo(actual_list);
            }
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // When the current user is the owner, the owner row shows the new alias directly.
                // An empty alias restores the owner's display name, or a blank row while the group
                // is incomplete.
                if ("success".equals(status)) {
                    memberAdapter.notifyDataSetChanged();
                    updateMyNickname();
                    if (group.isOwner(AccountManager2.getInstance().getUsername())) {
                        if (TextUtils.isEmpty(alias)) {
                            GroupUser groupUser = group.getMemberByName(group.getOwner());
                            if (group != null && group.isComplete() && groupUser != null) {
                                ownerText.setText(groupUser.getDisplayName());
                            } else {
                                ownerText.setText("");
                            }
                        } else {
                            ownerText.setText(alias);
                        }
                    }
                } else {
                    // On failure the server's status string is shown as the toast text.
                    getIBaseActivity().showToast(status);
                }
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ContactsRefreshEvent e) {
        updateMemberCount();
    }

    @Override
    public void onPause() {
        super.onPause();
        // onResume can return before the receiver is registered when the group is missing, and
        // unregisterReceiver throws for a receiver that is not registered, so the call is wrapped.
        try {
            unregisterReceiver(eventReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A null or no longer existing group closes the screen before the receiver is registered
        // or any view is read.
        if (null == group) {
            Log.w(TAG, "object group is null");
            finish();
            return;
        }
        if (!GroupManager.getInstance().isGroupExist(group.getSimpleName())) {
            Log.w(TAG, " group is destroyed:" + group.getSimpleName());
            finish();
            return;
        }
        IntentFilter filter = new IntentFilter();
        // Status and presence broadcasts reuse the receiver's generic refresh path.
        // refreshGroupInfoAction also reloads the group, and unstableChatCallStateAction can close
        // the screen.
        filter.addAction(ActionConstants.aukeyStatusUpdateAction);
        filter.addAction(ActionConstants.presenceChangedAction);
        filter.addAction(ActionConstants.refreshGroupInfoAction);
        filter.addAction(ActionConstants.unstableChatCallStateAction);
        AkeyChatUtils.registerNewReceiver(this, eventReceiver, filter);
        // The views, capacity, title colour, name drawable and speak frequency are redone on every
        // resume, so returning from an edit screen shows current values.
        refreshGroupView();
        queryMiyunCapacity();
        refreshTitleBarColor();

        refreshNickTextDrawable();

        updateSpeakFrequency();
    }

    /**
     * Runs emitCapacity on the io scheduler and delivers the pair to showCapacity on the main
     * thread. A new observer is created and stored on every call, and onResume calls this each
     * time.
     */
    public void queryMiyunCapacity() {
        querySyncCapacitySB = new ApiObserver<Map.Entry<Long, Long>>() {
            @Override
            public void onNext(Map.Entry<Long, Long> capacityResult) {
                showCapacity(capacityResult);
            }
        };
        Observable.<Map.Entry<Long, Long>>create(this::emitCapacity).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(querySyncCapacitySB);
    }

    /**
     * queryAkeyCloudCapacity blocks, which is why it runs on io. showCapacity reads the key as
     * used capacity and the value as total. An exception thrown here reaches the observer's
     * onError through Observable.create.
     */
    private void emitCapacity(ObservableEmitter<Map.Entry<Long, Long>> emitter) throws Exception {
        emitter.onNext(SyncManager.getSingleton().queryAkeyCloudCapacity(sessionId));
        emitter.onComplete();
    }

    private void showCapacity(Map.Entry<Long, Long> capacity) {
        Log.i(TAG, "curr capacity:" + capacity + " max cap:" + String.valueOf(capacity.getValue()));
        // Both values negative means unlimited storage. If only one is negative, it still goes
        // through the formatter below.
        if (capacity.getKey() < 0L && capacity.getValue() < 0L) {
            capacityText.setText(ResourceUtils.getString(context, R.string.no_limit));
            return;
        }
        String used = CapacityFormatter.getShowCapacity(capacity.getKey());
        String total = CapacityFormatter.getShowCapacity(capacity.getValue());
        // The format string receives the total first and the used amount second. For example, key
        // 200 and value 1000 pass the formatted 1000 as the first argument and the formatted 200
        // as the second.
        capacityText.setText(ResourceUtils.getString(context, R.string.total_capacity_x_used_x, total, used));
    }

    /**
     * Builds the screen once: it resolves the group and session, finds every view, installs
     * listeners and sets initial switch states. Switches that get a state here get it before their
     * listener is attached, so setup sends nothing.
     */
    private void init() {
        // Registered before the group check so the unregister in onDestroy always has a matching
        // registration, even when the screen finishes at once.
        EventBus.getDefault().register(this);
        // The extra is a full group name. It is converted to a simple name because GroupManager
        // looks groups up by simple name, while the session lookup below uses the full name.
        String groupNick = getIntent().getStringExtra("aim_group");
        String simple = GroupManager.getInstance().getSimpleNameByGroupname(groupNick);
        group = GroupManager.getInstance().getGroupBySimpleName(simple);
        if (group != null) {
            isManager = group.isOwnerOrManager(AccountManager2.getInstance().getUsername());
            isOwner = group.isOwner(AccountManager2.getInstance().getUsername());
            AKSessionBean session = SessionManager.getInstance().getAKSession(groupNick);
            if (session != null) {
                sessionId = session.getSessionId();
            } else {
                String myName = AccountManager2.getInstance().getUsername();
                sessionId = StringUtils.getSessionIdByName(group.getSimpleName(), myName);
            }
        } else {
            Log.w(TAG, "group is null");
            finish();
            return;
        }
        titleBackView = (TextView) findViewById(R.id.tv_title_back);
        titleBackView.setOnClickListener(this::onBackClick);
        avatarImage = (CircleImageView) findViewById(R.id.group_avatar_img);
        nickText = (TextView) findViewById(R.id.group_nick_text);
        nickText.setSelected(true);
        memberCountText = (TextView) findViewById(R.id.group_member_count);
        memberDivider = findViewById(R.id.v_member_divider);
        memberCountText.setOnClickListener(this::openMemberList);
        ownerText = (TextView) findViewById(R.id.group_owner_text);
        ownerText.setSelected(true);

        descriptionText = (TextView) findViewById(R.id.group_description_text);
        akeyIdText = (TextView) findViewById(R.id.group_akey_id);
        specialAttnGrid = (GridView) findViewById(R.id.special_attn_list_g_view);
        msgPushSwitch = (AKSwitchBtn) findViewById(R.id.groupchat_msg_push_toggle_btn);
        screenshotPunishToggleBtn = (AKSwitchBtn) findViewById(R.id.groupchat_screenshotpunish_toggle_btn);
        readScreenshotPunishToggleBtn = (AKSwitchBtn) findViewById(R.id.groupchat_screenshotpunish_read_toggle_btn);
        onlyOwnerVoiceSwitch = (AKSwitchBtn) findViewById(R.id.groupchat_msg_banned_toggle_btn);
        blackBoardSwitch = (AKSwitchBtn) findViewById(R.id.groupchat_msg_black_board_toggle_btn);
        search_by_akey_id_switch = (AKSwitchBtn) findViewById(R.id.allow_search_by_akey_id);
        public_group_switch = (AKSwitchBtn) findViewById(R.id.groupchat_public_group_toggle_btn);

        tb_join_direct = (AKSwitchBtn) findViewById(R.id.tb_join_direct);
        infoProhibitedBtn = findViewById(R.id.groupchat_info_prohibited);
        nicknameProhibitedSwitch = findViewById(R.id.groupchat_nickname_prohibited);
        allowMembersVoteSwitch = (AKSwitchBtn) findViewById(R.id.tb_allow_members_vote);
        tbForbiddenCheckMemInfo = (AKSwitchBtn) findViewById(R.id.tbForbiddenCheckMemInfo);
        llForbiddenCheckGroupMemInfo = findViewById(R.id.llForbiddenCheckGroupMemInfo);
        // Shown by default; the ProhibitFlag handler may hide it again for non-managers.
        llForbiddenCheckGroupMemInfo.setVisibility(View.VISIBLE);

        memberHideBtn = (AKSwitchBtn) findViewById(R.id.switch_btn_mem_hide);
        leaveGroupRemindSwitch = (AKSwitchBtn) findViewById(R.id.switch_btn_leave_group_remind);

        remoteDestroyBtn = (AKSwitchBtn) findViewById(R.id.tb_allow_remote_destroy);
        tbBurn = (AKSwitchBtn) findViewById(R.id.tbBurn);
        forbiddenBurnLayout = (LinearLayout) findViewById(R.id.llForbiddenBurn);

        TextView special_att = (TextView) findViewById(R.id.tv_special_att);
        special_att.setOnClickListener(this::onSpecialAttentionClick);

        isPublicGroupLayout = findViewById(R.id.public_group_layout);
        // Depends on isPublicGroupLayout, assigned on the line above, because the method skips a
        // null layout.
        updatePublicGroupLayout();

        findViewById(R.id.qr_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != group) {
                    AkeyChatUtils.startQRCodeActivity(GroupInfoActivity.this, "groupinfo", group.getSimpleName(), null);
                }
            }
        });
        findViewById(R.id.share_group_card).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != group) {
                    if (AccountManager2.getInstance().isOffServerModel()) {
                        AkeyChatUtils.showServerOffDialog(GroupInfoActivity.this);
                        return;
                    }
                    // Builds an outgoing card message that is marked read, never burns and is
                    // encrypted. It describes this group and is handed to
                    // AkeyChatUtils.prepareTransmitMsg; the server-off check above stops it in
                    // off-server mode.
                    ChatMessage msg = new ChatMessage();
                    JSONObject json = new JSONObject();
                    msg.setReadStatus("read");
                    msg.setDir("send_message");
                    msg.setFrom(UserManager.getInstance().getUserMe().getJID());
                    msg.setType("card");
                    msg.setDestroy("never_burn");
                    msg.setmAttention(null);
                    msg.setTime(DateUtils.getDate(DateUtils.getRightTime()));
                    msg.setTimestamp(DateUtils.getRightTime() + "");
                    msg.setSecurity("encryption");
                    MessageManager.setSecurity(msg, true);
                    msg.setUniqueId(StringUtils.genMessageUniqueId());

                    // The card JSON carries the group's simple name, nickname, akey id, avatar URL
                    // and card_type "group". The same string is stored as content and parsed into
                    // card info.
                    json.put("name", group.getSimpleName());
                    json.put("nickname", group.getNickName());
                    json.put("akeyid", group.getAkeyId());
                    json.put("photo_thumb_url", group.getAvatarUrl());
                    json.put("card_type", "group");

                    msg.setContent(json.toString());
                    msg.loadsCardInfo(json.toString());
                    // The forward tip is keyed by the message's unique id, so the id has to be
                    // generated first, as it is above.
                    GlobalValueProvider.setForwardTip(msg.getUniqueId(), R.string.dialog_share_card);
                    AkeyChatUtils.prepareTransmitMsg(msg, GroupInfoActivity.this);
                }
            }
        });
        transferOwnerLayout = findViewById(R.id.transfer_group_owner_layout);
        transferOwnerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the owner can transfer ownership. refreshGroupView also hides the row for
                // everyone else.
                if (null == group || !isOwner) {
                    return;
                }
                if (AccountManager2.getInstance().isOffServerModel()) {
                    AkeyChatUtils.showServerOffDialog(GroupInfoActivity.this);
                    return;
                }
                Intent i = new Intent();
                i.setClass(GroupInfoActivity.this.context, UserListActivity.class);
                i.putExtra("purpose", "select_a_user_transfer");
                i.putExtra("aim_group", group.getSimpleName());
                startActivity(i);
            }
        });
        setNicknameLayout = findViewById(R.id.set_group_nickname_layout);
        myGroupNickText = (TextView) findViewById(R.id.my_group_nick_txt);
        // Members who are neither owner nor manager cannot set a group nickname while nicknames
        // are prohibited. NicknameProhibitEvent changes this row later.
        if (null != group && group.isProhibitedNickname() && !group.isOwnerOrManager(AccountManager2.getInstance().getUsername())) {
            setNicknameLayout.setVisibility(View.GONE);
        }
        updateMyNickname();
        setNicknameLayout.setOnClickListener(this::onAliasClick);

        signLayout = findViewById(R.id.sign_group_layout);
        signTxt = (TextView) findViewById(R.id.group_sign_status);
        updateSignStatus(group.isOpenOfSign());
        signLayout.setOnClickListener(this::onSignClick);
        // The sign-in row is owner-only, and refreshGroupView applies the same rule again on every
        // refresh.
        if (isOwner) {
            signLayout.setVisibility(View.VISIBLE);
        } else {
            signLayout.setVisibility(View.GONE);
        }


        speakLayout = findViewById(R.id.set_group_speak_layout);
        speakSizeLayout = findViewById(R.id.set_group_speak_size_layout);
        speakLinesLayout = findViewById(R.id.set_group_speak_lines_layout);
        speakTxt = (TextView) findViewById(R.id.group_speak_txt);

        speakLayout.setOnClickListener(this::onSpeakClick);

        findViewById(R.id.group_file).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Group files can be browsed only in security mode; otherwise a toast explains the
                // restriction.
                if (!AKeyManager.isSecurity()) {
                    getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.no_sec_mode_forbidden_check_attach));
                } else {
                    AkeyChatUtils.startCloudDriverActivity(getIBaseActivity(),
                            "group_ak_cloud_check",
                            group.getName(), 0, false);
                }
            }
        });
        View complainView = findViewById(R.id.complain);
        if (AccountManager2.getInstance().needHideComplain()) {
            complainView.setVisibility(View.GONE);
        }
        complainView.setOnClickListener(this::onComplaintClick);

        visibleDay = (TextView) findViewById(R.id.visible_day);
        visibleDay.setOnClickListener(this::onVisibleDayClick);

        groupVisibleDayLayout = findViewById(R.id.group_chat_visible);
        managerVisibleDay = (TextView) findViewById(R.id.manager_visible_day);
        groupChatLayout = findViewById(R.id.manager_group_chat_visible);
        groupChatLayout.setOnClickListener(this::onStorageDayClick);

        group_muc_switch = (AKSwitchBtn) findViewById(R.id.switch_btn_muc_member);
        group_muc_switch.setOnCheckedChangeListener((buttonView, isChecked) -> onMucChecked(buttonView, isChecked));
        llMucMember = findViewById(R.id.ll_muc_member);

        updateStorageDays();

        exitGroupBtn = (TextView) findViewById(R.id.exit_group_btn);
        // Owners dissolve the group and other members leave it. onExitGroupClick branches the same
        // way.
        if (isOwner) {
            exitGroupBtn.setText(ResourceUtils.getString(context, R.string.dissolution_group_btn));
        } else {
            exitGroupBtn.setText(ResourceUtils.getString(context, R.string.exit_group_btn));
        }
        exitGroupBtn.setOnClickListener(this::onExitGroupClick);
        copy_group = (TextView) findViewById(R.id.copy_group);
        if (isOwner) {
            // Copying needs ownership and the role's create-group permission, both checked by
            // canCreateGroup.
            copy_group.setVisibility(canCreateGroup() ? View.VISIBLE : View.GONE);
            copy_group.setOnClickListener(this::onCopyGroupClick);
        } else {
            copy_group.setVisibility(View.GONE);
        }
        detroyAllMessagesBtn = (TextView) findViewById(R.id.destroy_group_all_messages);
        // Destroying all messages is owner-only and hidden on flavours where
        // FlavorConfig.needHideRemote is true.
        if (isOwner && !FlavorConfig.needHideRemote()) {
            detroyAllMessagesBtn.setVisibility(View.VISIBLE);
            detroyAllMessagesBtn.setOnClickListener(this::onDestroyAllMessagesClick);
        } else {
            detroyAllMessagesBtn.setVisibility(View.GONE);
        }
        boss_group_chat = (TextView) findViewById(R.id.group_chat_btn);
        boss_group_chat.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                Intent i = new Intent();
                i.setClass(GroupInfoActivity.this.context, GroupChatActivity.class);
                // CLEAR_TOP brings an existing chat screen to the front instead of stacking a new
                // one. The current security mode goes along as start_mode_key.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("message.prop.chattype", "group");
                i.putExtra("aim_group", group.getName());
                i.putExtra("start_mode_key", AKeyManager.isSecurity());
                startActivity(i);
            }
        });

        if (group != null) {
            msgPushSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onMsgPushChecked(buttonView, isChecked));

            // The initial state is set without firing, and only then is the listener attached, so
            // opening the screen sends nothing.
            screenshotPunishToggleBtn.setCheckedImmediatelyNoEvent(group.isScreenShotPunish());
            screenshotPunishToggleBtn.setOnCheckedChangeListener((buttonView, isChecked) -> onScreenshotPunishChecked(buttonView, isChecked));
            // While screenshot punishment is on, the read-screenshot switch is locked.
            // refreshGroupView and updateGroupInfo keep the same rule later.
            if (screenshotPunishToggleBtn.isChecked()) {
                readScreenshotPunishToggleBtn.setEnabled(false);
            }
            readScreenshotPunishToggleBtn.setCheckedImmediatelyNoEvent(group.isReadScreenShotPunish());
            readScreenshotPunishToggleBtn.setOnCheckedChangeListener((buttonView, isChecked) -> onReadScreenshotPunishChecked(buttonView, isChecked));
            // The read-punish row is hidden for old servers and when only-read icons are not
            // shown.
            if (AccountManager2.getInstance().isOldServer(ActionConstants.retryErrorCodes) || !AccountManager2.getInstance().isShowOnlyReadIcon()) {
                findViewById(R.id.ll_group_info_publish_read).setVisibility(View.GONE);
            }
            onlyOwnerVoiceSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onOnlyOwnerVoiceChecked(buttonView, isChecked));

            // This switch is the inverse of the flag: checked means the blackboard is allowed,
            // that is, isForbiddenBlackBoard is false.
            blackBoardSwitch.setCheckedImmediatelyNoEvent(!group.isForbiddenBlackBoard());
            blackBoardSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onBlackBoardChecked(buttonView, isChecked));

            allowSendCardSwitch = (AKSwitchBtn) findViewById(R.id.tbCard);
            Log.d(TAG,"value is "+group.isAllowSendCard());
            allowSendCardSwitch.setCheckedImmediatelyNoEvent(group.isAllowSendCard());
            allowSendCardSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onAllowSendCardChecked(buttonView, isChecked));

            search_by_akey_id_switch.setOnCheckedChangeListener((buttonView, isChecked) -> onSearchByAkeyIdChecked(buttonView, isChecked));

            public_group_switch.setOnCheckedChangeListener((buttonView, isChecked) -> onPublicGroupChecked(buttonView, isChecked));

            tb_join_direct.setOnCheckedChangeListener((buttonView, isChecked) -> onJoinDirectChecked(buttonView, isChecked));
            tbForbiddenCheckMemInfo.setOnCheckedChangeListener((buttonView, isChecked) -> onForbiddenCheckChecked(buttonView, isChecked));

            infoProhibitedBtn.setOnCheckedChangeListener((buttonView, isChecked) -> onInfoProhibitedChecked(buttonView, isChecked));
            nicknameProhibitedSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onNicknameProhibitedChecked(buttonView, isChecked));
            allowMembersVoteSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onAllowMembersVoteChecked(buttonView, isChecked));
            memberHideBtn.setOnCheckedChangeListener((buttonView, isChecked) -> onMemberHideChecked(buttonView, isChecked));

            leaveGroupRemindSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onLeaveGroupRemindChecked(buttonView, isChecked));

            remoteDestroyBtn.setOnCheckedChangeListener((buttonView, isChecked) -> onRemoteDestroyChecked(buttonView, isChecked));
            tbBurn.setOnCheckedChangeListener((buttonView, isChecked) -> onForbiddenBurnChecked(buttonView, isChecked));

            // The akey id label is filled only when an id has been set; refreshGroupView writes it
            // for non-managers whether or not one is set.
            if (group.hadSetAkeyId()) {
                akeyIdText.setText(group.getAkeyId());
            }
        }
        elementGrid = (GridView) findViewById(R.id.group_element_grid);

        // Both adapters are built over the activity's own lists. fillMemberList and
        // refreshAttentionList change those lists before notifying.
        memberAdapter = new GroupElementAdapter(memberList, group);
        elementGrid.setAdapter(memberAdapter);
        elementGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));

        attentionAdapter = new GroupElementAdapter(attentionList, group);
        specialAttnGrid.setAdapter(attentionAdapter);
        specialAttnGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
        specialAttnGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Each grid cell stores its GroupUser as a keyed tag on the avatar view. A cell
                // without one, or without a User, consumes the long press and does nothing else.
                GroupUser groupUser = (GroupUser) view.findViewById(R.id.group_element_avatar_img).getTag(-835572091);
                if (null == groupUser) {
                    Log.w(TAG, "group user is null");
                    return true;
                }
                User user = groupUser.getUser();
                if (null == user) {
                    Log.w(TAG, "group user is null");
                    return true;
                }
                // An empty operations list is handed to doAddOrCancelSpecialAttentionOperation
                // together with the user, this activity and the group.
                ArrayList<AKeyMenuOperation> ops = new ArrayList<>();
                AkeyChatUtils.doAddOrCancelSpecialAttentionOperation(ops, user, GroupInfoActivity.this, group);
                return true;
            }
        });

        // Long press on a member cell is delegated to GroupElementLongClickListener bound to this
        // group.
        memberAdapter.longClickListener = new GroupElementLongClickListener(getIBaseActivity(), group);
        memberAdapter.clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent intent = new Intent();
                // The tag is a GroupUser for member cells and a String for the invite cell
                // appended by fillMemberList.
                Object linked = view.findViewById(R.id.group_element_avatar_img).getTag(-835572091);
                if (linked instanceof GroupUser) {
                    User user = ((GroupUser) linked).getUser();
                    if (null == user) {
                        Log.w(TAG, "null user");
                        return;
                    }
                    // When member info is hidden from members, only owners and managers can open a
                    // member's profile; others' taps are logged and dropped.
                    if (group.isForbiddenCheckMemInfo() && !group.isOwnerOrManager(AccountManager2.getInstance().getUsername())) {
                        Log.w(TAG, "is not owner or manager and forbidden check member info");
                        return;
                    }
                    User afrom = UserManager.getInstance().getUserMe();
                    // Tapping one's own cell opens the personal profile. Other members open
                    // UserInfoActivity in group mode with the group's simple name.
                    if (null != afrom && afrom.getJID().equals(user.getJID())) {
                        startActivity(new Intent(context, ProfileActivity.class));
                    } else {
                        intent.putExtra("aim_user", user.getJID());
                        intent.putExtra("group_mode", 1);
                        intent.putExtra("group_name_key", group.getSimpleName());
                        intent.setClass(GroupInfoActivity.this,
                                UserInfoActivity.class);
                        startActivity(intent);
                    }

                } else if (linked instanceof String) {
                    // The invite cell needs the server. It opens the user picker in
                    // add_group_member mode with multiple selection under request code 20.
                    if (AccountManager2.getInstance().isOffServerModel()) {
                        AkeyChatUtils.showServerOffDialog(GroupInfoActivity.this);
                        return;
                    }
                    intent.setClass(GroupInfoActivity.this.context,
                            UserListActivity.class);
                    intent.putExtra("purpose", "add_group_member");
                    intent.putExtra("aim_group", group.getSimpleName());
                    intent.putExtra("radioMode", false);
                    startActivityForResult(intent, 20);
                }
            }
        };

        avatarImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Only owners and managers may change the avatar; the image chooser leads back
                // through onActivityResult.
                if (!isManager) {
                    return;
                }
                AkeyChatUtils.showDialogChooseImage(getIBaseActivity());
            }
        });
        nickText.setOnClickListener(this::onGroupNameClick);
        descriptionText.setOnClickListener(this::onGroupDescriptionClick);
        akeyIdText.setOnClickListener(this::onAkeyIdClick);

        capacityText = findViewById(R.id.group_cap_tv);
        capacityText.setSelected(true);
        findViewById(R.id.group_cap_layout).setOnClickListener(this::onCloudDriverClick);

        // The burn row is hidden when the account does not support burning;
        // BurnSupportChangedEvent can show it again.
        if (!AccountManager2.getInstance().isSupportBurnFeature()) {
            forbiddenBurnLayout.setVisibility(View.GONE);
        }
        if (!isManager) {
            // Non-managers send a ProhibitFlag carrying the group's prohibited-info setting. The
            // ProhibitFlag subscriber in this class hides the info rows when that flag is set.
            EventBusUtils.sendEvent(new ProhibitFlag(group.isProhibitedGroupInfo()));
        }
    }

    private void onBackClick(View view) {
        finish();
    }

    /**
     * Refreshes every member's pinyin on the io thread, then opens the full member list on the
     * main thread.
     */
    private void openMemberList(View view) {
        if (group == null) {
            return;
        }
        // Above 200 members the pinyin pass can take a while, so a waiting dialog covers it;
        // smaller groups open without one.
        if (group.getMemberMap() != null && group.getMemberMap().keySet().size() > 200) {
            getIBaseActivity().showPGDialog(ResourceUtils.getString(context, R.string.waiting));
        }
        // refresh the pinyin of every member in the background before opening the full list
        Observable.just("").map(new Function<String, Object>() {
            @Override
            public Object apply(String s) throws Exception {
                for (String name : group.getMemberMap().keySet()) {
                    group.getMemberMap().get(name).refreshPY();
                }
                return s;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new ApiObserver<Object>() {
            // The list opens even if the pinyin pass fails, after the waiting dialog is closed.
            @Override
            public void onError(Throwable throwable) {
                getIBaseActivity().dismissPGDialog();
                Intent intent = new Intent();
                intent.setClass(GroupInfoActivity.this.context, UserListActivity.class);
                intent.putExtra("purpose", "display_whole_group_member");
                intent.putExtra("purpose", "display_whole_group_member");
                intent.putExtra("aim_group", group.getSimpleName());
                startActivity(intent);
            }

            @Override
            public void onNext(Object o) {
                getIBaseActivity().dismissPGDialog();
                Intent intent = new Intent();
                intent.setClass(GroupInfoActivity.this.context, UserListActivity.class);
                intent.putExtra("purpose", "display_whole_group_member");
                intent.putExtra("aim_group", group.getSimpleName());
                startActivity(intent);
            }
        });
    }

    /**
     * Leaving or dissolving needs both server mode and a live connection; checkIsConnected
     * returning false stops here.
     */
    private void onExitGroupClick(View view) {
        if (AccountManager2.getInstance().isOffServerModel()) {
            AkeyChatUtils.showServerOffDialog(GroupInfoActivity.this);
            return;
        }
        if (!AkeyChatUtils.checkIsConnected()) {
            return;
        }

        if (isOwner) {
            showDissolveDialog();
        } else {
            showExitDialog();
        }
    }

    /**
     * The copy entry's visibility may be stale, so permission is checked again at tap time before
     * the confirmation dialog is built.
     */
    private void onCopyGroupClick(View view) {
        if (AccountManager2.getInstance().isOffServerModel()) {
            AkeyChatUtils.showServerOffDialog(GroupInfoActivity.this);
            return;
        }
        if (!canCreateGroup()) {
            return;
        }
        AKeyDialog confirmCopyDialog = new AKeyDialog(getIBaseActivity().getContext());
        confirmCopyDialog.setTitle(ResourceUtils.getString(getIBaseActivity().getContext(), R.string.copy_group));
        confirmCopyDialog.setMessage(ResourceUtils.getString(getIBaseActivity().getContext(), R.string.copy_group_dialog_messag));
        confirmCopyDialog.setCanceledOnTouchOutside(false)
                .setPositiveButton(ResourceUtils.getString(getIBaseActivity().getContext(), R.string.ok), view1 -> {
                    confirmCopyGroup(confirmCopyDialog, view1);
                })
                .setNegativeButton(ResourceUtils.getString(getIBaseActivity().getContext(), R.string.cancel), view1 -> {
                    dismissCopyDialog(confirmCopyDialog, view1);
                });
        confirmCopyDialog.show();

    }

    /**
     * The dialog closes first; without a connection only a toast and a log entry follow. The
     * TypeWithPair and CopyGroupFailedEvent subscribers close the progress dialog afterwards.
     */
    private void confirmCopyGroup(AKeyDialog dialog, View v) {
        dialog.dismiss();
        if (AkeyChatUtils.checkIsConnected()) {
            IBaseActivity activity = getIBaseActivity();
            AkeyChatUtils.handleCopyGroupClick(group, activity);
        } else {
            AkeyChatUtils.showToast(R.string.message_server_unavailable);
            Log.w(TAG, "The client is disconnected, can not send packet");
        }
    }

    private static void dismissCopyDialog(AKeyDialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * Same off-server and connection guards as copy; destroyGroupAllMsgs receives the host
     * activity and the group.
     */
    private void onDestroyAllMessagesClick(View view) {
        if (AccountManager2.getInstance().isOffServerModel()) {
            AkeyChatUtils.showServerOffDialog(GroupInfoActivity.this);
            return;
        }
        if (AkeyChatUtils.checkIsConnected()) {
            AkeyChatUtils.destroyGroupAllMsgs(getIBaseActivity(), group);
        } else {
            AkeyChatUtils.showToast(R.string.message_server_unavailable);
            Log.w(TAG, "The client is disconnected, can not send packet");
        }
    }

    /**
     * Sends the push setting as a GroupIq on a background thread. Unless the reply is "success",
     * it restores both the switch and the group's push flag. doInBackground returns "success",
     * "failed", or null on timeout or error.
     */
    public class PushStatusTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            XMPPConnection conn = null;
            if (XMPPConnectionManager.Companion.getInstance().isEffective()) {
                conn = XMPPConnectionManager.Companion.getInstance().getConnection();
            } else {
                return "failed";
            }


            // group.getPushStatus already holds the new value set by onMsgPushChecked, so the IQ
            // carries "open" or "close" for the requested state.
            String name = group.getName();
            String a = "close";
            if (group.getPushStatus()) {
                a = "open";
            } else {
                a = "close";
            }
            StanzaCollector collector = null;
            try {
                GroupIq iq = new GroupIq(name, a);
                // The collector is created before the stanza is sent, so a fast reply cannot be
                // missed. It is cancelled once a result, the timeout or an error comes back.
                collector = conn
                        .createStanzaCollector(new StanzaIdFilter(iq.getStanzaId()));

                // Sent only after the collector exists; the wait below uses Smack's default reply
                // timeout.
                conn.sendStanza(iq);
                GroupIq res = (GroupIq) collector
                        .nextResult(SmackConfiguration.getDefaultReplyTimeout());
                collector.cancel();
                // A null result means no reply arrived within the timeout.
                if (null == res) {
                    Log.i(TAG, "server_unavaiable");
                    return null;
                } else if (res.isSuccess()) {
                    return "success";
                } else {
                    return "failed";
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.i(TAG, "exception");
                if (collector != null) collector.cancel();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Any result other than "success", null included, undoes the change.
            if ("success".equals(result)) {
                Log.i(TAG, "result is success");
            } else {
                Log.i(TAG, "result is " + result);
                // roll the switch back to the stored state
                msgPushSwitch.setCheckedImmediatelyNoEvent(!group.getPushStatus());
                // Example: the user turns push on, so the group flag is true. On failure the
                // switch becomes !true = false, and the group flag is copied back from the switch,
                // also false.
                group.setPushStatus(msgPushSwitch.isChecked());
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


    }

    /**
     * A successful copy closes the progress dialog and shows a success toast. When the event names
     * a target, the chat for it opens and this screen finishes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final TypeWithPair convert) {
        getIBaseActivity().dismissPGDialog();
        getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.copy_success_tips));
        if (!TextUtils.isEmpty(convert.getWith())) {
            AkeyChatUtils.startChatActivity(GroupInfoActivity.this, convert.getWith(), null, convert.getType(), null);
            finish();
        }
    }

    /**
     * Body of the BackgroundTask started by confirmQuitGroup. The group is read into a local once,
     * an exception leaves result null, and handleExitGroupResult is called either way.
     */
    private void quitGroupTask() {
        Group localGroup = group;
        String result = null;
        String groupName = localGroup.getName();
        try {
            result = GroupManager.getInstance().quitFromExistGroup(groupName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        GroupManager.getInstance().handleExitGroupResult(localGroup, result);
    }


    // Preview grid: owner, managers, me, special attention members, then the rest up to the preview size
    private void fillMemberList(
            ConcurrentMap<String, GroupUser> aim) {
        // Order of cells: owner, managers, the user (for ordinary members), attention members,
        // then others, with cnt counted against maxGroupSize. Example for an ordinary member:
        // owner, two managers and the user give cnt 4, leaving four cells for attention members
        // and the rest.
        int cnt = 0;
        String me = AccountManager2.getInstance().getUsername();
        boolean isOwnerOrManager = group.isOwnerOrManager(me);
        memberList.clear();
        GroupUser owner = group.getMemberByName(group.getOwner());
        if (null != owner) {
            memberList.add(owner);
            cnt++;
        }
        // Ordinary members get up to 8 cells. Owners and managers get 7, so the invite cell
        // appended at the end makes 8.
        int maxGroupSize = 8;
        if (!isOwnerOrManager) {
            maxGroupSize = 8;
        } else {
            maxGroupSize = 7;
        }
        Map<String, GroupUser> managerMap = group.getmGroupManagerMap();
        if (managerMap != null && managerMap.size() > 0) {
            ArrayList<GroupUser> mGroupUsers = new ArrayList<GroupUser>();
            for (String jid : managerMap.keySet()) {
                // The manager scan stops at the cap or when it meets the owner's entry, which
                // already holds the first cell. The collected managers are then sorted with
                // GroupUserComparator.
                if (cnt >= maxGroupSize || group.isOwner(jid)) {
                    break;
                }
                mGroupUsers.add(managerMap.get(jid));
                ++cnt;
            }
            Collections.sort(mGroupUsers, new GroupUserComparator());
            memberList.addAll(mGroupUsers);
        }

        // Ordinary members see themselves right after the managers; this entry is not held to the
        // cap.
        if (!isOwnerOrManager) {
            GroupUser gme = group.getMemberByName(AccountManager2.getInstance().getUsername());
            if (null != gme) {
                memberList.add(gme);
                cnt++;
            }
        }
        JSONArray attentionArray = group.getmAttentionList();
        if (null != attentionArray && attentionArray.size() > 0) {
            for (int i = 0; i < attentionArray.size(); i++) {
                if (cnt >= maxGroupSize) {
                    break;
                }
                GroupUser gu = group.getMemberByName(attentionArray.getString(i));
                // Attention members already in the list are skipped, as are names not found in the
                // group.
                if (!memberList.contains(gu) && null != gu) {
                    memberList.add(gu);
                    cnt++;
                }
            }
        }
        // Remaining members fill the free cells in map order. Members on the attention list are
        // left out here, so they enter only through the attention loop above.
        for (String jid : aim.keySet()) {
            GroupUser gu = aim.get(jid);
            if (memberList.contains(gu)) {
                continue;
            }
            if (cnt >= maxGroupSize) {
                break;
            }
            if (!group.isMemberInAttentionList(gu.getUser().getName())) {
                memberList.add(gu);
                cnt++;
            }
        }
        // The invite marker is always the last entry, which refreshGroupView relies on when it
        // strips it for non-managers.
        if (isOwnerOrManager) {
            memberList.add("invite_member");
        }
    }

    /**
     * Rebuilds the grids and recomputes owner and manager status. It then mirrors every group flag
     * into its switch without firing listeners, and sets enabled state and row visibility by role.
     * Called from onResume, the refresh broadcast, several event handlers and applyGroupAvatar.
     */
    protected void refreshGroupView() {
        refreshGroupInfo();

        // isOwner is recomputed here; refreshGroupInfo has just updated isManager, and both are
        // read by the role checks below.
        isOwner = group.isOwner(AccountManager2.getInstance().getUsername());

        isManager = group.isOwnerOrManager(AccountManager2.getInstance().getUsername());

        GlideImageManager.getInstance().displayGroupAvatar(group, avatarImage);
        if (group.isOnlyOwnerVoice()) {
            onlyOwnerVoiceSwitch.setCheckedImmediatelyNoEvent(true);
        } else {
            onlyOwnerVoiceSwitch.setCheckedImmediatelyNoEvent(false);
        }
        if (group.isScreenShotPunish()) {
            screenshotPunishToggleBtn.setCheckedImmediatelyNoEvent(true);
        } else {
            screenshotPunishToggleBtn.setCheckedImmediatelyNoEvent(false);
        }
        if (group.getAllowSearchByAkeyId()) {
            search_by_akey_id_switch.setCheckedImmediatelyNoEvent(true);
        } else {
            search_by_akey_id_switch.setCheckedImmediatelyNoEvent(false);
        }
        if (group.isPubilcGroup()) {
            public_group_switch.setCheckedImmediatelyNoEvent(true);
        } else {
            public_group_switch.setCheckedImmediatelyNoEvent(false);
        }
        if (group.isAllowJoinDirect()) {
            tb_join_direct.setCheckedImmediatelyNoEvent(true);
        } else {
            tb_join_direct.setCheckedImmediatelyNoEvent(false);
        }
        if (group.isForbiddenCheckMemInfo()) {
            tbForbiddenCheckMemInfo.setCheckedImmediatelyNoEvent(true);
        } else {
            tbForbiddenCheckMemInfo.setCheckedImmediatelyNoEvent(false);
        }
        tbBurn.setCheckedImmediatelyNoEvent(group.isForbiddenBurn());
        allowSendCardSwitch.setCheckedImmediatelyNoEvent(group.isAllowSendCard());
        infoProhibitedBtn.setCheckedImmediatelyNoEvent(group.isProhibitedGroupInfo());
        nicknameProhibitedSwitch.setCheckedImmediatelyNoEvent(group.isProhibitedNickname());
        allowMembersVoteSwitch.setCheckedImmediatelyNoEvent(group.getAllowMembersVote());
        if (group.isMemberHide()) {
            memberHideBtn.setCheckedImmediatelyNoEvent(true);
        } else {
            memberHideBtn.setCheckedImmediatelyNoEvent(false);
        }

        if (group.isLeaveGroupRemind()) {
            leaveGroupRemindSwitch.setCheckedImmediatelyNoEvent(true);
        } else {
            leaveGroupRemindSwitch.setCheckedImmediatelyNoEvent(false);
        }

        if (group.isAllowRemoteDestroy()) {
            remoteDestroyBtn.setCheckedImmediatelyNoEvent(true);
        } else {
            remoteDestroyBtn.setCheckedImmediatelyNoEvent(false);
        }

        if (!group.isForbiddenBlackBoard()) {
            blackBoardSwitch.setCheckedImmediatelyNoEvent(true);
        } else {
            blackBoardSwitch.setCheckedImmediatelyNoEvent(false);
        }

        msgPushSwitch.setCheckedImmediatelyNoEvent(group.getPushStatus());

        if (isManager) {
            nickText.setTextColor(getResources().getColor(R.color.darkgray));
            descriptionText.setTextColor(getResources().getColor(R.color.darkgray));
            onlyOwnerVoiceSwitch.setEnabled(true);

            // Owner-only controls are the screenshot switches, transfer and sign-in. Managers who
            // are not owners see them disabled or hidden.
            if (group.isOwner(AccountManager2.getInstance().getUsername())) {
                screenshotPunishToggleBtn.setEnabled(true);
                transferOwnerLayout.setVisibility(View.VISIBLE);
                signLayout.setVisibility(View.VISIBLE);
                // With screenshot punishment on, read-screenshot punishment is shown as on and
                // locked.
                if (screenshotPunishToggleBtn.isChecked()) {
                    readScreenshotPunishToggleBtn.setCheckedImmediatelyNoEvent(true);
                    readScreenshotPunishToggleBtn.setEnabled(false);
                } else {
                    readScreenshotPunishToggleBtn.setEnabled(true);
                }
            } else {
                screenshotPunishToggleBtn.setEnabled(false);
                readScreenshotPunishToggleBtn.setEnabled(false);
                transferOwnerLayout.setVisibility(View.GONE);
                signLayout.setVisibility(View.GONE);
            }

            search_by_akey_id_switch.setEnabled(true);

            public_group_switch.setEnabled(true);

            tb_join_direct.setEnabled(true);
            tbForbiddenCheckMemInfo.setEnabled(true);
            infoProhibitedBtn.setEnabled(true);
            nicknameProhibitedSwitch.setEnabled(true);
            allowMembersVoteSwitch.setEnabled(true);
            tbBurn.setEnabled(true);
            allowSendCardSwitch.setEnabled(true);
            memberHideBtn.setEnabled(true);
            leaveGroupRemindSwitch.setEnabled(true);
            remoteDestroyBtn.setEnabled(true);
            blackBoardSwitch.setEnabled(true);
            updateMucVisibility(true);
            group_muc_switch.setEnabled(true);
        } else {
            // Non-managers see the MUC row only when group MUC is on, and its switch is never
            // enabled for them.
            if (null != group) {
                updateMucVisibility(group.isGroupMuc());
            }
            group_muc_switch.setEnabled(false);
            akeyIdText.setText(group.getAkeyId());
            transferOwnerLayout.setVisibility(View.GONE);

            onlyOwnerVoiceSwitch.setEnabled(false);
            screenshotPunishToggleBtn.setEnabled(false);
            readScreenshotPunishToggleBtn.setEnabled(false);
            search_by_akey_id_switch.setEnabled(false);
            public_group_switch.setEnabled(false);
            blackBoardSwitch.setEnabled(false);
            tb_join_direct.setEnabled(false);
            tbForbiddenCheckMemInfo.setEnabled(false);
            infoProhibitedBtn.setEnabled(false);
            nicknameProhibitedSwitch.setEnabled(false);
            allowMembersVoteSwitch.setEnabled(false);
            tbBurn.setEnabled(false);
            allowSendCardSwitch.setEnabled(false);
            memberHideBtn.setEnabled(false);
            leaveGroupRemindSwitch.setEnabled(false);
            remoteDestroyBtn.setEnabled(false);
            // drop the trailing "invite member" entry for ordinary members
            Object last = memberList.isEmpty() ? null : memberList.get(memberList.size() - 1);
            if (last instanceof String) {
                memberList.remove(last);
                memberAdapter.notifyDataSetChanged();
            }
            signLayout.setVisibility(View.GONE);
        }

        // When MUC audio or group MUC is unavailable, the row is hidden regardless of the
        // role-based choice above.
        if (!AccountManager2.getInstance().isCanMucAudio() || !AKCAppConfiguration.INSTANCE.canGroupMuc()) {
            updateMucVisibility(false);
        }
        nickText.setText(group.getNickName());
        descriptionText.setText(group.getNews());

        if (group.getOwner() != null) {
            GroupUser owner = group.getMemberByName(group.getOwner());
            // The owner row stays blank until the group is complete and the owner is found among
            // its members.
            if (group != null && group.isComplete() && owner != null) {
                ownerText.setText(UserNameUtils.getUserDisplayNameWithGroupProhibit(owner, group));
            } else {
                ownerText.setText("");
            }
        }

        if (group != null) {
            Log.d(TAG, "audio banned status 3 :" + group.isOnlyOwnerVoice() + " "
                    + group.isOnlyAudio());
            if (group.isOnlyOwnerVoice()) {
                if (group.isOnlyAudio()) {
                    onlyOwnerVoiceSwitch.setCheckedImmediatelyNoEvent(true);
                } else {
                    onlyOwnerVoiceSwitch.setCheckedImmediatelyNoEvent(true);
                }
            } else if (!group.isOnlyAudio()) {
                onlyOwnerVoiceSwitch.setCheckedImmediatelyNoEvent(false);
            } else {
                onlyOwnerVoiceSwitch.setCheckedImmediatelyNoEvent(false);
            }
        }

        // Copy and destroy-all visibility are evaluated again because ownership may have changed
        // since init.
        if (group.isOwner(AccountManager2.getInstance().getUsername())) {
            copy_group.setVisibility(canCreateGroup() ? View.VISIBLE : View.GONE);
        } else {
            copy_group.setVisibility(View.GONE);
        }
        if (group.isOwner(AccountManager2.getInstance().getUsername()) && !FlavorConfig.needHideRemote()) {
            detroyAllMessagesBtn.setVisibility(View.VISIBLE);
        } else {
            detroyAllMessagesBtn.setVisibility(View.GONE);
        }
        if (isOwner) {
            exitGroupBtn.setText(ResourceUtils.getString(context, R.string.dissolution_group_btn));
        } else {
            exitGroupBtn.setText(ResourceUtils.getString(context, R.string.exit_group_btn));
        }
        updateMemberVisibility();
        // The speak frequency, size, lines and storage rows are manager-only.
        if (isManager) {
            speakLayout.setVisibility(View.VISIBLE);
            speakSizeLayout.setVisibility(View.VISIBLE);
            speakLinesLayout.setVisibility(View.VISIBLE);
            groupChatLayout.setVisibility(View.VISIBLE);
        } else {
            speakLayout.setVisibility(View.GONE);
            speakSizeLayout.setVisibility(View.GONE);
            speakLinesLayout.setVisibility(View.GONE);
            groupChatLayout.setVisibility(View.GONE);
        }
        group_muc_switch.setCheckedImmediatelyNoEvent(group.isGroupMuc());
    }

    /**
     * Asks for confirmation before leaving. The dialog cannot be dismissed by touching outside it,
     * and yes runs confirmQuitGroup.
     */
    protected void showExitDialog() {
        AKeyDialog confirmExitDialog = new AKeyDialog(this);
        confirmExitDialog.setTip(ResourceUtils.getString(context, R.string.group_exit));
        confirmExitDialog.setCanceledOnTouchOutside(false)
                .setPositiveButton(ResourceUtils.getString(context, R.string.yes), view -> {
                    confirmQuitGroup(confirmExitDialog, view);
                })
                .setNegativeButton(ResourceUtils.getString(context, R.string.no), view -> {
                    dismissQuitDialog(confirmExitDialog, view);
                });
        confirmExitDialog.show();
    }

    /**
     * Non-managers see a generic label unless the account allows public member counts. Otherwise
     * the format gets the current member count and the account maximum, for example 37 and 500.
     */
    private void updateMemberCount() {
        String content;
        if (!AccountManager2.getInstance().isPublicDisplayMucroomCount() &&
                !group.isOwnerOrManager(UserManager.getInstance().getUserMe().getJID())) {
            content = ResourceUtils.getString(context, R.string.all_group_member_no);
        } else {
            content = String.format(ResourceUtils.getString(context, R.string.all_group_member),
                    group.getMemberMap().size(), AccountManager2.getInstance().getmMaxMemberCount());
        }
        memberCountText.setText(content);
    }

    /**
     * Confirmation for dissolving. Its check box starts unchecked, and its value reaches
     * destroyGroupTask as deleteHistoryMessage.
     */
    protected void showDissolveDialog() {
        AKeyDialog confirmDestroyDialog = new AKeyDialog(this);
        confirmDestroyDialog.setTip(ResourceUtils.getString(context, R.string.dissolution_group, group.getNickName()));
        confirmDestroyDialog.setCheck(false);
        confirmDestroyDialog.setJournal(ResourceUtils.getString(context, R.string.notify_group_members));
        confirmDestroyDialog.setPositiveButton(ResourceUtils.getString(context, R.string.know), view -> {
            confirmDestroyGroup(confirmDestroyDialog, view);
        })
                .setNegativeButton(ResourceUtils.getString(context, R.string.cancel), view -> {
                    dismissDestroyDialog(confirmDestroyDialog, view);
                });
        confirmDestroyDialog.setCanceledOnTouchOutside(true);
        confirmDestroyDialog.show();
    }

    /**
     * The quit request runs in a BackgroundTask with a quitting-group progress message.
     */
    private void confirmQuitGroup(AKeyDialog confirmExitDialog, View v) {
        confirmExitDialog.dismiss();
        new BackgroundTask(this::quitGroupTask, R.string.quiting_group, true, getIBaseActivity()).execute("quitgroup");
    }

    private static void dismissQuitDialog(AKeyDialog d, View v) {
        d.dismiss();
    }

    private void confirmDestroyGroup(AKeyDialog d, View arg1) {
        d.dismiss();
        // The check box state is read on the main thread and captured before the background task
        // starts.
        Boolean checked = d.getChecked();
        new BackgroundTask(() -> destroyGroupTask(checked), R.string.desing_group, true, GroupInfoActivity.this.getIBaseActivity()).execute("desgroup");
    }

    private static void dismissDestroyDialog(AKeyDialog d, View arg1) {
        d.dismiss();
    }

    private void destroyGroupTask(Boolean deleteHistoryMessage) {
        AkeyChatUtils.destroyGroup(group.getName(), deleteHistoryMessage);
    }


    /**
     * Pattern shared by the switch listeners below. Each returns while ignoreChanges is set and
     * unless the user is a manager, then sends the switch state as "true" or "false" through
     * updateGroupInfo and logs the action with its AppAction code.
     */
    private void onJoinDirectChecked(CompoundButton v, boolean isChecked) {
        if (ignoreChanges) {
            return;
        }
        if (!isManager) {
            return;
        }
        updateGroupInfo("join_direct", tb_join_direct.isChecked() + "");
        AkeyChatUtils.logNormalAppAction(true, group.getSimpleName(), AppAction.APP_ACTION_13, isChecked + "", 0);
    }

    private void onForbiddenCheckChecked(CompoundButton v, boolean isChecked) {
        if (ignoreChanges) {
            return;
        }
        if (!isManager) {
            return;
        }
        updateGroupInfo("forbidden_check_mem_info", tbForbiddenCheckMemInfo.isChecked() + "");
        AkeyChatUtils.logNormalAppAction(true, group.getSimpleName(), AppAction.APP_ACTION_14, isChecked + "", 0);
    }

    /**
     * With no attention members only a toast is shown; otherwise the group name is handed to
     * watchSpecialAttentionMsg.
     */
    private void onSpecialAttentionClick(View view) {
        JSONArray attentionArray = group.getmAttentionList();
        if (null == attentionArray || attentionArray.size() == 0) {
            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.no_special_atten_mem));
            return;
        }
        AkeyChatUtils.watchSpecialAttentionMsg(this, group.getName());
    }

    private void onInfoProhibitedChecked(CompoundButton v, boolean isChecked) {
        if (ignoreChanges) {
            return;
        }
        if (!isManager) {
            return;
        }
        updateGroupInfo("group_info_prohibited", infoProhibitedBtn.isChecked() + "");
        AkeyChatUtils.logNormalAppAction(true, group.getSimpleName(), AppAction.APP_ACTION_21, isChecked + "", 0);
    }

    private void onNicknameProhibitedChecked(CompoundButton v, boolean isChecked) {
        if (ignoreChanges) {
            // Unlike most listeners, this one clears ignoreChanges itself. NicknameProhibitEvent
            // raises it just before setChecked, so that one change made from code is dropped and
            // later taps are sent.
            ignoreChanges = false;
            return;
        }
        if (!isManager) {
            return;
        }
        updateGroupInfo("group_nickname_prohibited", nicknameProhibitedSwitch.isChecked() + "");
        AkeyChatUtils.logNormalAppAction(true, group.getSimpleName(), AppAction.APP_ACTION_22, isChecked + "", 0);
    }

    private void onAllowMembersVoteChecked(CompoundButton v, boolean isChecked) {
        if (ignoreChanges) {
            // Clears ignoreChanges for the same reason, pairing with the AllowFlag subscriber.
            ignoreChanges = false;
            return;
        }
        if (!isManager) {
            return;
        }
        updateGroupInfo("group_info_allow_members_vote", allowMembersVoteSwitch.isChecked() + "");
        AkeyChatUtils.logNormalAppAction(true, group.getSimpleName(), AppAction.APP_ACTION_17, isChecked + "", 0);
    }

    private void onMemberHideChecked(CompoundButton buttonView, boolean isChecked) {
        if (ignoreChanges) {
            return;
        }
        if (!isManager) {
            return;
        }
        updateGroupInfo("memberHide", memberHideBtn.isChecked() + "");
        AkeyChatUtils.logNormalAppAction(true, group.getSimpleName(), AppAction.APP_ACTION_23, isChecked + "", 0);
    }

    private void onLeaveGroupRemindChecked(CompoundButton v, boolean isChecked) {
        if (ignoreChanges) {
            return;
        }
        if (!isManager) {
            return;
        }
        updateGroupInfo("leave_group_remind", leaveGroupRemindSwitch.isChecked() + "");
        AkeyChatUtils.logNormalAppAction(true, group.getSimpleName(), AppAction.APP_ACTION_24, isChecked + "", 0);
    }

    private void onRemoteDestroyChecked(CompoundButton buttonView, boolean isChecked) {
        if (ignoreChanges) {
            return;
        }
        if (!isManager) {
            return;
        }
        updateGroupInfo("remoteDestroyAllowed", remoteDestroyBtn.isChecked() + "");
        AkeyChatUtils.logNormalAppAction(true, group.getSimpleName(), AppAction.APP_ACTION_19, isChecked + "", 0);
    }

    private void onForbiddenBurnChecked(CompoundButton v, boolean isChecked) {
        if (ignoreChanges) {
            return;
        }
        if (!isManager) {
            return;
        }
        updateGroupInfo("forbidden_burn", tbBurn.isChecked() + "");
        AkeyChatUtils.logNormalAppAction(true, group.getSimpleName(), AppAction.APP_ACTION_15, isChecked + "", 0);
    }


    /**
     * Chooses where the crop tool writes: the shared crop path on API levels above P, otherwise
     * the group's avatar path. Case 5 of onActivityResult reads from the same locations.
     */
    private void cropAvatar(Uri uri) {
        String absoluteAvatarPath = null;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            absoluteAvatarPath = FileUtil.getImagePickCropAndroidR();
        } else {
            absoluteAvatarPath = ImageUtil
                    .generateGroupAvatarAbsolutePath(group.getSimpleName());
        }
        AkeyChatUtils.crop(uri, Uri.fromFile(new File(absoluteAvatarPath)),
                GroupInfoActivity.this.getIBaseActivity());
    }

    /**
     * Copies the cropped image to a new file, decodes it, fetches an image upload token and hands
     * the file to DealHeadObserver. applyGroupAvatar runs with the uploaded path, or with the
     * local path when the token request fails.
     */
    private void uploadAvatar(String avatarPath, Uri uri, boolean flag) {
        // The value of DateUtils.getRightTime is appended so each upload gets a new file name.
        String targetPath = ImageUtil.generateGroupAvatarAbsolutePath(group.getSimpleName()) + DateUtils.getRightTime();
        // On API levels above P the copy is tried even when the path is not an existing file,
        // because the data may come from the Uri.
        if (FileUtil.isFileExist(avatarPath) || Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            try {
                if (uri != null) {
                    // A content Uri is read through the content resolver; otherwise the source
                    // file is copied. The source is deleted after a successful copy, while a
                    // failed copy leaves avatarPath on the original.
                    FileUtil.copyFile(getContentResolver().openInputStream(uri), targetPath);
                } else {
                    FileUtil.copyFile(new File(avatarPath), targetPath);
                }
                FileUtil.deleteFile(avatarPath);
                avatarPath = targetPath;
            } catch (IOException e) {
                Log.e(TAG, "copy avatarPath failed , reason is " + e.getMessage());
                e.printStackTrace();
            }
        }
        Bitmap bitmap = FileUtil.readBitmapFromLocalFile(avatarPath);
        Log.w(TAG, "group avatarUrl path is :" + avatarPath + ",flag:" + flag);
        // A file that does not decode stops the flow before anything is uploaded or stored.
        if (bitmap == null) {
            Log.w(TAG, "set group avatarUrl get null bitmap so return:" + avatarPath);
            return;
        }
        final String uploadPath = avatarPath;
        // applyGroupAvatar returns the path only to satisfy Function1's return type.
        Function1<String, String> onUploaded = path -> applyGroupAvatar(bitmap, path);
        File file = new File(uploadPath);
        Observable<ImageTokenResult> checkApiToken = AkeyChatUtils.getCheckApiToken("image");
        (Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId()
                ? checkApiToken.subscribeOn(Schedulers.io()) : checkApiToken).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new ApiObserver<ImageTokenResult>() {
                    @Override
                    public void onNext(ImageTokenResult imageTokenResult) {
                        // The upload runs only if the copied file still exists.
                        if (file.exists()) {
                            new DealHeadObserver(file, onUploaded, uploadPath, GroupInfoActivity.this).onNext(imageTokenResult);
                        }
                    }

                    @Override
                    public void onError(Throwable err) {
                        // A token failure still applies the avatar locally and sends the upload
                        // broadcast with the local path.
                        super.onError(err);
                        onUploaded.invoke(uploadPath);
                    }
                });
    }

    /**
     * Stores the new bitmap on the group in memory and in the database, then redraws the screen
     * and shows an uploading dialog. It then broadcasts groupAvatarUploadAction with the group
     * name and file path.
     */
    private String applyGroupAvatar(Bitmap bitmap, String avatarPath) {
        group.setHeadImg(bitmap);
        GroupManager.getInstance().addGroupIntoRamAndDB(group);
        refreshGroupView();
        getIBaseActivity().showPGDialog(null, ResourceUtils.getString(context, R.string.uploading_avatar_pls_wait));
        Log.i(TAG, "crop new group avatarUrl for " + group.getName() + " , save on " + avatarPath);
        Intent intent = new Intent();
        intent.setAction(ActionConstants.groupAvatarUploadAction);
        intent.putExtra("immessage.group.key.group.name", group.getName());
        intent.putExtra("immessage.group.key.group.info", avatarPath);
        sendBroadcast(intent);
        return avatarPath;
    }

    /**
     * Rebuilds attentionList from the group's attention names, skipping names that are no longer
     * members. A null attention array leaves the current list untouched.
     */
    private void refreshAttentionList() {
        JSONArray attentionArray = group.getmAttentionList();
        if (null != attentionArray) {
            attentionList.clear();
            for (int i = 0; i < attentionArray.size(); i++) {
                GroupUser user = group
                        .getMemberByName(attentionArray.getString(i));
                if (null != user) {
                    attentionList.add(user);
                }
            }
            attentionAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Any member may change push, so there is no manager check. The group flag is set before the
     * task starts because PushStatusTask reads it to build the IQ.
     */
    private void onMsgPushChecked(CompoundButton buttonView, boolean isChecked) {
        if (ignoreChanges) {
            return;
        }
        group.setPushStatus(isChecked);
        new PushStatusTask().execute();
        AkeyChatUtils.logNormalAppAction(true, group.getSimpleName(), AppAction.APP_ACTION_10, isChecked + "", 0);
    }

    /**
     * Only the owner can toggle screenshot punishment; the current switch state is sent and
     * logged.
     */
    private void onScreenshotPunishChecked(CompoundButton buttonView, boolean isChecked) {
        if (ignoreChanges) {
            return;
        }
        if (!isOwner) {
            return;
        }
        boolean isChecked2 = screenshotPunishToggleBtn.isChecked();
        updateGroupInfo("screenshot_punish", isChecked2 + "");
        AkeyChatUtils.logNormalAppAction(true, group.getSimpleName(), AppAction.APP_ACTION_9, isChecked2 + "", 0);
    }

    private void onReadScreenshotPunishChecked(CompoundButton btn, boolean isChecked) {
        if (ignoreChanges) {
            return;
        }
        if (!isOwner) {
            return;
        }
        // While screenshot punishment is on, the read-screenshot switch is only locked and nothing
        // is sent.
        if (screenshotPunishToggleBtn.isChecked()) {
            readScreenshotPunishToggleBtn.setEnabled(false);
        } else {
            updateGroupInfo("read_screenshot_punish", readScreenshotPunishToggleBtn.isChecked() + "");
        }

    }

    /**
     * Sends one setting to the server and brings the UI in line with the result. Offline, the
     * changed switch is flipped to the negation of value and the server-off dialog shows. Online,
     * a progress dialog titled by key stays up while updateGroupInfoToServerWithRx runs on io, and
     * the result arrives on the main thread.
     */
    private void updateGroupInfo(final String key, final String value) {
        if (AccountManager2.getInstance().isOffServerModel()) {
            // offline: roll the switch back before telling the user
            if ("subject".equals(key) || "news".equals(key)) {

            } else if ("only_owner_voice".equals(key)) {
                // value is "true" or "false", and the rollback sets the switch to its negation.
                // For example, value "true" turns the switch back off.
                onlyOwnerVoiceSwitch.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
            } else if ("akeyidsearchswitch".equals(key)) {
                search_by_akey_id_switch.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
            } else if ("screenshot_punish".equals(key)) {
                screenshotPunishToggleBtn.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
            } else if ("read_screenshot_punish".equals(key)) {
                readScreenshotPunishToggleBtn.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
            } else if ("public_group".equals(key)) {
                public_group_switch.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
            } else if ("black_board".equals(key)) {
                blackBoardSwitch.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
            } else if ("join_direct".equals(key)) {
                tb_join_direct.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
            } else if ("remoteDestroyAllowed".equals(key)) {
                remoteDestroyBtn.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
            } else if ("memberHide".equals(key)) {
                memberHideBtn.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
            } else if ("forbidden_check_mem_info".equals(key)) {
                tbForbiddenCheckMemInfo.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
            } else if ("forbidden_burn".equals(key)) {
                tbBurn.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
            } else if ("group_info_prohibited".equals(key)) {
                infoProhibitedBtn.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
            } else if ("group_info_allow_members_vote".equals(key)) {
                allowMembersVoteSwitch.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
            } else if ("group_nickname_prohibited".equals(key)) {
                nicknameProhibitedSwitch.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
            } else if ("leave_group_remind".equals(key)) {
                leaveGroupRemindSwitch.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
            } else if ("group_allow_send_card".equals(key)) {
                allowSendCardSwitch.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
            } else if ("allow_group_muc".equals(key)) {
                group_muc_switch.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
            }
            AkeyChatUtils.showServerOffDialog(this);
            return;
        }
        String message = "";
        // Name, description, akey id, screenshot and blackboard changes get their own progress
        // text; every other key uses the generic one.
        if ("subject".equals(key)) {
            message = ResourceUtils.getString(context, R.string.updateing_group);
        } else if ("news".equals(key)) {
            message = ResourceUtils.getString(context, R.string.updateing_group_description);
        } else if ("akeyid".equals(key)) {
            message = ResourceUtils.getString(context, R.string.setting_akey_id);
        } else if ("screenshot_punish".equals(key)) {
            message = ResourceUtils.getString(context, R.string.setting_screenshot_punish);
        } else if ("black_board".equals(key)) {
            message = ResourceUtils.getString(context, R.string.setting_group_black_board);
        } else {
            message = ResourceUtils.getString(context, R.string.changeing_group);
        }
        getIBaseActivity().showPGDialog(null, message, true);
        GroupManager.getInstance().updateGroupInfoToServerWithRx(group, new String[]{key}, new String[]{value}).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver<String>() {
                    @Override
                    public void onNext(String error) {
                        // On "success" the name or description label is updated directly, since
                        // those have no switch. For screenshot punishment the read switch is
                        // locked on or unlocked to match.
                        if ("success".equals(error)) {
                            if ("subject".equals(key)) {
                                nickText.setText(value);
                            } else if ("news".equals(key)) {
                                descriptionText.setText(value);
                            } else if ("screenshot_punish".equals(key)) {
                                if (screenshotPunishToggleBtn.isChecked()) {
                                    readScreenshotPunishToggleBtn.setEnabled(false);
                                    readScreenshotPunishToggleBtn.setCheckedImmediatelyNoEvent(true);
                                } else {
                                    readScreenshotPunishToggleBtn.setEnabled(true);
                                }
                            }
                            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.modify_success));
                        } else {
                            // The server's message is shown when it is a real message; null or
                            // "failed" falls back to the generic failure text.
                            getIBaseActivity().showToast(error != null && !"failed".equals(error) ? error : ResourceUtils.getString(context, R.string.modify_failed));
                            // Name and description need no rollback because their labels change
                            // only on success.
                            if ("subject".equals(key) || "news".equals(key)) {

                            } else if ("only_owner_voice".equals(key)) {
                                onlyOwnerVoiceSwitch.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                            } else if ("akeyidsearchswitch".equals(key)) {
                                search_by_akey_id_switch.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                            } else if ("screenshot_punish".equals(key)) {
                                screenshotPunishToggleBtn.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                            } else if ("read_screenshot_punish".equals(key)) {
                                readScreenshotPunishToggleBtn.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                            } else if ("public_group".equals(key)) {
                                public_group_switch.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                            } else if ("black_board".equals(key)) {
                                blackBoardSwitch.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                            } else if ("join_direct".equals(key)) {
                                tb_join_direct.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                            } else if ("remoteDestroyAllowed".equals(key)) {
                                remoteDestroyBtn.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                            } else if ("memberHide".equals(key)) {
                                memberHideBtn.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                            } else if ("forbidden_check_mem_info".equals(key)) {
                                tbForbiddenCheckMemInfo.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                            } else if ("forbidden_burn".equals(key)) {
                                tbBurn.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                            } else if ("group_info_prohibited".equals(key)) {
                                infoProhibitedBtn.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                            } else if ("group_info_allow_members_vote".equals(key)) {
                                allowMembersVoteSwitch.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                            } else if ("group_nickname_prohibited".equals(key)) {
                                nicknameProhibitedSwitch.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                            } else if ("leave_group_remind".equals(key)) {
                                leaveGroupRemindSwitch.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                            } else if ("group_allow_send_card".equals(key)) {
                                allowSendCardSwitch.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                            } else if ("allow_group_muc".equals(key)) {
                                group_muc_switch.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        throwable.printStackTrace();
                        Log.w(TAG, "update group info error");
                        getIBaseActivity().dismissPGDialog();
                        // Errors reuse onNext with "failed", which shows the failure toast and
                        // rolls the switch back.
                        onNext("failed");
                    }

                    @Override
                    public void onComplete() {
                        // onComplete closes the progress dialog after a normal result.
                        getIBaseActivity().dismissPGDialog();
                        Log.i(TAG, "update group info finish");
                    }
                });
    }

    private void dismissPendingDialog() {
        getIBaseActivity().dismissPGDialog();
    }

    /**
     * Managers edit the name in UserInfoModActivity with mod_type 6; the result comes back as
     * request code 6 in onActivityResult.
     */
    private void onGroupNameClick(View v) {
        if (!isManager) {
            return;
        }
        Intent it = new Intent();
        it.setClass(this.context, UserInfoModActivity.class);
        if (group != null) {
            it.putExtra("from_name", group.getSimpleName());
        }
        it.putExtra("mod_type", 6);
        it.putExtra("group_name", group.getNickName());
        startActivityForResult(it, 6);
    }

    /**
     * Same flow for the description under code 7.
     */
    private void onGroupDescriptionClick(View v) {
        if (!isManager) {
            return;
        }
        Intent it = new Intent();
        it.setClass(this.context, UserInfoModActivity.class);
        if (group != null) {
            it.putExtra("from_name", group.getSimpleName());
        }
        it.putExtra("mod_type", 7);
        it.putExtra("group_description", group.getNews());
        startActivityForResult(it, 7);
    }

    /**
     * Managers open ModifyAsimIdActivity for this group. The AkeyIdModifyEvent subscriber applies
     * a changed id for this group.
     */
    private void onAkeyIdClick(View v) {
        if (null == group) return;
        group.getAkeyId();
        if (!isManager) {
            return;
        }
        if (AccountManager2.getInstance().isOffServerModel()) {
            AkeyChatUtils.showServerOffDialog(GroupInfoActivity.this);
            return;
        }
        Intent intent = new Intent();
        intent.setClass(this.context, ModifyAsimIdActivity.class);
        intent.putExtra("set_akey_id_type_key", 1);
        intent.putExtra("set_akey_id_group_key", group.getSimpleName());
        startActivity(intent);
    }

    /**
     * Managers open the cloud drive in manage mode; the group-file row opens it in check mode for
     * everyone in security mode.
     */
    private void onCloudDriverClick(View v) {
        if (!isManager) {
            Log.w(TAG, "you are not mgr");
            return;
        }
        AkeyChatUtils.startCloudDriverActivity(getIBaseActivity(), "group_ak_cloud_manage",
                group.getName(), 0, false);
    }

    private void onSignClick(View v) {
        if (AccountManager2.getInstance().isOffServerModel()) {
            AkeyChatUtils.showServerOffDialog(GroupInfoActivity.this);
            return;
        }
        Intent it = null;
        // With sign-in open, the rank list opens. Otherwise the settings screen opens with the
        // current password, switch, public and auto values.
        if (group.isOpenOfSign()) {
            it = new Intent(this, SignRankListActivity.class);
            it.putExtra("aim_group", getIntent().getStringExtra("aim_group"));
        } else {
            it = new Intent(this, SignSettingActivity.class);
            it.putExtra("sign_in_message", group.getPasswordOfSign());
            it.putExtra("sign_in_switch", group.isOpenOfSign());
            it.putExtra("sign_in_public", group.isPublicOfSign());
            it.putExtra("sign_in_auto", group.isAutoOfSign());
            it.putExtra("aim_group", group.getSimpleName());
        }
        startActivity(it);
    }


    private void onAliasClick(View v) {
        modifyAlias();
    }

    /**
     * Opens the alias editor with mod_type 25 and the user's current group nickname.
     * onActivityResult case 25 posts the result as a SetAliasEvent.
     */
    private void modifyAlias() {
        if (group == null) {
            return;
        }
        if (AccountManager2.getInstance().isOffServerModel()) {
            AkeyChatUtils.showServerOffDialog(this);
            return;
        }
        Intent intent = new Intent();
        intent.setClass(context, UserInfoModActivity.class);
        if (group != null) {
            intent.putExtra("from_name", group.getSimpleName());
        }
        intent.putExtra("mod_type", 25);
        intent.putExtra("group_alias", group.getMemberByName(AccountManager2.getInstance().getUsername()).getmNickname());
        startActivityForResult(intent, 25);
    }

    /**
     * Opens the speak frequency screen with the group's simple name.
     */
    private void onSpeakClick(View v) {
        if (AccountManager2.getInstance().isOffServerModel()) {
            AkeyChatUtils.showServerOffDialog(GroupInfoActivity.this);
            return;
        }
        Intent intent = new Intent(this, SetSpeakFrequencyActivity.class);
        intent.putExtra("group_speak_frequency", group.getSimpleName());
        startActivity(intent);
    }

    private void onComplaintClick(View v) {
        AkeyChatUtils.complaintUser(this, group.getName(), "mucroom");
    }

    /**
     * Shows an explanation of the visible-days value in a dialog built once and reused.
     */
    private void onVisibleDayClick(View view) {
        if (tipDialog == null) {
            tipDialog = new AKeyDialog(this);
            tipDialog.setPositiveButton(ResourceUtils.getString(context, R.string.know), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tipDialog.dismiss();
                }
            });
            tipDialog.setTip(ResourceUtils.getString(context, R.string.chat_set_5));
        }
        tipDialog.show();
    }

    private void updateSpeakFrequency() {
        // Values 0 to 3 map to the four labels; any other value leaves the label empty.
        int speakFrequency = group.getSpeakFrenquency();
        String str = "";
        switch (speakFrequency) {
            case 0:
                str = ResourceUtils.getString(context, R.string.group_speak_no);
                break;
            case 1:
                str = ResourceUtils.getString(context, R.string.group_speak_ten);
                break;
            case 2:
                str = ResourceUtils.getString(context, R.string.group_speak_five);
                break;
            case 3:
                str = ResourceUtils.getString(context, R.string.no_limit);
                break;
        }
        speakTxt.setText(str);
    }

    private void updateStorageDays() {
        // The visible-day row is hidden when the text is empty or contains the group_speak_no
        // text, but the value is still written to the label.
        String storageDays = AccountManager2.getInstance().getChatLongTime(false, true, group);
        if (TextUtils.isEmpty(storageDays) || storageDays.contains(ResourceUtils.getString(context,
                R.string.group_speak_no))) {
            groupVisibleDayLayout.setVisibility(View.GONE);
        }
        visibleDay.setText(storageDays);
        int groupStorageDay = group.getGroupMessageStoreDay();
        String managerVisibleDayShow = null;
        // Zero or more shows the day count, so 30 is formatted as 30 days. A negative value means
        // the server decides and shows that label.
        if (groupStorageDay >= 0) {
            managerVisibleDayShow = ResourceUtils.getString(this, R.string.lng_group_message_storage_days_format, groupStorageDay);
        } else {
            managerVisibleDayShow = ResourceUtils.getString(this, R.string.lng_group_message_storage_days_serverset);
        }
        managerVisibleDay.setText(managerVisibleDayShow);
    }

    private void updateMyNickname() {
        if (group != null) {
            // Before member data loads the user may not be found, and the label is then left as it
            // was; a null nickname also keeps the old text.
            GroupUser user = group.getMemberByName(AccountManager2.getInstance().getUsername());
            if (user == null) {
                Log.w(TAG, "g is null ,may be group is not init finish,ignore");
                return;
            }
            String groupNickName = user.getmNickname();
            if (groupNickName != null) {
                myGroupNickText.setText(groupNickName);
            }
        }
    }

    private void onOnlyOwnerVoiceChecked(CompoundButton btn, boolean isChecked) {
        if (ignoreChanges) {
            return;
        }
        if (!isManager) {
            return;
        }
        updateGroupInfo("only_owner_voice", onlyOwnerVoiceSwitch.isChecked() + "");
        AkeyChatUtils.logNormalAppAction(true, group.getSimpleName(), AppAction.APP_ACTION_11, isChecked + "", 0);
    }

    private void onBlackBoardChecked(CompoundButton btn, boolean isChecked) {
        if (ignoreChanges) {
            return;
        }
        if (!isManager) {
            return;
        }
        updateGroupInfo("black_board", blackBoardSwitch.isChecked() + "");
        AkeyChatUtils.logNormalAppAction(true, group.getSimpleName(), AppAction.APP_ACTION_18, isChecked + "", 0);
    }

    private void onStorageDayClick(View v) {
        if (AccountManager2.getInstance().isOffServerModel()) {
            AkeyChatUtils.showServerOffDialog(GroupInfoActivity.this);
            return;
        }
        // Setting storage days needs manager status and the role's allow_app_set_storage_day
        // permission.
        if (!isManager || !RoleManager.getInstance().getUserMeRole().isAllow_app_set_storage_day()) {
            return;
        }
        Intent it = new Intent(this, SetGroupStorageDayActivity.class);
        it.putExtra("group_info_storage_day_type", group.getSimpleName());
        startActivity(it);

    }

    private void refreshTitleBarColor() {
        View head = findViewById(R.id.main_head);
        // Security mode colours the header and back button with the sec resources; any other mode
        // uses the unsec ones.
        if ("running_switch_on".equals(AKeyManager.getInstance().getSecMode())) {
            head.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBackView.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            head.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBackView.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    private void refreshNickTextDrawable() {
        // keep only the right-hand drawable of the group name
        Drawable[] drawables = nickText.getCompoundDrawables();
        // getCompoundDrawables returns left, top, right and bottom, so index 2 is the right
        // drawable.
        nickText.setCompoundDrawables(null, null, drawables[2], null);
    }


    private void onSearchByAkeyIdChecked(CompoundButton btn, boolean isChecked) {
        if (ignoreChanges) {
            return;
        }
        if (!isManager) {
            return;
        }
        updateGroupInfo("akeyidsearchswitch", search_by_akey_id_switch.isChecked() + "");
        AkeyChatUtils.logNormalAppAction(true, group.getSimpleName(), AppAction.APP_ACTION_20, isChecked + "", 0);
    }

    private void onAllowSendCardChecked(CompoundButton btn, boolean isChecked) {
        if (ignoreChanges) {
            return;
        }

        if (!isManager) {
            return;
        }
        // Uses the listener's isChecked argument rather than reading the switch.
        updateGroupInfo("group_allow_send_card", isChecked + "");
        AkeyChatUtils.logNormalAppAction(true, group.getSimpleName(), AppAction.APP_ACTION_16, isChecked + "", 0);
    }

    private void onPublicGroupChecked(CompoundButton btn, boolean isChecked) {
        if (ignoreChanges) {
            return;
        }
        if (!isManager) {
            return;
        }
        // Public group changes are sent but not logged as an app action.
        String isChecked2 = public_group_switch.isChecked() + "";
        updateGroupInfo("public_group", isChecked2);
    }

    /**
     * Hidden when the account hides addresses or, failing that, when the group prohibits group
     * info. Called from init, PublicGroupEvent and the ProhibitFlag handler.
     */
    private void updatePublicGroupLayout() {
        boolean isGone = !AccountManager2.getInstance().isShowAddress();
        if (group != null && !isGone) {
            isGone = group.isProhibitedGroupInfo();
        }
        if (this.isPublicGroupLayout != null) {
            this.isPublicGroupLayout.setVisibility(isGone ? View.GONE : View.VISIBLE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CopyGroupFailedEvent result) {
        getIBaseActivity().dismissPGDialog();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AkeyIdModifyEvent e) {
        // Only changes for this group are applied. On success the id is stored in memory and in
        // the database before the label is updated.
        if (null == group || !group.getSimpleName().equals(e.groupSimpleName)) {
            return;
        }
        if ("success".equals(e.result)) {
            group.setAkeyId(e.akeyId);
            GroupManager.getInstance().addGroupIntoRamAndDB(group);
            akeyIdText.setText(e.akeyId);
            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.group_akey_id_modify_success));
        } else {
            String results = e.result;
            getIBaseActivity().showToast(
                    results != null && !"failed".equals(results) ? results : ResourceUtils.getString(context, R.string.modify_failed));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CodeHolder holder) {
        // The event code is compared with the group's simple name; a match rebuilds the grids and
        // the count.
        if (null == holder.code) {
            Log.w(TAG, "simple is null,ignore this event");
            return;
        }
        if (group != null && group.getSimpleName().equals(holder.code)) {
            refreshGroupInfo();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupCountChangeEvent e) {
        // A non-positive count is treated as bad data; any positive count refreshes member info.
        if (e.getCount() <= 0) {
            Log.w(TAG, "simple maxCount is error,ignore this event");
            return;
        }
        if (group != null) {
            refreshGroupInfo();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MemberNickChangedEvent e) {
        Log.i(TAG, "member g-nick changed:" + e.groupName + "," + e.memberName);
        // A nickname change in this group redraws both grids, and updates the owner label when the
        // owner made it.
        if (null != group && group.getSimpleName().equals(e.groupName)) {
            if (null != memberAdapter)
                memberAdapter.notifyDataSetChanged();
            if (null != attentionAdapter)
                attentionAdapter.notifyDataSetChanged();
            if (group.isOwner(e.memberName)) {
                ownerText.setText(group.getMemberByName(e.memberName).getDisplayName());
            }
        } else if (group != null) {
            Log.w(TAG, "other:" + group.getName()
                    + "," + group.getMemberByName(e.memberName));
        } else {
            Log.w(TAG, "group is null ");
        }

    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final GroupAddResultEvent resultEvent) {
        final String result = resultEvent.getmAddResult();
        String hint = resultEvent.getmResultHintConet();

        String comes = resultEvent.getComes();
        // The hint is shown only for events tagged as coming from GroupInfoActivity; a successful
        // add refreshes the member grids.
        if (null != hint && "GroupInfoActivity".equals(comes))
            getIBaseActivity().showToast(hint);
        if ("success".equals(result)) {
            refreshGroupInfo();
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupOpResultEvent event) {
        String result = event.result;
        String hint = event.hint;
        if (null != hint) {
            getIBaseActivity().showToast(hint);
        }
        if ("success".equals(result)) {
            refreshGroupInfo();
        }
    }

    /**
     * Rebuilds the member preview and attention grids, redraws the avatar and updates the member
     * count. It needs memberAdapter, so it can run only after init.
     */
    private void refreshGroupInfo() {
        isManager = group.isOwnerOrManager(AccountManager2.getInstance().getUsername());
        fillMemberList(group.getMemberMap());
        memberAdapter.refreshList(memberList);
        refreshAttentionList();
        GlideImageManager.getInstance().displayGroupAvatar(group, avatarImage);
        updateMemberCount();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final ContactTarget e) {
        String jid = e.id;
        // Contact changes matter only for members of this group. Both grids redraw, and the owner
        // label follows the owner's new name.
        if (null != group && null != jid && GroupManager.getInstance().isMemberInGroupByName(jid, group.getName())) {
            if (null != memberAdapter) {
                memberAdapter.notifyDataSetChanged();
            }
            if (null != attentionAdapter) {
                attentionAdapter.notifyDataSetChanged();
            }
            if (group.isOwner(jid)) {
                ownerText.setText(group.getMemberByName(jid).getDisplayName());
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(TitleSubtitle event) {
        // Redraws the avatar and closes any open progress dialog, such as the one shown during
        // upload.
        GlideImageManager.getInstance().displayGroupAvatar(group, avatarImage);
        getIBaseActivity().dismissPGDialog();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupStorageEvent event) {
        updateStorageDays();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupRefreshEvent event) {
        refreshGroupView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupEvent event) {
        if (group == null || event == null) {
            return;
        }
        int eventType = event.getmEventType();
        String eventGroupSimple = event.getmGroupSimpleName();
        // Event types 1, 2 and 3 for this group close the screen.
        if (group.getSimpleName().equals(eventGroupSimple) && (1 == eventType || 3 == eventType
                || 2 == eventType)) {
            this.finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupUpdateEvent e) {
        Group newGroup = e.group;
        if (null == newGroup) return;
        // Only a matching group triggers the full refresh; speak frequency and storage days are
        // refreshed for every update.
        if (newGroup.getSimpleName().equals(group.getSimpleName())) {
            refreshGroupView();
        }
        updateSpeakFrequency();
        updateStorageDays();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ComposedGroupAvatarEvent event) {
        if (event.getG().getName().equals(group.getName())) {
            GlideImageManager.getInstance().displayGroupAvatar(group, avatarImage);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PublicGroupEvent event) {
        updatePublicGroupLayout();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ProhibitFlag event) {
        boolean prohibit = event.getProhibit();
        int visibility = View.VISIBLE;
        // Non-managers lose every listed row while the group prohibits info. Managers always see
        // them, and an event without the prohibit flag shows them again.
        if (prohibit && !isManager) {
            visibility = View.GONE;
        }
        updatePublicGroupLayout();
        findViewById(R.id.qr_code).setVisibility(visibility);
        findViewById(R.id.ll_group_info_all).setVisibility(visibility);
        findViewById(R.id.ll_group_info_owner).setVisibility(visibility);
        findViewById(R.id.asim_id_layout).setVisibility(visibility);
        findViewById(R.id.ll_group_info_publish).setVisibility(visibility);
        findViewById(R.id.chat_msg_banned_layout).setVisibility(visibility);
        findViewById(R.id.ll_member_hide).setVisibility(visibility);
        findViewById(R.id.ll_group_info_enter).setVisibility(visibility);
        findViewById(R.id.ll_group_info_prohibited).setVisibility(visibility);
        findViewById(R.id.ll_group_nickname_prohibited).setVisibility(visibility);
        findViewById(R.id.llForbiddenCheckGroupMemInfo).setVisibility(visibility);
        findViewById(R.id.llForbiddenBurn).setVisibility(visibility);
        findViewById(R.id.chat_msg_black_board_layout).setVisibility(visibility);
        findViewById(R.id.ll_group_info_remote_burn).setVisibility(visibility);
        findViewById(R.id.ll_group_info_search_by_asid).setVisibility(visibility);
        findViewById(R.id.share_group_card).setVisibility(visibility);
        findViewById(R.id.group_cap_layout).setVisibility(visibility);
        findViewById(R.id.transfer_group_owner_layout).setVisibility(visibility);
        findViewById(R.id.llAllowMembersVote).setVisibility(visibility);
        findViewById(R.id.ll_leave_group_remind).setVisibility(visibility);
        findViewById(R.id.llAllSendCard).setVisibility(visibility);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupMemberHideEvent event) {
        Group newGroup = event.getG();
        // Events for another group are skipped; the same object or an equal name counts as the
        // same group.
        if (group != newGroup && !group.getName().equals(newGroup.getName())) {
            Log.w(TAG, "not this group");
            return;
        }
        updateMemberVisibility();
    }

    private void updateMemberVisibility() {
        // When the member-hide property limits the current user, the count, divider and both grids
        // are hidden together.
        if (GroupManager.getInstance().isLimitedByMemberHideProperty(group.getSimpleName())) {
            memberCountText.setVisibility(View.GONE);
            memberDivider.setVisibility(View.GONE);
            elementGrid.setVisibility(View.GONE);
            specialAttnGrid.setVisibility(View.GONE);
        } else {
            memberCountText.setVisibility(View.VISIBLE);
            memberDivider.setVisibility(View.VISIBLE);
            elementGrid.setVisibility(View.VISIBLE);
            specialAttnGrid.setVisibility(View.VISIBLE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupHolder newGroup) {
        Group g = newGroup.getG();
        if (group != g && !group.getName().equals(g.getName())) {
            Log.w(TAG, "not this group");
            return;
        }
        // Only the leave-group reminder switch is updated, from the event's group.
        leaveGroupRemindSwitch.setCheckedImmediatelyNoEvent(g.isLeaveGroupRemind());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RoleInfoChangedEvent emptyMarker3) {
        // Role changes can grant or remove create-group and storage permissions. The copy entry
        // stays hidden for non-owners because canCreateGroup returns false for them.
        copy_group.setVisibility(canCreateGroup() ? View.VISIBLE : View.GONE);
        memberAdapter.notifyDataSetChanged();
        updateStorageDays();
    }

    private boolean canCreateGroup() {
        // Returns false without a group or for non-owners; otherwise the role decides, and a
        // missing role allows the copy.
        if (null == group) {
            Log.i(TAG, "allowCreateGroup group is null");
            return false;
        }
        if (!group.isOwner(AccountManager2.getInstance().getUsername())) {
            return false;
        }
        Role role = RoleManager.getInstance().getUserMeRole();
        if (role != null) {
            boolean canCreateGroup = role.isAllow_create_group();
            if (!canCreateGroup) {
                Log.i(TAG, "my role is forbidden create group," + role.getId());
            }
            return canCreateGroup;
        } else {
            Log.e(TAG, "my role is null");
        }
        return true;
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(NicknameProhibitEvent event) {
        int visibility = View.VISIBLE;
        // Non-managers lose the set-nickname row while nicknames are prohibited.
        if (event.getProhibit() && !isManager) {
            visibility = View.GONE;
        }
        // Set before setChecked only when the state changes, so onNicknameProhibitedChecked skips
        // the server update and clears the flag.
        ignoreChanges = nicknameProhibitedSwitch.isChecked() != event.getProhibit();
        nicknameProhibitedSwitch.setChecked(event.getProhibit());
        setNicknameLayout.setVisibility(visibility);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AllowFlag event) {
        // Set before setChecked only when the state changes, so onAllowMembersVoteChecked skips
        // the server update and clears the flag.
        ignoreChanges = allowMembersVoteSwitch.isChecked() != event.getAllow();
        allowMembersVoteSwitch.setChecked(event.getAllow());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BurnSupportChangedEvent event) {
        // Shows or hides the burn row to match the event.
        if (event.getSupport()) {
            forbiddenBurnLayout.setVisibility(View.VISIBLE);
        } else {
            forbiddenBurnLayout.setVisibility(View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupForbiddenCheckMemberInfoEvent event) {
        Group newGroup = event.getG();
        if (group != newGroup && !group.getName().equals(newGroup.getName())) {
            Log.w(TAG, "not this group");
            return;
        }
        // Member info changes can affect who sees members, so the member rows' visibility is
        // recomputed.
        updateMemberVisibility();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupForbiddenBurnEvent event) {
        Group newGroup = event.getG();
        if (group != newGroup && !group.getName().equals(newGroup.getName())) {
            Log.w(TAG, "not this group");
            return;
        }
        // The switch is set from the local group's flag, not from the event's group.
        tbBurn.setCheckedImmediatelyNoEvent(group.isForbiddenBurn());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupSignChangedEvent event) {
        updateSignStatus(event.getB());
    }

    private void updateSignStatus(boolean isOpenOfSign) {
        // Writes the open or closed sign-in label for the given flag.
        if (isOpenOfSign) {
            signTxt.setText(ResourceUtils.getString(context, R.string.group_sign_open));
        } else {
            signTxt.setText(ResourceUtils.getString(context, R.string.group_sign_close));
        }
    }

    private void onMucChecked(CompoundButton btn, boolean isChecked) {
        if (ignoreChanges) {
            return;
        }
        // Manager-only; the MUC switch state is sent under allow_group_muc.
        if (!isManager) {
            return;
        }
        updateGroupInfo("allow_group_muc", group_muc_switch.isChecked() + "");
        AkeyChatUtils.logNormalAppAction(true, group.getSimpleName(), AppAction.APP_ACTION_27, isChecked + "", 0);
    }

    private void updateMucVisibility(boolean isShow) {
        // The MUC row also needs global VoIP support on top of the caller's condition.
        llMucMember.setVisibility((AccountManager2.getInstance().isGlobalSupportVoip() && isShow) ? View.VISIBLE : View.GONE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupWrapper groupWrapper) {
        Group newGroup = groupWrapper.getG();
        if (group != newGroup && !group.getName().equals(newGroup.getName())) {
            Log.w(TAG, "not this group");
            return;
        }
        // Only the send-card switch is updated, from the event's group.
        allowSendCardSwitch.setCheckedImmediatelyNoEvent(newGroup.isAllowSendCard());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MucAudioEvent event) {
        // Same rule as refreshGroupView. The row is hidden without MUC audio or when the app
        // configuration disallows group MUC. Managers can edit the switch. Others see it
        // read-only, and only when group MUC is enabled.
        if (!AccountManager2.getInstance().isCanMucAudio() || !AKCAppConfiguration.INSTANCE.canGroupMuc()) {
            updateMucVisibility(false);
        } else if (isManager) {
            updateMucVisibility(true);
            group_muc_switch.setEnabled(true);
        } else {
            if (null != group) {
                updateMucVisibility(group.isGroupMuc());
            }
            group_muc_switch.setEnabled(false);
        }
    }
}
