/*
 * Shows and edits a group's permission settings: toggle switches, rows that open sign-in,
 * speaking-frequency and storage-day screens, and an avatar pick-crop-upload flow. Each switch
 * handler turns the new checked state into a key/value pair and passes it to updateGroupSetting,
 * which sends it to the server through GroupManager and sets the switch back to its previous state
 * if the update fails or the client is offline. refreshViews rebuilds every switch and row from
 * the cached Group and the user's role, using no-event setters so it does not trigger the handlers
 * again. A broadcast receiver (registered in onResume, unregistered in onPause) and many EventBus
 * subscribers (registered in init, unregistered in onDestroy) reload or patch the views when group
 * data changes elsewhere. The shared ignoreChanges flag lets code that flips a switch with a
 * listener attached stop that handler from sending a server update.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import ak.im.module.AKSessionBean;
import ak.im.module.AppAction;
import ak.im.module.CheckImgResult;
import ak.im.module.Group;
import ak.im.module.ImageTokenResult;
import ak.im.module.UnStableCallInfo;
import ak.im.receiver.UnStableChatStatusReceiver;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.RoleManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.uitls.AKCAppConfiguration;
import ak.im.uitls.AKCCheckPoint;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.ImageUtil;
import ak.im.utils.StringUtils;
import ak.im.utils.EventBusUtils;
import ak.im.utils.FileUtil;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.im.utils.DateUtils;
import ak.smack.GroupAliasIQ;
import ak.view.AKSwitchBtn;
import ak.view.AKeyDialog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.Observable;

import io.reactivex.schedulers.Schedulers;

import ak.im.event.CopyGroupFailedEvent;
import ak.im.event.MucAudioSupportChangedEvent;
import ak.im.event.TypeWithPair;
import ak.im.event.GroupHolder;
import ak.im.event.GroupWrapper;
import ak.im.event.GroupEvent;
import ak.im.event.GroupForbiddenBurnEvent;
import ak.im.event.GroupUpdateEvent;
import ak.im.event.GroupStorageDayEvent;
import ak.im.event.SetAliasEvent;
import ak.im.event.AllowFlag;
import ak.im.event.ProhibitFlag;
import ak.im.event.NicknameProhibitEvent;
import ak.im.event.BurnSupportChangedEvent;
import ak.im.event.AkeyIdModifyEvent;
import ak.im.event.GroupRefreshEvent;
import ak.im.event.RoleInfoChangedEvent;
import ak.im.event.ShowContactsEvent;
import ak.im.event.ChangeSignEvent;

import io.reactivex.android.schedulers.AndroidSchedulers;

import ak.im.R;
import ak.im.res.ActionConstants;

import java.io.File;
import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ak.im.net.ApiObserver;

import kotlin.jvm.functions.Function1;

// 群权限设置页
public class GroupPermissionActivity extends SlideBaseActivity {
    /**
     * Checked means every member may speak: refreshViews sets it to the inverse of
     * isOnlyOwnerVoice, so its handler sends the negated checked state as the "only_owner_voice"
     * value.
     */
    private AKSwitchBtn onlyOwnerVoiceSwitch;
    /**
     * Group found from the "aim_group" extra in init and swapped for a fresh copy on
     * refreshGroupInfoAction; most methods use it without a null check, because init and onResume
     * finish the activity when it is null.
     */
    private Group group;
    /**
     * Camera capture file, taken from the account's temp picture path when request code 4 returns,
     * and used as the crop source.
     */
    private File tempFile;
    /**
     * Set again by refreshViews and by the refreshGroupInfoAction branch of the receiver; every
     * switch handler returns early while it is false, so members can only view the settings.
     */
    private boolean isOwnerOrManager;//是否是群主或管理员
    private TextView backView;
    /**
     * While true, switch handlers return without sending anything. The receiver sets it around
     * refreshViews. The AllowFlag and NicknameProhibitEvent handlers set it just before a
     * setChecked call that will fire a listener; that listener then clears it.
     */
    boolean ignoreChanges = false;
    /**
     * Session id for this group chat, taken from SessionManager when a session exists, otherwise
     * built from the group simple name and the current username.
     */
    private String sessionId;
    private TextView speakText;
    private TextView visibleDayText;
    private TextView managerStorageDayText;
    private TextView signStatusText;
    private View publicGroupLayout;
    private View speakLayout;
    private View speakSizeLayout;
    private View speakLinesLayout;
    private View forbiddenCheckLayout;
    private View visibleDayLayout;
    private View managerStorageDayLayout;
    private View forbiddenBurnLayout;
    private View signLayout;
    private AKSwitchBtn blackBoardSwitch;
    private AKSwitchBtn allowSendCardSwitch;
    private AKSwitchBtn searchByAkeyIdSwitch;
    private AKSwitchBtn publicGroupSwitch;
    private AKSwitchBtn joinDirectSwitch;
    private AKSwitchBtn forbiddenCheckMemInfoSwitch;
    private AKSwitchBtn groupInfoProhibitedSwitch;
    private AKSwitchBtn nicknameProhibitedSwitch;
    private AKSwitchBtn allowMembersVoteSwitch;
    private AKSwitchBtn memberHideSwitch;
    private AKSwitchBtn leaveGroupRemindSwitch;
    private AKSwitchBtn remoteDestroySwitch;
    private AKSwitchBtn burnSwitch;
    private AKSwitchBtn mucSwitch;
    private View mucMemberLayout;
    /**
     * True only for the group owner, not for managers; decides whether the sign-in row is shown.
     */
    private boolean isOwner;
    /**
     * Created on first use in onVisibleDayClick and reused afterwards, so the tip and the button
     * are set up only once.
     */
    private AKeyDialog tipDialog = null;
    /**
     * Receives the four actions registered in onResume. Call-state broadcasts can close the page;
     * group-info refreshes reload the Group; every action that does not return early ends in
     * refreshViews.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only call-state broadcasts carry UnStableCallInfo; a missing extra ends handling
            // without any refresh.
            if (action.equals(ActionConstants.unstableChatCallStateAction)) {
                UnStableCallInfo callInfo = (UnStableCallInfo) intent
                        .getParcelableExtra(UnStableChatStatusReceiver.EXTRA_CALL_INFO);
                if (callInfo == null) {
                    return;
                }
                // Once the call state becomes "callstate_destroy" the page closes. Other call
                // states continue to the refresh below.
                if ("callstate_destroy".equals(callInfo.getState())) {
                    finish();
                    return;
                }
            }
            // Raised around refreshViews so no switch handler sends a server update while the
            // views are rebuilt from server data.
            ignoreChanges = true;
            // Looks the group up again by the same "aim_group" extra that init used, so later
            // reads see the updated object; the page closes if the group no longer exists.
            if (action.equals(ActionConstants.refreshGroupInfoAction)) {
                group = GroupManager.getInstance().getGroupBySimpleName
                        (GroupManager.getInstance().getSimpleNameByGroupname(getIntent().getStringExtra("aim_group")));
                if (group == null) {
                    finish();
                    return;
                }
                // The user's role may have changed with the group data, so the permission flag is
                // computed again before refreshViews uses it.
                isOwnerOrManager = group.isOwnerOrManager(AccountManager2.getInstance().getUsername());
            }
            refreshViews();
            // Putting it back to false also clears any flag still pending from the AllowFlag or
            // NicknameProhibitEvent handlers.
            ignoreChanges = false;
        }
    };

    /**
     * Picks the open or closed label for the sign-in row. init calls it with the group's current
     * flag and ChangeSignEvent calls it with the event's value.
     */
    private void updateSignStatus(boolean open) {
        if(!open){
           signStatusText.setText(ResourceUtils.getString(context, R.string.group_sign_close));
        }else{
            signStatusText.setText(ResourceUtils.getString(context, R.string.group_sign_open));
        }
    }

    private void startCropImage(Uri uri) {
        String imagePickCropAndroidR = null;
        // Above Android P the crop is written to the shared pick-crop path from FileUtil. On P and
        // below it is written straight to the group's avatar path. Request code 5 in
        // onActivityResult reads the result back from the same place.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P)
            imagePickCropAndroidR = FileUtil.getImagePickCropAndroidR();
        else
            imagePickCropAndroidR = ImageUtil.generateGroupAvatarAbsolutePath(group.getSimpleName());
        // Hands the source uri and the target file uri to AkeyChatUtils.crop with this activity as
        // host. The result comes back through onActivityResult.
        AkeyChatUtils.crop(uri, Uri.fromFile(new File(imagePickCropAndroidR)),
                getIBaseActivity());
    }

    /**
     * Moves the cropped image to a time-stamped avatar file, then runs an image-check pipeline
     * before applying it. First a token is fetched for "image"; if that works the file is checked.
     * Only check codes 501 or 502 stop the update, and they show a warning toast. Token failures,
     * non-zero token codes, exceptions and check errors all still call updateGroupAvatar. The
     * token observable is subscribed on the io scheduler and its results are handled on the main
     * thread.
     */
    private void saveGroupAvatar(String avatarPath, Uri imageUrl, boolean fromAkeyChat) {
        // The time string from DateUtils is added to the plain avatar path, so each new avatar
        // gets its own file name instead of reusing the crop target.
        String destPath = ImageUtil.generateGroupAvatarAbsolutePath(group
                .getSimpleName()) + DateUtils.getRightTime();
        // Above P the file check is skipped, because the source may be a content uri with no
        // readable file path.
        if (FileUtil.isFileExist(avatarPath) || Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            try {
                // A non-null imageUrl (the crop result uri above P) is read through the
                // ContentResolver; otherwise the source file is copied directly.
                if(imageUrl != null)
                    FileUtil.copyFile(getContentResolver().openInputStream(imageUrl), destPath);
                else
                    FileUtil.copyFile(new File(avatarPath), destPath);
                // After a successful copy the source is deleted and the new file is used. On
                // IOException the original path is kept and the flow goes on with it.
                FileUtil.deleteFile(avatarPath);
                avatarPath = destPath;
            } catch (IOException e) {
                Log.e("GroupInfoActivity",
                        "copy avatarPath failed , reason is " + e.getMessage());
                e.printStackTrace();
            }
        }

        // Lambdas can only capture effectively final locals, and avatarPath may be reassigned
        // above, so a final copy is used from here on.
        final String finalAvatarPath = avatarPath;
        Bitmap bitmap = FileUtil.readBitmapFromLocalFile(avatarPath);
        Log.w("GroupInfoActivity", "group avatarUrl path is :" + avatarPath + ",flag:" + fromAkeyChat);
        // A file that cannot be decoded ends the flow before any network call or group change.
        if (bitmap == null) {
            Log.w("GroupInfoActivity",
                    "set group avatarUrl get null bitmap so return:" + avatarPath);
            return;
        }
        // Final step shared by every branch below: apply the bitmap and broadcast the new avatar
        // path.
        Function1<String, String> callback = s -> updateGroupAvatar(bitmap, s);
        Function1<CheckImgResult, String> checkImgCallback = r ->{
            // 501 and 502 mark the image as rejected: the user gets a toast and the avatar stays
            // as it was. Any other code counts as passing.
            if (r.getCode() == 501|| r.getCode() == 502) {
                //不合规 提示
                getIBaseActivity().showToast(R.string.check_failed_hint);// 不合规
            } else {
                //全部合规
                return callback.invoke(finalAvatarPath);
            }
            // The return value is not used by the callers; it only satisfies the Function1
            // signature.
            return finalAvatarPath;
        };
        Function1<ImageTokenResult, String> checkTokenCallback = r ->{
            // return_code 0 means a usable token was issued; any other code skips the check and
            // applies the avatar directly.
            if (r.getReturn_code() == 0) {
                // The file name sent to the check gets a ".jpg" suffix; any exception thrown while
                // building or subscribing the request falls back to applying the avatar unchecked.
                try {
                    File imgFile = new File(finalAvatarPath);
                    //检查头像
                    AkeyChatUtils.checkImage(r,imgFile,imgFile.getName()+".jpg")
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new ApiObserver<CheckImgResult>() {
                                // A failed check request still applies the avatar, so network
                                // errors never block the change.
                                @Override
                                public void onError(Throwable e) {
                                    super.onError(e);
                                    callback.invoke(finalAvatarPath);
                                }

                                @Override
                                public void onNext(CheckImgResult checkImgResult) {
                                    // The check result goes to checkImgCallback, which decides
                                    // between warning and applying, and is also written to the
                                    // image-recognition log topic.
                                    checkImgCallback.invoke(checkImgResult);
                                    AKCCheckPoint.aliyunLog(() -> "CheckImage:" + checkImgResult,
                                            AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_IMG_RECOGNITION.getValue());
                                }
                            });
                } catch (Exception e) {
                    callback.invoke(finalAvatarPath);
                }
            } else {
                //token获取失败
                callback.invoke(finalAvatarPath);
            }
            // The token result is logged to the same topic for every branch above, including
            // failures.
            AKCCheckPoint.aliyunLog(() -> "ImageTokenResult:" + r,
                    AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_IMG_RECOGNITION.getValue());

            return finalAvatarPath;
        };

        //获取token
        Observable<ImageTokenResult> checkApiToken = AkeyChatUtils.getCheckApiToken("image");
        (Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId() ?
                checkApiToken.subscribeOn(Schedulers.io()) : checkApiToken)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver<ImageTokenResult>() {
                    // A failed token request is treated like a non-zero return code: the avatar is
                    // applied without a check.
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        //token获取失败
                        callback.invoke(finalAvatarPath);
                    }

                    @Override
                    public void onNext(ImageTokenResult r) {
                        checkTokenCallback.invoke(r);
                    }
                });

    }

    /**
     * Applies the bitmap locally and persists it before the upload, then hands the file path to
     * the group update broadcast. It returns the path so it can serve as the Function1 callback result.
     */
    private String updateGroupAvatar(Bitmap bitmap, String avatarPath) {
        // The bitmap is stored in memory and in the database and shown before the upload broadcast
        // goes out, so the new avatar appears at once; the progress dialog stays open until
        // something else dismisses it.
        group.setHeadImg(bitmap);
        GroupManager.getInstance().addGroupIntoRamAndDB(group);
        refreshViews();
        getIBaseActivity().showPGDialog(null, ResourceUtils.getString(context, R.string.uploading_avatar_pls_wait));
        Log.i("GroupInfoActivity", "crop new group avatarUrl for " + group.getName()
                + " , save on " + avatarPath);
        // The upload request is a broadcast of groupUpdateAction carrying the group name and the
        // local file path under the two keys below.
        Intent intent = new Intent();
        intent.setAction(ActionConstants.groupUpdateAction);
        intent.putExtra("immessage.group.key.group.name",
                group.getName());
        intent.putExtra("immessage.group.key.group.info",
                avatarPath);
        sendBroadcast(intent);

        return avatarPath;
    }

    private void onBackClick(View v) {
        finish();
    }

    /**
     * Switch checked means everyone may speak, so the value sent is the negated checked state.
     * Turning the switch off sends "true", and a failed update restores the switch to
     * Boolean.parseBoolean("true"), its earlier checked state.
     */
    private void onOnlyOwnerVoiceChecked(CompoundButton buttonView, boolean isChecked) {
        if (ignoreChanges) {
            return;
        }
        if (!isOwnerOrManager) {
            return;
        }
        // Reads the switch rather than isChecked; both hold the new state when the listener runs.
        boolean isOpen = !onlyOwnerVoiceSwitch.isChecked();
        updateGroupSetting("only_owner_voice",
                "" + isOpen);
        AkeyChatUtils.logNormalAppAction(true, group.getSimpleName(), AppAction.APP_ACTION_11, "" + isOpen, 0L);
    }

    /**
     * Unlike most handlers, this one clears ignoreChanges when it sees it set, because the
     * AllowFlag subscriber raises the flag only for a setChecked call that will fire this listener
     * exactly once.
     */
    private void onAllowMembersVoteChecked(CompoundButton buttonView, boolean isChecked) {
        if (ignoreChanges) {
            ignoreChanges = false;
            return;
        }
        if (!isOwnerOrManager) {
            return;
        }
        updateGroupSetting("group_info_allow_members_vote",
                "" + allowMembersVoteSwitch.isChecked());
        // The logged value is the raw checked state, which matches the value sent for this key.
        AkeyChatUtils.logNormalAppAction(true,group.getSimpleName(), AppAction.APP_ACTION_17, "" + isChecked, 0L);
    }

    /**
     * Checked means members are not hidden (refreshViews sets it from !isMemberHide), so the
     * "memberHide" value is the negated state; switching it on sends "false".
     */
    private void onMemberHideChecked(CompoundButton buttonView, boolean isChecked) {
        if (ignoreChanges) {
            return;
        }
        if (!isOwnerOrManager) {
            return;
        }
        boolean isOpen = !memberHideSwitch.isChecked();
        updateGroupSetting("memberHide",
                "" + isOpen);
        AkeyChatUtils.logNormalAppAction(true,group.getSimpleName(), AppAction.APP_ACTION_23, "" + isOpen, 0L);
    }

    /**
     * The "leave_group_remind" value equals the checked state; on failure updateGroupSetting
     * applies its inverse, which is the earlier state.
     */
    private void onLeaveGroupRemindChecked(CompoundButton buttonView, boolean isChecked) {
        if (ignoreChanges) {
            return;
        }
        if (!isOwnerOrManager) {
            return;
        }
        updateGroupSetting("leave_group_remind",
                "" + leaveGroupRemindSwitch.isChecked());
        AkeyChatUtils.logNormalAppAction(true,group.getSimpleName(), AppAction.APP_ACTION_24,
                "" + isChecked, 0L);
    }

    /**
     * The "remoteDestroyAllowed" value equals the checked state; it is sent and logged unchanged.
     */
    private void onRemoteDestroyChecked(CompoundButton buttonView, boolean isChecked) {
        if (ignoreChanges) {
            return;
        }
        if (!isOwnerOrManager) {
            return;
        }
        boolean isOpen = remoteDestroySwitch.isChecked();
        updateGroupSetting("remoteDestroyAllowed",
                "" + isOpen);
        AkeyChatUtils.logNormalAppAction(true,group.getSimpleName(), AppAction.APP_ACTION_19, "" + isOpen, 0L);
    }

    /**
     * Checked means burn-after-reading is allowed, so "forbidden_burn" is sent as the negated
     * state, while the log records the raw checked value.
     */
    private void onBurnChecked(CompoundButton buttonView, boolean isChecked) {
        if (ignoreChanges) {
            return;
        }
        if (!isOwnerOrManager) {
            return;
        }
        updateGroupSetting("forbidden_burn",
                "" + !burnSwitch.isChecked());
        AkeyChatUtils.logNormalAppAction(true, group.getSimpleName(), AppAction.APP_ACTION_15, "" + isChecked, 0L);
    }
    /**
     * Offline, only the server-off dialog is shown. With sign-in open the user sees the rank list
     * for the group; with it closed the settings screen opens, pre-filled with the group's current
     * sign-in password and switch flags.
     */
    private void onSignClick(View view) {
        //如果服务器断开连接，则不进行   点击。
        if (AccountManager2.getInstance().isOffServerModel()) {
            AkeyChatUtils.showServerOffDialog(GroupPermissionActivity.this);
            return;
        }
        Intent intent;
        if (group.isOpenOfSign()) {
            intent = new Intent(this, SignRankListActivity.class);
            // The rank list gets the original "aim_group" extra unchanged, while the settings
            // screen below gets the group's simple name under the same key.
            intent.putExtra("aim_group", getIntent().getStringExtra("aim_group"));
        } else {
            intent= new Intent(this, SignSettingActivity.class);
            intent.putExtra("sign_in_message", group.getPasswordOfSign());
            intent.putExtra("sign_in_switch", group.isOpenOfSign());
            intent.putExtra("sign_in_public", group.isPublicOfSign());
            intent.putExtra("sign_in_auto", group.isAutoOfSign());
            intent.putExtra("aim_group", group.getSimpleName());
        }
        startActivity(intent);
    }

    /**
     * Opens the speaking-frequency screen for this group's simple name, unless the client is
     * offline; updateSpeakText shows the chosen value again in onResume.
     */
    private void onSpeakClick(View view) {
        //如果服务器断开连接，则不进行   点击。
        if (AccountManager2.getInstance().isOffServerModel()) {
            AkeyChatUtils.showServerOffDialog(GroupPermissionActivity.this);
            return;
        }
        Intent intent = new Intent(this, SetSpeakFrequencyActivity.class);
        intent.putExtra("group_speak_frequency", group.getSimpleName());
        startActivity(intent);
    }

    /**
     * Button callback for tipDialog; onVisibleDayClick only attaches it after creating the dialog,
     * so the dialog is never null here.
     */
    private void dismissTipDialog(View v) {
        tipDialog.dismiss();
    }

    /**
     * Shows an informational tip rather than an editor. It has no offline check, because nothing
     * is sent to the server.
     */
    private void onVisibleDayClick(View view) {

        if (tipDialog == null) {
            tipDialog = new AKeyDialog(this);
            tipDialog.setPositiveButton(ResourceUtils.getString(context,R.string.know),v->{
                dismissTipDialog(v);
            });
            tipDialog.setTip(ResourceUtils.getString(context, R.string.chat_set_5));
        }
        tipDialog.show();
    }

    /**
     * Offline shows the server-off dialog. Otherwise the storage-day editor opens only when the
     * user manages the group and their role has allow_app_set_storage_day; anyone else's tap does
     * nothing.
     */
    private void onManagerVisibleDayClick(View view) {
        //如果服务器断开连接，则不进行   点击。
        if (AccountManager2.getInstance().isOffServerModel()) {
            AkeyChatUtils.showServerOffDialog(GroupPermissionActivity.this);
            return;
        }

        if (isOwnerOrManager && RoleManager.getInstance().getUserMeRole().isAllow_app_set_storage_day()) {
            Intent intent = new Intent(this, SetGroupStorageDayActivity.class);
            intent.putExtra("group_info_storage_day_type", group.getSimpleName());
            startActivity(intent);
        }
    }

    /**
     * The black-board switch is checked when the black board is not forbidden, and its
     * "black_board" value is the checked state itself; on failure the inverse is applied.
     */
    private void onInfoProhibitedChecked(CompoundButton buttonView, boolean isChecked) {
        if (ignoreChanges) {
            return;
        }
        if (!isOwnerOrManager) {
            return;
        }
        updateGroupSetting("black_board",
                "" + blackBoardSwitch.isChecked());
        AkeyChatUtils.logNormalAppAction(true,group.getSimpleName(), AppAction.APP_ACTION_18, "" + isChecked, 0L);
    }

    /**
     * Sends "allow_group_muc" as the checked state. The switch is only enabled for managers, but
     * the handler checks the role again in case the enabled state is out of date.
     */
    private void onMucChecked(CompoundButton buttonView, boolean isChecked) {
        if (ignoreChanges) {
            return;
        }
        if (!isOwnerOrManager) {
            return;
        }
        updateGroupSetting("allow_group_muc",
            "" + mucSwitch.isChecked());
        AkeyChatUtils.logNormalAppAction(true,group.getSimpleName(), AppAction.APP_ACTION_27, "" + isChecked, 0L);
    }

    /**
     * Sets up the page once from onCreate: registers for events, resolves the group and role,
     * finds every view, sets initial states for two switches, attaches the handlers and sets the
     * text rows. If the group cannot be found it finishes early, before any view lookup, so later
     * methods must not assume the views are set.
     */
    private void init() {
        // Registration comes first, so the early return below still leaves a registration for
        // onDestroy to remove.
        EventBus.getDefault().register(this);
        // The extra is first mapped to a simple name by GroupManager and then used for the group
        // lookup; the raw extra is still used as the key for the session lookup below.
        String groupSimpleName = getIntent().getStringExtra("aim_group");
        group = GroupManager.getInstance().getGroupBySimpleName
                (GroupManager.getInstance().getSimpleNameByGroupname(groupSimpleName));
        if (group == null) {
            Log.w("GroupInfoActivity", "group is null");
            finish();
            return;
        }
        isOwnerOrManager = group.isOwnerOrManager(AccountManager2
                .getInstance().getUsername());
        isOwner = group.isOwner(AccountManager2.getInstance().getUsername());
        // Prefers an existing session; when none exists the id is built from the group simple name
        // and the current username, so sessionId always ends up set.
        AKSessionBean AKSessionBean = SessionManager.getInstance().getAKSession(groupSimpleName);
        if(AKSessionBean != null){
            sessionId = AKSessionBean.getSessionId();
        }else {
            String owner = AccountManager2.getInstance().getUsername();
            String id  = StringUtils.getSessionIdByName(group.getSimpleName(), owner);
            sessionId = id;
        }
        backView = (TextView) findViewById(R.id.back);
        backView.setOnClickListener(v->onBackClick(v));

        onlyOwnerVoiceSwitch = (AKSwitchBtn) findViewById(R.id.groupchat_msg_banned_toggle_btn);
        blackBoardSwitch = (AKSwitchBtn) findViewById(R.id.groupchat_msg_black_board_toggle_btn);
        searchByAkeyIdSwitch = (AKSwitchBtn) findViewById(R.id.allow_search_by_akey_id);
        publicGroupSwitch = (AKSwitchBtn) findViewById(R.id.groupchat_public_group_toggle_btn);
        joinDirectSwitch = (AKSwitchBtn) findViewById(R.id.tb_join_direct);
        groupInfoProhibitedSwitch = (AKSwitchBtn) findViewById(R.id.groupchat_info_prohibited);
        nicknameProhibitedSwitch = (AKSwitchBtn) findViewById(R.id.groupchat_nickname_prohibited);
        allowMembersVoteSwitch = (AKSwitchBtn) findViewById(R.id.tb_allow_members_vote);
        forbiddenCheckMemInfoSwitch = (AKSwitchBtn) findViewById(R.id.tbForbiddenCheckMemInfo);
        forbiddenCheckLayout = findViewById(R.id.llForbiddenCheckGroupMemInfo);
        // The member-info row starts visible; the ProhibitFlag subscriber may hide it later.
        forbiddenCheckLayout.setVisibility(View.VISIBLE);
        memberHideSwitch =(AKSwitchBtn) findViewById(R.id.switch_btn_mem_hide);
        leaveGroupRemindSwitch = (AKSwitchBtn) findViewById(R.id.switch_btn_leave_group_remind);
        remoteDestroySwitch = (AKSwitchBtn) findViewById(R.id.tb_allow_remote_destroy);
        burnSwitch = (AKSwitchBtn) findViewById(R.id.tbBurn);
        forbiddenBurnLayout = findViewById(R.id.llForbiddenBurn);
        publicGroupLayout = findViewById(R.id.public_group_layout);
        // Called right after publicGroupLayout is found, so the row starts hidden when addresses
        // aren't shown or group info is prohibited.
        updatePublicGroupVisibility();
        // group is known to be non-null here because of the return above.
        if (group != null) {
            onlyOwnerVoiceSwitch
                    .setOnCheckedChangeListener((buttonView,
                                                        isChecked) -> {
                                onOnlyOwnerVoiceChecked(buttonView, isChecked);
                            });
            // Initial states are set with no-event setters before the listeners are attached, so
            // setting them up sends nothing to the server.
            blackBoardSwitch.setCheckedImmediatelyNoEvent(!group.isForbiddenBlackBoard());
            blackBoardSwitch
                    .setOnCheckedChangeListener((buttonView,
                                                        isChecked) -> {
                                onInfoProhibitedChecked(buttonView, isChecked);
                            });
            // This switch is looked up here, not with the others, and gets its state before its
            // listener is attached; refreshViews depends on it being set.
            allowSendCardSwitch =  (AKSwitchBtn) findViewById(R.id.tbCard);
            Log.d("GroupInfoActivity", "value is " +group.isAllowSendCard());
            allowSendCardSwitch.setCheckedImmediatelyNoEvent(group.isAllowSendCard());
            allowSendCardSwitch
                    .setOnCheckedChangeListener((buttonView,
                                                 isChecked) -> {
                        onAllowSendCardChecked(buttonView, isChecked);
                    });

            searchByAkeyIdSwitch
                    .setOnCheckedChangeListener((buttonView,
                                                        isChecked) -> {
                                onSearchByAkeyIdChecked(buttonView, isChecked);
                            });
            publicGroupSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                onPublicGroupChecked(buttonView, isChecked);
            });

            joinDirectSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                onJoinDirectChecked(buttonView, isChecked);
            });
            forbiddenCheckMemInfoSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                onForbiddenCheckMemInfoChecked(buttonView, isChecked);
            });
            groupInfoProhibitedSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                onGroupInfoProhibitedChecked(buttonView, isChecked);
            });
            nicknameProhibitedSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                onNicknameProhibitedChecked(buttonView, isChecked);
            });
            allowMembersVoteSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                onAllowMembersVoteChecked(buttonView, isChecked);
            });

            memberHideSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                onMemberHideChecked(buttonView, isChecked);
            });

            leaveGroupRemindSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                onLeaveGroupRemindChecked(buttonView, isChecked);
            });

            remoteDestroySwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                onRemoteDestroyChecked(buttonView, isChecked);
            });
            burnSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                onBurnChecked(buttonView, isChecked);
            });
        }

        // Hides the burn row when the account lacks the feature; the BurnSupportChangedEvent
        // subscriber can show it again later.
        if (!AccountManager2.getInstance().isSupportBurnFeature()) {
            forbiddenBurnLayout.setVisibility(View.GONE);
        }
        // For members, the group's info-prohibited flag is announced as a ProhibitFlag; the
        // ProhibitFlag subscriber in this class turns it into row visibility, hiding the protected
        // rows when the flag is true.
        if (!isOwnerOrManager) {
            EventBusUtils.sendEvent(new ProhibitFlag(group.isProhibitedGroupInfo()));
        }

        signLayout = findViewById(R.id.sign_group_layout);
        signStatusText = (TextView) findViewById(R.id.group_sign_status);
        // The label comes from the cached group now; ChangeSignEvent updates it later without
        // reloading the group.
        updateSignStatus(group.isOpenOfSign());

        signLayout.setOnClickListener(this::onSignClick);

        // refreshViews applies the same owner-only rule again, which matters when ownership
        // changes while the page is open.
        if (isOwner) {
            signLayout.setVisibility(View.VISIBLE);
        } else {
            signLayout.setVisibility(View.GONE);
        }

        speakLayout = findViewById(R.id.set_group_speak_layout);
        speakSizeLayout = findViewById(R.id.set_group_speak_size_layout);
        speakLinesLayout = findViewById(R.id.set_group_speak_lines_layout);
        speakText = (TextView) findViewById(R.id.group_speak_txt);

        speakLayout.setOnClickListener(v->onSpeakClick(v));

        visibleDayText = (TextView) findViewById(R.id.visible_day);
        visibleDayText.setOnClickListener(v->onVisibleDayClick(v));

        visibleDayLayout = findViewById(R.id.group_chat_visible);
        managerStorageDayText = (TextView) findViewById(R.id.manager_visible_day);
        managerStorageDayLayout = findViewById(R.id.manager_group_chat_visible);
        // Tap handling checks the role itself, because the row's visibility is only updated by
        // refreshViews.
        managerStorageDayLayout.setOnClickListener(this::onManagerVisibleDayClick);
        mucSwitch = (AKSwitchBtn) findViewById(R.id.switch_btn_muc_member);
        mucSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            onMucChecked(buttonView, isChecked);
        });
        mucMemberLayout = findViewById(R.id.ll_muc_member);
        // Last step of init, because it writes to visibleDayText, visibleDayLayout and
        // managerStorageDayText, all looked up just above.
        updateStorageDayText();
    }

    /**
     * Uses the listener's isChecked directly; "group_allow_send_card" is sent as the checked state
     * and reverted with its inverse.
     */
    private void onAllowSendCardChecked(CompoundButton buttonView, boolean isChecked) {
        if (ignoreChanges) {
            return;
        }
        if (!isOwnerOrManager) {
            return;
        }
        updateGroupSetting("group_allow_send_card",
                "" + isChecked);
        AkeyChatUtils.logNormalAppAction(true, group.getSimpleName(), AppAction.APP_ACTION_16, "" + isChecked, 0L);
    }

    /**
     * "akeyidsearchswitch" is sent as the checked state.
     */
    private void onSearchByAkeyIdChecked(CompoundButton buttonView, boolean isChecked) {
        if (ignoreChanges) {
            return;
        }
        if (!isOwnerOrManager) {
            return;
        }
        updateGroupSetting("akeyidsearchswitch",
                "" + searchByAkeyIdSwitch.isChecked());
        AkeyChatUtils.logNormalAppAction(true, group.getSimpleName(), AppAction.APP_ACTION_20, "" + isChecked, 0L);
    }

    /**
     * Sends "public_group" without an action log, unlike the other handlers.
     */
    private void onPublicGroupChecked(CompoundButton buttonView, boolean isChecked) {
        if (ignoreChanges) {
            return;
        }
        if (!isOwnerOrManager) {
            return;
        }
        updateGroupSetting("public_group",
                "" + publicGroupSwitch.isChecked());
    }

    /**
     * "join_direct" is sent as the checked state and logged with the raw value.
     */
    private void onJoinDirectChecked(CompoundButton buttonView, boolean isChecked) {
        if (ignoreChanges) {
            return;
        }
        if (!isOwnerOrManager) {
            return;
        }
        updateGroupSetting("join_direct",
                "" + joinDirectSwitch.isChecked());
        AkeyChatUtils.logNormalAppAction(true, group.getSimpleName(), AppAction.APP_ACTION_13, "" + isChecked, 0L);
    }

    /**
     * Checked means members may view member info (refreshViews sets it from
     * !isForbiddenCheckMemInfo), so "forbidden_check_mem_info" is sent negated.
     */
    private void onForbiddenCheckMemInfoChecked(CompoundButton buttonView, boolean isChecked) {
        if (ignoreChanges) {
            return;
        }
        if (!isOwnerOrManager) {
            return;
        }
        updateGroupSetting("forbidden_check_mem_info",
                "" + !forbiddenCheckMemInfoSwitch.isChecked());
        AkeyChatUtils.logNormalAppAction(true, group.getSimpleName(), AppAction.APP_ACTION_14, "" + isChecked, 0L);
    }

    /**
     * Checked means group info is not prohibited, so "group_info_prohibited" is sent as the
     * negated state and that same negated value is logged.
     */
    private void onGroupInfoProhibitedChecked(CompoundButton buttonView, boolean isChecked) {
        if (ignoreChanges) {
            return;
        }
        if (!isOwnerOrManager) {
            return;
        }
        boolean isOpen = !groupInfoProhibitedSwitch.isChecked();
        updateGroupSetting("group_info_prohibited",
                "" + isOpen);
        AkeyChatUtils.logNormalAppAction(true, group.getSimpleName(), AppAction.APP_ACTION_21, "" + isOpen, 0L);
    }

    /**
     * Handles returns from other screens by request code: 3 is a picked image to crop, 4 is a
     * camera capture to crop, 5 is the finished crop to upload, 6 a new group name, 7 a new
     * description, 25 a new group alias.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed result ends here; for the three image steps the global picking
        // flag is cleared so the app does not stay marked as picking a photo.
        if (resultCode != Activity.RESULT_OK) {
            if (requestCode == 3 || requestCode == 4 || requestCode == 5) {
                AKApplication.isPickingPhoto = false;
            }
            return;
        }
        // A name equal to the current nickname sends nothing; any other value is sent under
        // "subject".
        if (requestCode == 6) {
            String groupName = data
                    .getStringExtra("group_name");
            if (!group.getNickName().equals(groupName)) {
                updateGroupSetting("subject", groupName);
            }
        } else if (requestCode == 7) {
            String newGroupDescString = data
                    .getStringExtra("group_description");
            // With no existing description any returned value is sent; otherwise it is sent only
            // when it differs, so an unchanged text does not start a server update.
            if (group.getNews() == null) {
                updateGroupSetting("news",
                        newGroupDescString);
            } else if (!group.getNews().equals(newGroupDescString)) {
                updateGroupSetting("news",
                        newGroupDescString);
            }
        } else if (requestCode == 3) {
            // A result without a uri is logged and dropped. When the uri resolves to a file path
            // it is turned into a FileProvider uri before cropping; otherwise the original uri is
            // cropped.
            if (data != null) {

                Uri uri = data.getData();
                if (uri == null) {
                    Log.e("GroupInfoActivity", "uri is null");
                    return;
                }
                String path = FileUtil.getPath(this, uri);
                if(!TextUtils.isEmpty(path)){
                    uri = AkeyChatUtils.getUriByFileProvider(this,new File(path));
                }
                startCropImage(uri);
            }
        } else if (requestCode == 4) {
            // The camera writes to the account's temp picture path, which is wrapped in a
            // FileProvider uri for the crop step.
            tempFile = new File(AccountManager2.getInstance()
                    .getTempPic());
            Uri cropUri = AkeyChatUtils.getUriByFileProvider(this,tempFile);
            startCropImage(cropUri);
        } else if (requestCode == 5) {
            // The picking flag is cleared before the connection check, so it is reset even when
            // the upload is refused.
            AKApplication.isPickingPhoto = false;
            // Without a usable XMPP connection the avatar is not saved; the user gets a failure
            // toast and the cropped file is left as is.
            if (!XMPPConnectionManager.Companion.getInstance().isEffective()) {
                Toast.makeText(context,
                        ResourceUtils.getString(context,R.string.update_avatar_fail), Toast.LENGTH_SHORT).show();
                return;
            }
            if (data == null) {
                return;
            }
            String path;
            Uri u = null;
            // With the "FLAG" extra set, the image path comes from the "data" extra. Otherwise it
            // is the same crop target that startCropImage chose for this Android version, and
            // above P the returned uri (or a file uri for that target) is passed along for a
            // content-resolver copy.
            boolean fromAkeyChat = data.getBooleanExtra("FLAG", false);
            if (fromAkeyChat) {
                path = data.getStringExtra("data");
                Log.i("GroupInfoActivity", "avatarUrl path:" + path);
            } else {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                    path = FileUtil.getImagePickCropAndroidR();
                    u = data.getData();
                    if(u == null)
                        u = Uri.fromFile(new File(FileUtil.getImagePickCropAndroidR()));
                } else {
                    path = ImageUtil.generateGroupAvatarAbsolutePath(group
                            .getSimpleName());
                }
            }
            saveGroupAvatar(path, u, fromAkeyChat);
        }
        //设置群别名
        else if (requestCode == 25) {
            // Shows a progress dialog and posts a SetAliasEvent; the ASYNC subscriber in this
            // class does the network call off the main thread and hides the dialog.
            String groupAlias = data.getStringExtra("group_alias");
            if(group != null) {
                getIBaseActivity().showPGDialog(null, ResourceUtils.getString(context, R.string.setting_group_alias));
                EventBus.getDefault().post(new SetAliasEvent(group.getSimpleName(),groupAlias));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature has to be requested before setContentView adds the content, which
        // is why it comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getIBaseActivity().requestFullScreenAndLayoutStable(true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_permission);
        // Existing comment covers the flag; init runs after setContentView because it looks up
        // views from the inflated layout.
        doNotRefreshTitle = true;//关闭自动刷新标题栏的状态
        init();

    }

    @Override
    public void onDestroy() {
        // Dismisses any progress dialog still open from a pending update, then removes the
        // EventBus registration made in init.
        getIBaseActivity().dismissPGDialog();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * ASYNC mode runs this on a background thread, so the blocking setGroupAlias call stays off
     * the UI thread. Only events for this group are handled; the progress dialog is hidden as soon
     * as the call returns, whatever the result.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(SetAliasEvent event){
        String groupAlias =  event.alias;
        if(group != null && group.getSimpleName().equals(event.groupName)){
            GroupAliasIQ iq = GroupManager.getInstance().setGroupAlias
                    (group.getSimpleName(),groupAlias);
            runOnUiThread(() -> {
               hideProgress();
            });//隐藏对话框
            // A null IQ means no reply could be parsed; the dialog is already hidden and nothing
            // else changes.
            if(iq == null){
                Log.w("GroupInfoActivity","iq ext is null");
                return;
            }
            String result = iq.result;
            long verCode = iq.getmGroupVersionCode();
            long listVer = iq.getmListVersionCode();
            Log.i("GroupInfoActivity","local g-ver-code:" + group.getmVersionCode() + ",remote-ver-code:"
                    + verCode + ",list-ver-code:"+ listVer + ",result:" + result);

            if("success".equals(result)){//修改别名成功则判断是否从服务器全量同步,若不需要则只更新版本号
                // On success the current user's member entry gets the new alias.
                group.getMemberByName(AccountManager2.getInstance().getUsername()).
                        setmNickname(groupAlias);

                // The local update is enough only when the server's group version is exactly one
                // ahead and the list versions pass dontNeedSyncAllGroup with step 1. Example:
                // local 7 and remote 8 give 8 - 1 == 7, so only the versions and members are
                // stored; remote 9 means other changes were missed, and the full list is synced.
                if(verCode - 1 == group.getmVersionCode()&&
                        StringUtils.dontNeedSyncAllGroup(GroupManager.getInstance()
                        .getGroupListVersionCode(),listVer,1)){
                    group.setmVersionCode(verCode);
                    GroupManager.getInstance().updateGroupMembersInfoInDB(group);
                    GroupManager.getInstance().updateGroupsListSyncInfo(listVer);
                }else{
                    GroupManager.getInstance().syncGroupsListInfo(listVer);
                }
            }
        }
    }


    /**
     * Arrives after a group copy succeeds: the progress dialog closes and a success toast appears;
     * when the event names a chat target, that chat opens and this page closes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(TypeWithPair typeWithPair) {
        getIBaseActivity().dismissPGDialog();
        getIBaseActivity().showToast(ResourceUtils.getString(context,R.string.copy_success_tips));
        if (!TextUtils.isEmpty(typeWithPair.getWith())) {
            AkeyChatUtils.startChatActivity(this, typeWithPair.getWith(), null, typeWithPair.getType(), null);
            finish();
        }
    }

    /**
     * The receiver may not be registered, because onResume finishes early without registering when
     * the group is missing or destroyed; unregisterReceiver throws in that case, so the exception
     * is caught and printed.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both checks repeat on every resume because the group may have been dissolved or left
        // while another screen was in front.
        if (group == null) {
            Log.w("GroupInfoActivity", "object group is null");
            finish();
            return;
        }
        if (!GroupManager.getInstance().isGroupExist(
                group.getSimpleName())) {
            Log.w("GroupInfoActivity", " group is destroyed:" + group
                    .getSimpleName());
            finish();
            return;
        }
        // Registered here and removed in onPause, so broadcasts are only handled while the page is
        // in the foreground.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ActionConstants.aukeyStatusUpdateAction);
        filter.addAction(ActionConstants.presenceChangedAction);
        filter.addAction(ActionConstants.refreshGroupInfoAction);
        filter.addAction(ActionConstants.unstableChatCallStateAction);//定义视频语音状态的广播
        AkeyChatUtils.registerNewReceiver(this, receiver, filter);

        // Switch states and speaking frequency are read again on every resume, picking up changes
        // made on the sign-in, speaking or storage screens.
        refreshViews();
        updateSpeakText();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Rebuilds the whole UI from the cached group: updates the owner and manager flags, sets every
     * switch with a no-event setter using each key's polarity, enables the switches only for
     * managers, decides MUC and sign-in visibility, and shows or hides the manager-only rows. It
     * can run while listeners are attached, because no-event setters do not trigger them.
     */
    protected void refreshViews() {
        isOwner = group.isOwner
                (AccountManager2.getInstance().getUsername());
        isOwnerOrManager = group.isOwnerOrManager
                (AccountManager2.getInstance().getUsername());
        // The switch shows the inverse of isOnlyOwnerVoice; the block near the end sets the same
        // value again after logging the audio state.
        if (!group.isOnlyOwnerVoice()) {// true，开启状态，只有群主和管理员可以发言
            onlyOwnerVoiceSwitch.setCheckedImmediatelyNoEvent(true);
        } else {
            onlyOwnerVoiceSwitch.setCheckedImmediatelyNoEvent(false);
        }

        if (group.getAllowSearchByAkeyId()) {
            searchByAkeyIdSwitch.setCheckedImmediatelyNoEvent(true);
        } else {
            searchByAkeyIdSwitch.setCheckedImmediatelyNoEvent(false);
        }

        if (group.isPubilcGroup()) {
            publicGroupSwitch.setCheckedImmediatelyNoEvent(true);
        } else {
            publicGroupSwitch.setCheckedImmediatelyNoEvent(false);
        }

        if (group.isAllowJoinDirect()) {
            joinDirectSwitch.setCheckedImmediatelyNoEvent(true);
        } else {
            joinDirectSwitch.setCheckedImmediatelyNoEvent(false);
        }

        // Inverted: checked means checking member info is allowed.
        if (!group.isForbiddenCheckMemInfo()) {
            forbiddenCheckMemInfoSwitch.setCheckedImmediatelyNoEvent(true);
        } else {
            forbiddenCheckMemInfoSwitch.setCheckedImmediatelyNoEvent(false);
        }
        // Inverted: checked means burning is allowed.
        burnSwitch.setCheckedImmediatelyNoEvent(!group.isForbiddenBurn());

        allowSendCardSwitch.setCheckedImmediatelyNoEvent(group.isAllowSendCard());

        // Both rows are inverted: checked means the group info or nickname may be changed.
        groupInfoProhibitedSwitch.setCheckedImmediatelyNoEvent(!group.isProhibitedGroupInfo());
        nicknameProhibitedSwitch.setCheckedImmediatelyNoEvent(!group.isProhibitedNickname());
        allowMembersVoteSwitch.setCheckedImmediatelyNoEvent(group.getAllowMembersVote());

        if (!group.isMemberHide()) {
            memberHideSwitch.setCheckedImmediatelyNoEvent(true);
        } else {
            memberHideSwitch.setCheckedImmediatelyNoEvent(false);
        }

        if (group.isLeaveGroupRemind()) {
            leaveGroupRemindSwitch.setCheckedImmediatelyNoEvent(true);
        } else {
            leaveGroupRemindSwitch.setCheckedImmediatelyNoEvent(false);
        }

        if (group.isAllowRemoteDestroy()) {
            remoteDestroySwitch.setCheckedImmediatelyNoEvent(true);
        } else {
            remoteDestroySwitch.setCheckedImmediatelyNoEvent(false);
        }

        if (!group.isForbiddenBlackBoard()){
            blackBoardSwitch.setCheckedImmediatelyNoEvent(true);
        } else {
            blackBoardSwitch.setCheckedImmediatelyNoEvent(false);
        }

        // Managers get every switch enabled and the MUC row shown; the sign-in row needs the
        // owner, not just a manager.
        if (isOwnerOrManager) {
            onlyOwnerVoiceSwitch.setEnabled(true);
            if (group.isOwner(AccountManager2.getInstance().getUsername())) {
                signLayout.setVisibility(View.VISIBLE);
            } else {
                signLayout.setVisibility(View.GONE);
            }
            searchByAkeyIdSwitch.setEnabled(true);
            publicGroupSwitch.setEnabled(true);
            joinDirectSwitch.setEnabled(true);
            forbiddenCheckMemInfoSwitch.setEnabled(true);
            groupInfoProhibitedSwitch.setEnabled(true);
            nicknameProhibitedSwitch.setEnabled(true);
            allowMembersVoteSwitch.setEnabled(true);
            burnSwitch.setEnabled(true);
            allowSendCardSwitch.setEnabled(true);
            memberHideSwitch.setEnabled(true);
            leaveGroupRemindSwitch.setEnabled(true);
            remoteDestroySwitch.setEnabled(true);
            blackBoardSwitch.setEnabled(true);
            updateMucVisibility(true);
            mucSwitch.setEnabled(true);
        } else {
            // Members see the MUC row only when group MUC is already on, and cannot change it.
            if(group != null){
                updateMucVisibility(group.isGroupMuc());
            }
            mucSwitch.setEnabled(false);
            onlyOwnerVoiceSwitch.setEnabled(false);
            searchByAkeyIdSwitch.setEnabled(false);
            publicGroupSwitch.setEnabled(false);
            blackBoardSwitch.setEnabled(false);
            joinDirectSwitch.setEnabled(false);
            forbiddenCheckMemInfoSwitch.setEnabled(false);
            groupInfoProhibitedSwitch.setEnabled(false);
            nicknameProhibitedSwitch.setEnabled(false);
            allowMembersVoteSwitch.setEnabled(false);
            burnSwitch.setEnabled(false);
            allowSendCardSwitch.setEnabled(false);
            memberHideSwitch.setEnabled(false);
            leaveGroupRemindSwitch.setEnabled(false);
            remoteDestroySwitch.setEnabled(false);
            signLayout.setVisibility(View.GONE);

        }

        // Account or app configuration without group MUC support hides the row whatever the role
        // decided above.
        if (!AccountManager2.getInstance().isCanMucAudio() || !AKCAppConfiguration.INSTANCE.canGroupMuc()) {
            updateMucVisibility(false);
        }

        if(group != null) {
            //由于 onlyOwnerVoice 状态不一定开启标识只有管理群主可以发言，也可能是发言禁言了ownerVoice，onlyAudio等。
            //所以这里重新设置开关状态。
            Log.d("GroupInfoActivity", "audio banned status 3 :" + group.isOnlyOwnerVoice() + " " + group.isOnlyAudio());
            if (group.isOnlyOwnerVoice()) {             //群主发言，
                    onlyOwnerVoiceSwitch.setCheckedImmediatelyNoEvent(false);
                } else {                                //所有人发言(此处包含了禁言的情况)
                    onlyOwnerVoiceSwitch.setCheckedImmediatelyNoEvent(true);
                }
        }

        // Speaking-frequency, speaking-size, speaking-lines and storage-day rows are for managers
        // only.
        if(isOwnerOrManager){
            speakLayout.setVisibility(View.VISIBLE);
            speakSizeLayout.setVisibility(View.VISIBLE);
            speakLinesLayout.setVisibility(View.VISIBLE);
            managerStorageDayLayout.setVisibility(View.VISIBLE);
        }else{
            speakLayout.setVisibility(View.GONE);
            speakSizeLayout.setVisibility(View.GONE);
            speakLinesLayout.setVisibility(View.GONE);
            managerStorageDayLayout.setVisibility(View.GONE);
        }
        // The MUC switch is set last, straight from the group flag, with the same polarity its
        // handler sends.
        mucSwitch.setCheckedImmediatelyNoEvent(group.isGroupMuc());
    }

    /**
     * A failed group copy only closes the progress dialog; the error is not shown here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CopyGroupFailedEvent e) {
        getIBaseActivity().dismissPGDialog();
    }

    /**
     * Ignores events for other groups. On success the new id is stored in memory and the database
     * and a toast confirms it; on failure the server's message is shown, or a generic failure text
     * when it is null or "failed".
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AkeyIdModifyEvent e) {
        if (group == null || !group.getSimpleName().equals(e.groupName)) {
            return;
        }

        if ("success".equals(e.result)) {
            group.setAkeyId(e.akeyId);
            GroupManager.getInstance()
                    .addGroupIntoRamAndDB(group);
            getIBaseActivity().showToast(
                    ResourceUtils.getString(context,R.string.group_akey_id_modify_success));
        } else {
            String result = e.result;
            getIBaseActivity().showToast(
                    result == null || "failed".equals(result) ? ResourceUtils.getString(context,R.string.modify_failed) : result);
        }
    }

    /**
     * Maps the stored frequency to a label: 0, 1, 2 and 3 each pick their own string; any other
     * value leaves the label empty.
     */
    private void updateSpeakText(){
        String speakStr = "";
        int speakFrequency = group.getSpeakFrenquency();
        switch (speakFrequency) {
            case 0:
                speakStr = ResourceUtils.getString(context,R.string.group_speak_no);
                break;
            case 1:
                speakStr = ResourceUtils.getString(context,R.string.group_speak_ten);
                break;
            case 2:
                speakStr = ResourceUtils.getString(context,R.string.group_speak_five);
                break;
            case 3:
                speakStr = ResourceUtils.getString(context,R.string.no_limit);
                break;
            default:
                break;
        }
        speakText.setText(speakStr);
    }

    /**
     * Fills both storage-day labels. The visible-day row is hidden when the text is empty or
     * contains the "no" label, and nothing here shows it again. A store day of 30 is shown with
     * the days format and 30; a negative value such as -1 shows the server-set text instead.
     */
    private void updateStorageDayText() {
        String storageDayStr =  AccountManager2.getInstance().getChatLongTime(false,true, group);
        if (TextUtils.isEmpty(storageDayStr)||storageDayStr.contains(ResourceUtils.getString(context,R.string.group_speak_no))) {
            visibleDayLayout.setVisibility(View.GONE);
        }
        visibleDayText.setText(storageDayStr);
        int storageDays = group.getGroupMessageStoreDay();
        managerStorageDayText.setText(storageDays >= 0 ? ResourceUtils.getString(GroupPermissionActivity.this, R.string.lng_group_message_storage_days_format, storageDays) : ResourceUtils.getString(GroupPermissionActivity.this, R.string.lng_group_message_storage_days_serverset));
    }

    /**
     * Storage days changed elsewhere, so both labels are rebuilt from the group.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupStorageDayEvent event) {
        updateStorageDayText();
    }

    /**
     * Rebuilds all views from the cached group without looking it up again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupRefreshEvent event) {
        refreshViews();
    }

    /**
     * Event types 1, 2 and 3 for this group close the page; other types and other groups are
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupEvent event) {
        if (group == null || event == null) {
            return;
        }
        int eventType = event.getmEventType();
        if (group.getSimpleName()
                .equals(event.getmGroupSimpleName()) && (1 == eventType || 3 == eventType || 2 == eventType)) {
            finish();
        }
    }

    /**
     * The switches are refreshed only for this group, but the speaking and storage labels are
     * rebuilt for any group update.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupUpdateEvent groupHolder) {
        Group g = groupHolder.group;
        if (g == null) {
            return;
        }
        if (g.getSimpleName().equals(this.group.getSimpleName())) {
            refreshViews();
        }
        updateSpeakText();
        updateStorageDayText();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ShowContactsEvent e){
        updatePublicGroupVisibility();
    }

    /**
     * Managers always see the protected rows. For members they are hidden when prohibit is true
     * and shown when it is false. Example: a member with prohibit true gets GONE on each row
     * below.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ProhibitFlag event) {
        boolean prohibit = event.getProhibit();
        // 如果是群主或者管理员，则显示禁言相关的项目
        int visible = prohibit ? View.GONE : View.VISIBLE;
        int visibility = isOwnerOrManager ? View.VISIBLE : visible;

        updatePublicGroupVisibility();
        findViewById(R.id.chat_msg_banned_layout).setVisibility(visibility);
        findViewById(R.id.ll_member_hide).setVisibility(visibility);
        findViewById(R.id.ll_group_info_enter).setVisibility(visibility);
        findViewById(R.id.ll_group_info_prohibited).setVisibility(visibility);
        findViewById(R.id.ll_group_nickname_prohibited).setVisibility(visibility);
        findViewById(R.id.llForbiddenCheckGroupMemInfo).setVisibility(visibility);
        // The burn row also needs account support, so it stays hidden without it even for
        // managers.
        findViewById(R.id.llForbiddenBurn).setVisibility(
                AccountManager2.getInstance().isSupportBurnFeature() ? visibility : View.GONE);
        findViewById(R.id.chat_msg_black_board_layout).setVisibility(visibility);
        findViewById(R.id.ll_group_info_remote_burn).setVisibility(visibility);
        findViewById(R.id.ll_group_info_search_by_asid).setVisibility(visibility);
        findViewById(R.id.llAllowMembersVote).setVisibility(visibility);
        findViewById(R.id.ll_leave_group_remind).setVisibility(visibility);
        findViewById(R.id.llAllSendCard).setVisibility(visibility);
    }

    /**
     * Accepts the event when it holds the same object or a group with the same name, then sets
     * only the leave-reminder switch from the event's group.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupHolder ev) {
        Group g = ev.getG();

        if (group != g && !group.getName().equals(g.getName())) {
            Log.w("GroupInfoActivity", "not this group");
            return;
        }

        leaveGroupRemindSwitch.setCheckedImmediatelyNoEvent(g.isLeaveGroupRemind());
    }

    /**
     * Sends one setting to the server and restores the switch if it cannot be applied. Offline,
     * the switch is restored at once and the server-off dialog shows. Online, a progress dialog
     * appears and the update runs on io, with results on the main thread. A failure sets the
     * switch back to the state it had before the tap, and success shows a toast.
     */
    private void updateGroupSetting(String key, String value) {
        if (AccountManager2.getInstance().isOffServerModel()){
            // Name and description come from other screens and have no switch here, so there is
            // nothing to restore for them.
            if ("subject".equals(key) || "news".equals(key)) {

            } else if("only_owner_voice".equals(key)) {
                // Each key is restored with the inverse of how its handler built the value. Keys
                // sent negated (only_owner_voice, memberHide, forbidden_check_mem_info,
                // forbidden_burn, group_info_prohibited, group_nickname_prohibited) get
                // parseBoolean(value); the others get its negation. Either way the switch returns
                // to its earlier state.
                onlyOwnerVoiceSwitch.setCheckedImmediatelyNoEvent(Boolean.parseBoolean(value));
            } else if ("akeyidsearchswitch".equals(key)) {
                searchByAkeyIdSwitch.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
            } else if ("public_group".equals(key)) {
                publicGroupSwitch.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
            } else if ("black_board".equals(key)) {
                blackBoardSwitch.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
            } else if ("join_direct".equals(key)) {
                joinDirectSwitch.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
            } else if ("remoteDestroyAllowed".equals(key)) {
                remoteDestroySwitch.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
            } else if ("memberHide".equals(key)) {
                memberHideSwitch.setCheckedImmediatelyNoEvent(Boolean.parseBoolean(value));
            } else if ("forbidden_check_mem_info".equals(key)) {
                forbiddenCheckMemInfoSwitch.setCheckedImmediatelyNoEvent(Boolean.parseBoolean(value));
            } else if ("forbidden_burn".equals(key)) {
                burnSwitch.setCheckedImmediatelyNoEvent(Boolean.parseBoolean(value));
            } else if ("group_info_prohibited".equals(key)) {
                groupInfoProhibitedSwitch.setCheckedImmediatelyNoEvent(Boolean.parseBoolean(value));
            } else if ("group_info_allow_members_vote".equals(key)) {
                allowMembersVoteSwitch.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
            } else if ("group_nickname_prohibited".equals(key)) {
                nicknameProhibitedSwitch.setCheckedImmediatelyNoEvent(Boolean.parseBoolean(value));
            } else if ("leave_group_remind".equals(key)) {
                leaveGroupRemindSwitch.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
            } else if ("group_allow_send_card".equals(key)) {
                allowSendCardSwitch.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
            } else if ("allow_group_muc".equals(key)) {
                mucSwitch.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
            }
            AkeyChatUtils.showServerOffDialog(GroupPermissionActivity.this);
            return;
        }

        // The dialog text depends on the key; keys without their own text get the generic changing
        // message.
        String dialogInfo;
        if ("subject".equals(key)) {
            dialogInfo = ResourceUtils.getString(context,R.string.updateing_group);
        } else if ("news".equals(key)) {
            dialogInfo = ResourceUtils.getString(context,R.string.updateing_group_description);
        } else if ("akeyid".equals(key)) {
            dialogInfo = ResourceUtils.getString(context,R.string.setting_akey_id);
        } else if ("screenshot_punish".equals(key)) {
            dialogInfo = ResourceUtils.getString(context,R.string.setting_screenshot_punish);
        } else if ("black_board".equals(key)) {
            dialogInfo = ResourceUtils.getString(context,R.string.setting_group_black_board);
        } else {
            dialogInfo = ResourceUtils.getString(context,R.string.changeing_group);
        }
        getIBaseActivity().showPGDialog(null, dialogInfo, true);
        // The key and value are wrapped in one-element arrays, so each call updates exactly one
        // setting.
        GroupManager.getInstance()
                .updateGroupInfoToServerWithRx(group, new String[] { key }, new String[] { value })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver<String>(){

                    @Override
                    public void onComplete() {
                        hideProgress();
                        Log.i("GroupInfoActivity", "update group info finish");
                    }

                    // Errors go through onNext("failed") so they share the toast and restore path
                    // below; onComplete is not relied on here, so the dialog is hidden first.
                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        Log.w("GroupInfoActivity", "update group info error");
                        hideProgress();
                        onNext("failed");
                    }

                    @Override
                    public void onNext(String result) {
                        // Any result other than "success" counts as failure; a null or "failed"
                        // result shows the generic text, any other string is shown as the server's
                        // message.
                        if (!"success".equals(result)) {
                            getIBaseActivity().showToast(
                                    result == null || "failed".equals(result) ? ResourceUtils.getString(context,R.string.modify_failed) : result);
                            // Same per-key restore rules as the offline branch above.
                            if ("subject".equals(key) || "news".equals(key)) {

                            } else if("only_owner_voice".equals(key)) {
                                onlyOwnerVoiceSwitch.setCheckedImmediatelyNoEvent(Boolean.parseBoolean(value));
                            } else if ("akeyidsearchswitch".equals(key)) {
                                searchByAkeyIdSwitch.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                            } else if ("public_group".equals(key)) {
                                publicGroupSwitch.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                            } else if ("black_board".equals(key)) {
                                blackBoardSwitch.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                            } else if ("join_direct".equals(key)) {
                                joinDirectSwitch.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                            } else if ("remoteDestroyAllowed".equals(key)) {
                                remoteDestroySwitch.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                            } else if ("memberHide".equals(key)) {
                                memberHideSwitch.setCheckedImmediatelyNoEvent(Boolean.parseBoolean(value));
                            } else if ("forbidden_check_mem_info".equals(key)) {
                                forbiddenCheckMemInfoSwitch.setCheckedImmediatelyNoEvent(Boolean.parseBoolean(value));
                            } else if ("forbidden_burn".equals(key)) {
                                burnSwitch.setCheckedImmediatelyNoEvent(Boolean.parseBoolean(value));
                            } else if ("group_info_prohibited".equals(key)) {
                                groupInfoProhibitedSwitch.setCheckedImmediatelyNoEvent(Boolean.parseBoolean(value));
                            } else if ("group_info_allow_members_vote".equals(key)) {
                                allowMembersVoteSwitch.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                            } else if ("group_nickname_prohibited".equals(key)) {
                                nicknameProhibitedSwitch.setCheckedImmediatelyNoEvent(Boolean.parseBoolean(value));
                            } else if ("leave_group_remind".equals(key)) {
                                leaveGroupRemindSwitch.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                            } else if ("group_allow_send_card".equals(key)) {
                                allowSendCardSwitch.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                            } else if ("allow_group_muc".equals(key)) {
                                mucSwitch.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                            }
                        } else {
                            getIBaseActivity().showToast(ResourceUtils.getString(context,R.string.modify_success));
                        }
                    }
                });
    }

    /**
     * Role permissions can change the storage-day text, so it is rebuilt.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RoleInfoChangedEvent emptyMarker) {
        updateStorageDayText();
    }

    /**
     * Like the members-vote handler, this clears ignoreChanges when it finds it set, because the
     * NicknameProhibitEvent subscriber raises it only when its setChecked call will fire this
     * listener.
     */
    private void onNicknameProhibitedChecked(CompoundButton buttonView, boolean isChecked){
        if(ignoreChanges) {
            ignoreChanges = false;
            return;
        }

        if(!isOwnerOrManager){
            return;
        }

        // Checked means nicknames may be changed, so the value sent is the negated state:
        // switching it off sends "true".
        boolean isOpen = !nicknameProhibitedSwitch.isChecked();
        updateGroupSetting("group_nickname_prohibited", "" + isOpen);
        AkeyChatUtils.logNormalAppAction(true, group.getSimpleName(), AppAction.APP_ACTION_22, "" + isOpen, 0L);
    }

    /**
     * Sets the switch to the inverse of the event's prohibit flag. ignoreChanges is raised only
     * when the switch will actually flip. Example: switch on and prohibit true give ignoreChanges
     * = true and setChecked(false), so the listener fires, clears the flag and sends nothing; if
     * the switch was already off nothing fires and the flag stays false.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(NicknameProhibitEvent event){
        boolean flag = event.getProhibit();
        ignoreChanges = nicknameProhibitedSwitch.isChecked() == event.getProhibit();
        nicknameProhibitedSwitch.setChecked(!event.getProhibit());
    }

    /**
     * Same pattern as the nickname event, without inversion: the flag is raised only when allow
     * differs from the current checked state, so the listener run that setChecked triggers does
     * not send the change back to the server.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AllowFlag event){
        ignoreChanges = allowMembersVoteSwitch.isChecked() != event.getAllow();
        allowMembersVoteSwitch.setChecked(event.getAllow());
    }

    /**
     * Shows or hides the burn row directly from the event's support flag.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BurnSupportChangedEvent e){
        boolean b = e.getSupport();
        if (b) {
            forbiddenBurnLayout.setVisibility(View.VISIBLE);
        } else {
            forbiddenBurnLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the same group match as the other holder events, but reads the forbidden-burn flag from
     * this activity's group rather than the event's.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupForbiddenBurnEvent ev) {
        Group g = ev.getG();

        if (group != g && !group.getName().equals(g.getName())) {
            Log.w("GroupInfoActivity", "not this group");
            return;
        }

        burnSwitch.setCheckedImmediatelyNoEvent(!group.isForbiddenBurn());
    }

    /**
     * Sets the sign-in label from the event's value without reloading the group.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ChangeSignEvent changeSignEvent) {
        updateSignStatus(changeSignEvent.getB());
    }

    /**
     * Matches by identity or name, then sets only the send-card switch from the event's group.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupWrapper ev) {
        Group g = ev.getG();

        if (group != g && !group.getName().equals(g.getName())) {
            Log.w("GroupInfoActivity", "not this group");
            return;
        }

        allowSendCardSwitch.setCheckedImmediatelyNoEvent(g.isAllowSendCard());
    }

    /**
     * Applies the same MUC visibility rules as refreshViews when audio support changes, but checks
     * only the account's audio capability, not the app configuration.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MucAudioSupportChangedEvent e) {
        if (!AccountManager2.getInstance().isCanMucAudio()) {
            updateMucVisibility(false);
        } else {
            if(isOwnerOrManager){
                updateMucVisibility(true);
                mucSwitch.setEnabled(true);
            } else{
                if(group != null){
                    updateMucVisibility(group.isGroupMuc());
                }
                mucSwitch.setEnabled(false);
            }
        }
    }


    /**
     * Used from Rx callbacks and runOnUiThread, so the progress dialog is closed on the main
     * thread.
     */
    private void hideProgress(){
        getIBaseActivity().dismissPGDialog();
    }

    /**
     * The public-group row is shown only when addresses are shown and group info is not
     * prohibited. The null checks let it run before the group or the row has been set.
     */
    private void updatePublicGroupVisibility() {
        boolean hide =  !AccountManager2.getInstance().isShowAddress();
        if (group != null) {
            hide = hide || group.isProhibitedGroupInfo();
        }
        if (publicGroupLayout != null)
            publicGroupLayout.setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    /**
     * The MUC row needs both global VoIP support and the caller's visible flag; when either is
     * false it is hidden.
     */
    private void updateMucVisibility(boolean visible) {
        boolean showMuc = AccountManager2.getInstance().isGlobalSupportVoip() && visible;
        mucMemberLayout.setVisibility(showMuc ? View.VISIBLE : View.GONE);
    }
}
