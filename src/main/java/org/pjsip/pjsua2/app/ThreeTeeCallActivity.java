/*
 * Runs the full-screen video (or audio) conference screen on top of the cn.tee3.avd Room, MVideo,
 * MAudio and MScreen objects held by the current ThreeTeeCall in VoIpManager. The "purpose" extra
 * picks the flow: an incoming call waits for acceptCall, an outgoing call sends the invite and
 * joins once the room is scheduled, and a restored call reattaches the SDK objects cached on the
 * call. Publish notifications lead to subscribeVideo, and subscribe results lead to attachRender,
 * which binds a stream to one of four T3VideoView slots and redoes the layout for the current
 * window mode. An invite timer, an auto-hide timer for the control bar and EventBus events can end
 * or reshape the call. Leaving without hanging up hands the call to a float window.
 */
package org.pjsip.pjsua2.app;

import ak.application.AKApplication;
import ak.im.module.IQException;
import ak.im.module.ThreeTeeCall;
import ak.im.module.User;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.NoticeManager;
import ak.im.sdk.manager.UserManager;
import ak.im.ui.activity.ActivitySupport;
import ak.im.ui.activity.VideoSubscribeActivity;
import ak.im.ui.activity.IBaseActivity;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.Log;
import ak.im.utils.EventBusUtils;
import ak.im.utils.ScreenUtils;
import ak.im.utils.ResourceUtils;
import ak.view.AKeyDialog;
import ak.view.CircleImageView;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import cn.tee3.avd.Device;
import cn.tee3.avd.MAudio;
import cn.tee3.avd.MScreen;
import cn.tee3.avd.MVideo;
import cn.tee3.avd.Room;
import cn.tee3.avd.RoomInfo;
import cn.tee3.avd.VideoRenderer;

import com.asim.protobuf.Akeychat;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import ak.im.event.ToastEvent;
import ak.im.event.BluetoothConnectedEvent;
import ak.im.event.FinishOtherSameNameActivityEvent;
import ak.im.event.GroupNameEvent;

import ak.im.R;
import ak.im.res.ActionConstants;

import ak.im.utils.UserNameUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ak.im.net.ApiObserver;

public class ThreeTeeCallActivity extends ActivitySupport {

    private String TAG = ThreeTeeCallActivity.class.getSimpleName();

    /**
     * mCanBigVideoView is the slot that can fill the screen; the other three are the small preview
     * slots.
     */
    private T3VideoView mVideoView1, mVideoView2, mVideoView3, mCanBigVideoView;
    /**
     * Order is fixed by initView, with the full-size view at index 0; getFreeRender,
     * getValidVideoView, getDeprecatedVideoView and the root-view insertion index all rely on this
     * order.
     */
    private ArrayList<T3VideoView> mVideoViewList = new ArrayList<>(4);
    private TextView mTitleTxt;
    private TextView mInviteHintTxt;
    private ImageView mVideoManageBtn;
    private View mAccept;
    private CircleImageView mAvatar;
    private TextView mNicknameTxt, mVideoCallees;
    private RelativeLayout mRootView;

    private View mControlBar;
    private View mTitleView;

    private String mPurpose;

    /**
     * Time of the last accepted click, in epoch milliseconds, kept by checkClick; 0 lets the first
     * click through.
     */
    private long mClickTime = 0;

    private TextView mTimerTxt;

    private View mWindowSwitch;

    /**
     * MODE_1 is one full-size view with a row of small views; MODE_2 is a tiled grid. It is loaded
     * from the call in initMVideo and written back in windowModeSwitch, so a restored screen keeps
     * its layout.
     */
    private int mCurrentWindowMode = ThreeTeeCall.MODE_1;

    /**
     * Both heights are read from dimens in initVariables and stay 0 until then; the layout and
     * hide code offsets views by them.
     */
    private int mTitleBarHeight;
    private int mControlBarHeight;

    /**
     * Fires on ACTION_CLOSE_SYSTEM_DIALOGS, for example when Home is pressed. Leaving this screen
     * shows the call as a float window, so the user is told when overlay permission is missing and
     * is offered the settings page.
     */
    private BroadcastReceiver mHomeClick = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!getIBaseActivity().ownFloatWindowPermission()) {
                getIBaseActivity().showSnackBar(ResourceUtils.getString(context, R.string.permission_deny_float_window), ResourceUtils.getString(context, R.string.go_setting),
                        view -> getIBaseActivity().gotoFloatingWindowSettings());
            }
        }
    };
    /**
     * Cleared only when another instance of this screen takes over, so that this instance's onStop
     * does not post the ongoing-call notice.
     */
    boolean needDispatchNotice = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before anything else so events sent during setup reach this instance;
        // unregistered in onDestroy.
        EventBus.getDefault().register(this);
        // The window feature and full-screen request must come before super.onCreate and
        // setContentView, or the title bar is already fixed.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getIBaseActivity().requestFullScreenAndLayoutStable(false);
        super.onCreate(savedInstanceState);
        doNotRefreshTitle = true;
        // Lets an incoming call show over the lock screen and wake the display.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_cal_three_tee);
        // Matched by unregisterReceiver in onDestroy.
        AkeyChatUtils.registerNewReceiver(this, mHomeClick, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        // Read before startCreateAnimation and initVariables, which both branch on it.
        mPurpose = getIntent().getStringExtra("purpose");
        // Set when the screen is opened from the call notification; other live instances receive
        // the event, skip their notice and finish, so only this one remains.
        if (getIntent().getBooleanExtra("notice_content_intent_flag", false)) {
            EventBusUtils.sendEvent(new FinishOtherSameNameActivityEvent(this));
        }
        //创建动画
        startCreateAnimation();
        //初始化View
        initView();
        //初始化变量
        initVariables();
        // Runs after initVariables so that a restored call, whose mvideo is already set, shows the
        // connected layout at once.
        refreshUI();
        getIBaseActivity().initBluetooth();
    }

    /**
     * Finds the views, fills mVideoViewList in its fixed order, wires the click handlers and, when
     * a call exists, fills the avatar, subject and invitee list; with no call those texts keep
     * their layout values.
     */
    private void initView() {
        mRootView = findViewById(R.id.root_view);     //跟root
        mTitleView = findViewById(R.id.voip_title_view);
        mWindowSwitch = findViewById(R.id.tv_window_switch);  //分屏/最大化按钮
        mWindowSwitch.setOnClickListener(view -> windowModeSwitch());

        mControlBar = findViewById(R.id.voip_control_bar);
        mTitleTxt = findViewById(R.id.voip_title_txt);
        mCanBigVideoView = findViewById(R.id.surfaceIncomingVideo);
        mVideoView1 = findViewById(R.id.surfacePreviewCapture);
        mVideoView2 = findViewById(R.id.t3videoview2);
        mVideoView3 = findViewById(R.id.t3videoview3);
        // Insertion order defines the slot indices used everywhere else: full-size view first,
        // then the three small ones.
        mVideoViewList.add(mCanBigVideoView);
        mVideoViewList.add(mVideoView1);
        mVideoViewList.add(mVideoView2);
        mVideoViewList.add(mVideoView3);

        int nickHeight = (int) getResources().getDimension(R.dimen.small_video_window_nick_height);
        for (T3VideoView item : mVideoViewList) {
            // The full-size view stays underneath. The small views are put on top in z-order,
            // because they overlap it, and get a smaller nick label.
            if (item.getId() == R.id.surfaceIncomingVideo) {
                mCanBigVideoView.setOnClickListener(view -> videoViewClick(view));
            } else {
                item.setZOrderOnTop(true);
                item.setNickTxt(nickHeight, 12);
                item.setOnClickListener(view -> videoViewClick(view));
            }
        }
        mAccept = findViewById(R.id.buttonAccept);


        mInviteHintTxt = findViewById(R.id.tv_hint);
        mVideoManageBtn = findViewById(R.id.iv_other_op);       //更多操作按钮
        mVideoManageBtn.setOnClickListener(view -> popupWindow());

        mNicknameTxt = findViewById(R.id.nickname_txt);
        mVideoCallees = findViewById(R.id.video_callees_txt);
        mAvatar = findViewById(R.id.caller_avatar);
        mInviteMemberView = findViewById(R.id.voip_invite_view);        //邀请成员
        mInviteMemberView.setVisibility(View.GONE);

        mHandsfreeView = findViewById(R.id.voip_handsfree_view);       //免提
        mVideoCameraView = findViewById(R.id.voip_camera_view);     //开关视频
        mMuteView = findViewById(R.id.btn_mute);        //静音
        mColapsoView = findViewById(R.id.btn_mute);
        mTimerTxt = findViewById(R.id.bottom_timer_txt);

        // Builds the invitee text. For parties [A (caller), B, C] it yields the header line, then
        // the caller line formatted with A's nick, then "B" and "C" on their own lines.
        ThreeTeeCall call = VoIpManager.getInstance().getCurrentThreeTeeCall();
        if (call != null) {
            setAvatarUserName(call);
            mInviteHintTxt.setText(call.getSubject());
            StringBuilder sb = new StringBuilder();
            ArrayList<CallParty> list = call.getList();
            // The header line is only added when there is at least one party.
            if (list.size() > 0) {
                sb.append(ResourceUtils.getString(context, R.string.callees_x));
                sb.append("\n");
            }
            // The first pass writes only the caller's line, so the caller is always listed first
            // whatever its position in the list.
            for (CallParty party : list) {
                if (call.getCaller().equals(party.name)) {
                    sb.append(String.format(ResourceUtils.getString(context, R.string.x_caller), party.nick));
                }
            }
            // The second pass appends every party whose name differs from the caller, each on a
            // new line.
            for (CallParty party : list) {
                Log.i(TAG, "we get video conf member nick" + party.nick);
                if (!call.getCaller().equals(party.name)) {
                    sb.append("\n");
                    sb.append(party.nick);
                }
            }
            mVideoCallees.setText(sb.toString());

            mTitleTxt.setText(call.getSubject());
        }
    }


    /**
     * Picks the start-up flow from mPurpose. Incoming calls only arm the invite timeout and wait
     * for acceptCall. Outgoing calls arm it, send the conference invite, register what to do once
     * the room is scheduled, and then ask for the room. Restored calls rebuild the SDK state from
     * the call and reattach cameras already published. Any other purpose does nothing here.
     */
    private void initVariables() {
        mTitleBarHeight = (int) getResources().getDimension(R.dimen.voip_title_bar_height);
        mControlBarHeight = (int) getResources().getDimension(R.dimen.voip_control_bar_height);
        if (ActionConstants.incomingVideoCallPurpose.equals(mPurpose)) {
            startInviteTimeout();
        } else if (ActionConstants.videoCallPurpose.equals(mPurpose)) {
            //主动呼叫
            startInviteTimeout();
            mInviteHintTxt.setText(ResourceUtils.getString(context, R.string.connecting));
            VoIpManager.getInstance().sendThreeTeeConfInvite();
            // Runs once the room has been scheduled. For a group call the invite timeout is
            // cancelled here. A p2p caller keeps it running until the callee enters, which
            // refreshViewAfterConnected checks.
            VoIpManager.getInstance().setJoinResultListener(((result, roomId1) -> {
                ThreeTeeCall call = VoIpManager.getInstance().getCurrentThreeTeeCall();
                if (call == null || !call.isP2P()) {
                    cancelInviteTimeoutTask();
                }
                // Binds the SDK objects and listeners before joining. initMVideo finishes the
                // activity when there is no call or no room.
                initMVideo();
                if (call == null) {
                    Log.w(TAG, "call is null");
                    return;
                }
                VoIpManager.getInstance().joinConference(call.getRoomId(), new Room.JoinResultListener() {
                    @Override
                    public void onJoinResult(int result) {
                        Log.i(TAG, "check result:" + result);
                        // A non-zero join result is only logged; the screen stays as it is.
                        if (result != 0) {
                            return;
                        }

                        // Everyone except the caller is invited; the same names go in both list
                        // arguments, the second as a copy.
                        ArrayList<String> namelist = new ArrayList<>();
                        for (CallParty party : call.getList()) {
                            if (party.name.equals(call.getCaller())) {
                                continue;
                            }
                            namelist.add(party.name);
                        }
                        // Chooses the MCU type: a video p2p call gives VideoMcu_p2p, a video group
                        // call gives VideoMcu, and anything that is not video gives AudioMcu.
                        Akeychat.McuType type = null;
                        if (call.isVideo()) {
                            if (call.isP2P()) {
                                type = Akeychat.McuType.VideoMcu_p2p;
                            } else {
                                type = Akeychat.McuType.VideoMcu;
                            }
                        } else {
                            type = Akeychat.McuType.AudioMcu;
                        }
                        // Failures are reported to the user only for IQException; other errors are
                        // just logged, and a success only logs.
                        VoIpManager.getInstance().sendMCUInvite(call.getRoomId(), namelist, new ArrayList<>(namelist), type, call.getSimpleName())
                                .subscribe(new ApiObserver<Akeychat.McuInviteResponse>() {
                                    @Override
                                    public void onError(Throwable e) {
                                        e.printStackTrace();
                                        if (e instanceof IQException) {
                                            AkeyChatUtils.handleIQException((IQException) e);
                                        } else {
                                            Log.w(TAG, "some error do not hint");
                                        }
                                    }

                                    @Override
                                    public void onNext(Akeychat.McuInviteResponse mcuInviteResponse) {
                                        Log.i(TAG, "normal");
                                    }
                                });
                        // Runs right after sending the invite, without waiting for its response.
                        // true keeps the invite timeout alive inside handleJoinSuccess.
                        handleJoinSuccess(true);
                    }
                }, new WeakReference<>(ThreeTeeCallActivity.this));//代表发起方
            }));
            VoIpManager.getInstance().scheduleRoom();
        } else if (ActionConstants.restorePurpose.equals(mPurpose)) {
            // Reuses the room, video and audio cached on the call by a previous instance of this
            // screen.
            initMVideo();
            ThreeTeeCall call = VoIpManager.getInstance().getCurrentThreeTeeCall();
            // The more-operations button is hidden for p2p calls, shown for group calls, and left
            // as is when there is no call.
            if (call != null && call.isP2P()) {
                mVideoManageBtn.setVisibility(View.GONE);
            } else if (call != null && !call.isP2P()) {
                mVideoManageBtn.setVisibility(View.VISIBLE);
            }

            // Each camera already published is reattached. attachRender(String) skips ids that are
            // already shown and does nothing once all four slots are busy.
            List<MVideo.Camera> pubCameras = mvideo.getPublishedCameras();
            for (MVideo.Camera device : pubCameras) {
                attachRender(device.getId());
            }
        }
    }

    /**
     * The SDK handles below are set by initMVideo and stay null until then; the button handlers
     * and listeners use them without checks, so they must only run after a join path has called
     * initMVideo.
     */
    OnRemoteVideoStatus onvideosubed;
    Room room;

    MVideo mvideo;

    MAudio maudio;

    MScreen mscreen;


    /**
     * Builds the SDK state once: it returns early when both mvideo and mscreen exist. The room,
     * video and audio objects are taken from the call when cached there, or else created and
     * stored on the call so a later restore can reuse them. mscreen is always fetched fresh. The
     * activity finishes when there is no call or no room can be obtained.
     */
    private void initMVideo() {
        if (mvideo != null && mscreen != null) {
            Log.w(TAG, "video and screen is not null");
            return;
        }
        ThreeTeeCall call = VoIpManager.getInstance().getCurrentThreeTeeCall();
        if (call == null) {
            finish();
            return;
        }
        if (call.getRoom() != null) {
            room = call.getRoom();
        } else {
            room = Room.obtain(call.getRoomId());
            if (room == null) {
                Log.w(TAG, "can't get room finish");
                finish();
                return;
            }
            call.setRoom(room);
        }
        if (call.getVideo() != null) {
            mvideo = call.getVideo();
        } else {
            MVideo video = MVideo.getVideo(room);
            call.setVideo(video);
            mvideo = video;
        }
        if (call.getAudio() != null) {
            maudio = call.getAudio();
        } else {
            MAudio audio = MAudio.getAudio(room);
            call.setAudio(audio);
            maudio = audio;
        }

        // The window mode comes from the call, so a restored screen opens in the mode the user
        // last picked.
        mCurrentWindowMode = call.getWindowMode();
        VideoRenderer.ScalingType type = VideoRenderer.ScalingType.Scale_Aspect_Fit;
        // The subscribe-status callback only logs.
        onvideosubed = new OnRemoteVideoStatus() {
            @Override
            public void onVideoSubscribeStatus(boolean subed, String fromId) {
                Log.i(TAG, "is subed:" + subed + ",from id:" + fromId);
            }
        };
        // Every view starts in aspect-fit; controlVideoViewByVideoCount switches them to
        // aspect-full in MODE_2.
        for (T3VideoView videoView : mVideoViewList) {
            videoView.getRender().setScalingType(type);
        }
        maudio.setListener(mAudioListener);
        mvideo.setListener(mVideoListener);
        mscreen = MScreen.getScreen(room);
        mscreen.setListener(mScreenListener);

        // The mode-switch button is only offered in MODE_1; in MODE_2, tapping a tile switches
        // back instead (see videoViewClick).
        if (mCurrentWindowMode == ThreeTeeCall.MODE_1) {
            mWindowSwitch.setVisibility(View.VISIBLE);
        } else {
            mWindowSwitch.setVisibility(View.GONE);
        }
        // The room listener is set last, after the media listeners it leads to are in place.
        room.setListener(mRoomListener);
    }

    /**
     * Only microphone status changes are acted on; they keep the call's per-user audio output flag
     * current.
     */
    private MAudio.Listener mAudioListener = new MAudio.Listener() {


        @Override
        public void onOpenMicrophoneResult(int i) {

        }

        @Override
        public void onCloseMicrophoneResult(int i) {

        }

        @Override
        public void onAudioLevelMonitorNotify(MAudio.AudioInfo audioInfo) {

        }

        @Override
        public void onMicrophoneStatusNotify(Device.DeviceStatus deviceStatus, String name) {
            ThreeTeeCall call = VoIpManager.getInstance().getCurrentThreeTeeCall();
            Log.i(TAG, "microphone state changed,name:" + name + ",id:" + name + ",status:" + deviceStatus);
            // muted, ready and none all count as no audio output and published counts as output;
            // any other status leaves the flag unchanged.
            if (deviceStatus == Device.DeviceStatus.muted || deviceStatus == Device.DeviceStatus.ready || deviceStatus == Device.DeviceStatus.none) {
                call.setUserOutputAudio(name, false);
            } else if (deviceStatus == Device.DeviceStatus.published) {
                call.setUserOutputAudio(name, true);
            }
        }
    };

    /**
     * Camera events drive the view slots: a published camera is subscribed, a subscribe result
     * attaches it to a slot whatever the result code, and an unpublished camera is unsubscribed
     * and detached.
     */
    private MVideo.Listener mVideoListener = new MVideo.Listener() {

        @Override
        public void onCameraDataNotify(int value, String s1, String fromId) {
            Log.i(TAG, "onCameraDataNotify:" + value + "," + s1 + ",form id:" + fromId);
        }

        @Override
        public void onCameraStatusNotify(Device.DeviceStatus deviceStatus, String fromId) {
            Log.i(TAG, "onCameraStatusNotify:" + deviceStatus + ",form id:" + fromId);

        }

        @Override
        public void onSubscribeResult(int result, String fromId) {
            Log.i(TAG, "onSubscribeResult:" + result + ",from id:" + fromId);
            attachRender(fromId);
            if (onvideosubed != null) {
                onvideosubed.onVideoSubscribeStatus(true, fromId);
            }
        }

        @Override
        public void onUnsubscribeResult(int result, String fromId) {
            Log.i(TAG, "onUnsubscribeResult:" + result + ",from id:" + fromId);
        }

        @Override
        public void onPublishLocalResult(int i, String s) {
            android.util.Log.i(TAG, "onPublishLocalResult:" + i + ",fromId=" + s);
        }

        @Override
        public void onUnpublishLocalResult(int result, String fromId) {
            Log.i(TAG, "un-publish local result");
        }

        @Override
        public void onPublishCameraNotify(MVideo.Camera camera) {
            Log.i(TAG, "onPublishCameraNotify");
            subscribeVideo(camera);
        }

        @Override
        public void onUnpublishCameraNotify(MVideo.Camera camera) {
            Log.i(TAG, "onUnpublishCameraNotify:" + camera);
            unsubscribeVideo(camera);
        }
    };

    /**
     * The same publish, subscribe and unpublish flow as for cameras, for shared screen windows;
     * they fill the same four slots.
     */
    private MScreen.Listener mScreenListener = new MScreen.Listener() {

        @Override
        public void onSubscribeResult(int result, String fromId) {
            Log.i(TAG, "onSubscribeResult,from id:" + fromId + ",result:" + result);
            attachRender(fromId);
        }

        @Override
        public void onUnsubscribeResult(int result, String fromId) {
            Log.i(TAG, "onUnsubscribeResult,from id:" + fromId + ",result:" + result);

        }

        @Override
        public void onPublishScreenNotify(MScreen.ScreenWindow window) {
            Log.i(TAG, "onPublishScreenNotify:" + window);
            subscribeVideo(window);

        }

        @Override
        public void onUnpublishScreenNotify(MScreen.ScreenWindow window) {
            Log.i(TAG, "onUnpublishScreenNotify:" + window);
            unsubscribeVideo(window);
        }

        @Override
        public void onScreenStatusNotify(Device.DeviceStatus deviceStatus, String fromId) {
            Log.i(TAG, "onScreenStatusNotify");
        }

        @Override
        public void onScreenDataNotify(int value, String description, String fromId) {
            Log.i(TAG, "onScreenDataNotify,level=" + value + ",description=" + description + ",fromId=" + fromId);
        }
    };

    /**
     * Only connection status and leave notices are handled; the other room callbacks do nothing.
     */
    private Room.Listener mRoomListener = new Room.Listener() {
        @Override
        public void onPublicData(byte[] bytes, int i, String s) {

        }

        @Override
        public void onPrivateData(byte[] bytes, int i, String s) {

        }

        @Override
        public void onAppDataNotify(String s, String s1) {

        }

        @Override
        public void onJoinResult(int result) {
        }

        @Override
        public void onRoomStatusNotify(RoomInfo.RoomStatus roomStatus) {
        }

        @Override
        public void onConnectionStatus(Room.ConnectionStatus connectionStatus) {
            Log.i(TAG, "check connectionStatus:" + connectionStatus.name());
            // A failed connection ends the call: toast first, then forceStopVideoCall leaves the
            // room and finishes.
            if (connectionStatus == Room.ConnectionStatus.connectFailed) {
                getIBaseActivity().showToast(R.string.bad_net_video_will_terminate);
                forceStopVideoCall();
            }
        }

        @Override
        public void onLeaveIndication(int reason, String userId) {
            Log.i(TAG, "leave reason:" + reason + ",user id:" + userId);
            // A leave notice carrying this account's own id means the conference was taken over on
            // another device. The dialog can rejoin, which clears all slots and reruns the join
            // setup, or exit, which stops the call.
            if (AccountManager2.getInstance().getUsername().equals(userId)) {
                AKeyDialog dialog = new AKeyDialog(ThreeTeeCallActivity.this);
                dialog.setTip(ResourceUtils.getString(context, R.string.conf_handled_in_other_device_hint)).setCanceledOnTouchOutside(false)
                        .setNegativeButton(ResourceUtils.getString(context, R.string.join_conf_agian), view ->
                                VoIpManager.getInstance().joinConference(room.getRoomId(), new Room.JoinResultListener() {
                                    @Override
                                    public void onJoinResult(int i) {
                                        // A failed rejoin keeps the dialog open so the user can
                                        // retry or exit.
                                        if (i != 0) {
                                            //Join again fail
                                            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.join_failed));
                                        } else {
                                            detachAll();
                                            // false cancels the invite timeout, unlike the
                                            // caller's first join.
                                            handleJoinSuccess(false);
                                            dialog.dismiss();
                                        }
                                    }
                                }, new WeakReference<>(ThreeTeeCallActivity.this)))
                        .setPositiveButton(ResourceUtils.getString(context, R.string.exit), view -> {
                            forceStopVideoCall();
                            dialog.dismiss();
                        });
                dialog.show();
            }
            // Runs for every leave notice, including the own-account case while the dialog is up.
            VoIpManager.getInstance().getCurrentThreeTeeCall().handleUserLeaveEvent(userId);
            Log.i(TAG, "check video owner:" + mvideo.getOwnerName(userId));
        }
    };

    /**
     * Brings local media up after a join. It opens the mic and publishes the camera when they are
     * off, marks this user as joined, turns hands-free on and fills the slots with up to three
     * streams. It then sets CONNECTED so refreshUI takes its connected branch. startConf true is
     * the caller's first join and keeps the invite timeout running; false cancels it.
     */
    private void handleJoinSuccess(boolean startConf) {
        ThreeTeeCall call = VoIpManager.getInstance().getCurrentThreeTeeCall();
        if (!maudio.isOpenMicrophone()) {
            openCloseLocalMicrophone();
        }
        call.setUserJoinRoom(AccountManager2.getInstance().getUsername(), true);
        maudio.setHandFree(true);
        refreshMuteView(maudio.ismuteMicrophone());

        if (!mvideo.ispublishedLocalCamera()) {
            openCloseLocalCamera();
        }

        if (!startConf) {
            cancelInviteTimeoutTask();
        }
        defaultSelectVideo4Show();
        call.setStatus(ThreeTeeCall.CONNECTED);
        if (!call.isP2P()) {
            mVideoManageBtn.setVisibility(View.VISIBLE);
        } else {
            mVideoManageBtn.setVisibility(View.GONE);
        }
        refreshUI();
        // During a phone call the audio is moved off the speaker while ringing. When the phone
        // goes idle, the speaker state the user last picked (isHandFree) is restored.
        getIBaseActivity().listenPhoneCall(new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                super.onCallStateChanged(state, incomingNumber);
                Log.i(TAG, "check state:" + state + ",is hand free:" + maudio.isHandFree());
                if (state == TelephonyManager.CALL_STATE_IDLE) {
                    maudio.setHandFree(isHandFree);
                    refreshHandsfreeView();
                } else if (state == TelephonyManager.CALL_STATE_RINGING) {
                    //来电
                    maudio.setHandFree(false);
                    refreshHandsfreeView();
                }
            }
        });
    }

    /**
     * Switches the screen to its connected look and starts, or for a restored call only rebinds,
     * the call timer.
     */
    private void refreshViewAfterConnected() {
        mTitleView.setVisibility(View.VISIBLE);

        ThreeTeeCall call = VoIpManager.getInstance().getCurrentThreeTeeCall();
        // The invite timeout is cancelled unless this is a p2p caller still waiting for the callee
        // to enter; that case alone keeps it.
        if (call == null || !call.isCaller() || !call.isP2P() || call.isCalleeEnterRoom()) {
            cancelInviteTimeoutTask();
        }

        findViewById(R.id.invite_hint_tv).setVisibility(View.GONE);
        mInviteHintTxt.setVisibility(View.GONE);
        mVideoCallees.setVisibility(View.GONE);
        mColapsoView.setVisibility(View.VISIBLE);
        LinearLayout avatarLayout = findViewById(R.id.avatar_nick_layout);
        avatarLayout.setVisibility(View.GONE);
        refreshHandsfreeView();
        mTimerTxt.setVisibility(View.VISIBLE);
        VoIpManager.getInstance().registerTimerTxt(mTimerTxt);
        // A restored call already has a running timer, so only the text view is registered again.
        if (!ActionConstants.restorePurpose.equals(mPurpose)) {
            VoIpManager.getInstance().startTimer();
        }
        // Shows the control bar and schedules its auto-hide.
        displayControlBar();
    }

    /**
     * 刷新界面UI
     */
    private void refreshUI() {
        // Three states: connected (which also needs mvideo, so a connected call before initMVideo
        // falls through), connecting, and anything else such as ringing, where the call controls
        // are hidden.
        ThreeTeeCall call = VoIpManager.getInstance().getCurrentThreeTeeCall();
        if (call != null && call.isP2P()) {
            TextView tipTxt = findViewById(R.id.invite_hint_tv);
            tipTxt.setText(R.string.request_video_call);
            mVideoManageBtn.setVisibility(View.GONE);
        }
        if (mvideo != null && call != null && call.getStatus() == ThreeTeeCall.CONNECTED) {
            mVideoCallees.setVisibility(View.GONE);
            mInviteHintTxt.setVisibility(View.GONE);
            findViewById(R.id.invite_hint_tv).setVisibility(View.GONE);
            mTitleView.setVisibility(View.VISIBLE);
            mHandsfreeView.setVisibility(View.VISIBLE);
            mMuteView.setVisibility(View.VISIBLE);
            mVideoCameraView.setVisibility(View.VISIBLE);
            mTimerTxt.setVisibility(View.VISIBLE);
            mAccept.setVisibility(View.GONE);

            refreshViewAfterConnected();
        } else if (call != null && call.getStatus() == ThreeTeeCall.CONNECTTING) {
            mVideoCallees.setVisibility(View.VISIBLE);
            mInviteHintTxt.setVisibility(View.VISIBLE);
            findViewById(R.id.invite_hint_tv).setVisibility(View.GONE);
            mTitleView.setVisibility(View.VISIBLE);
            mHandsfreeView.setVisibility(View.GONE);
            mMuteView.setVisibility(View.GONE);
            mVideoCameraView.setVisibility(View.GONE);
            mTimerTxt.setVisibility(View.GONE);
            mColapsoView.setVisibility(View.GONE);
            mAccept.setVisibility(View.GONE);
        } else {
            mVideoCameraView.setVisibility(View.GONE);
            mHandsfreeView.setVisibility(View.GONE);
            mMuteView.setVisibility(View.GONE);
            mColapsoView.setVisibility(View.GONE);
            mTimerTxt.setVisibility(View.GONE);
        }
    }

    private void setAvatarUserName(ThreeTeeCall call) {
        String username = UserManager.getInstance().getUserMe().getName();
        User user = null;
        // The p2p caller sees the callee; everyone else, including group callers, sees the call's
        // caller.
        if (call.isP2P() && TextUtils.equals(call.getCaller(), username)) {
            //自己是发起者，显示被叫者
            user = UserManager.getInstance().getUserInfoByName(call.getCalleeUsername());
        } else {
            user = UserManager.getInstance().getUserInfoByName(call.getCaller());
        }
        // An unknown user gives a blank nick; the avatar loader is still called with null.
        if (user != null) {
            mNicknameTxt.setText(UserNameUtils.getUserDisplayNameWithoutOrgGroup(user));
        } else {
            mNicknameTxt.setText("");
        }
        GlideImageManager.getInstance().displayUserAvatar(user, mAvatar);
    }

    /**
     * "Visible" means the bar's translationY is under 10 px, not its View visibility:
     * hideControlBar moves it down by the bar height and displayControlBar moves it back to 0.
     */
    private boolean isControlBarVisible() {
        return mControlBar.getTranslationY() < 10;
    }

    /**
     * 根据有视频流的数量控制视频view的位置
     */
    private void controlVideoViewByVideoCount(int videoCount) {
        // MODE_1: the small views are one third of the screen width with a 3:4 ratio, set in a row
        // just above the control bar. For a width of 1080 that gives w=360 and h=480, with left
        // edges at 0, 360 and 720.
        if (mCurrentWindowMode == ThreeTeeCall.MODE_1) {
            //默认模式，一大多小
            int w = mScreenWidth / 3;
            int h = w * 4 / 3;
            T3VideoView view;
            int top = getIBaseActivity().getScreenHeight() - mControlBarHeight - h - getIBaseActivity().getStatusBarHeight();
            // The first view with video is assumed to be the full-size one; it fills the area
            // below the title bar.
            if (videoCount >= 1) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mCanBigVideoView.getLayoutParams();
                lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                lp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                lp.setMargins(0, mTitleBarHeight, 0, 0);
                mCanBigVideoView.setLayoutParams(lp);
            }
            int viewSize = mVideoViewList.size();
            // i counts views that have video, not list slots, so the second, third and fourth
            // active views get positions 0, 1 and 2 in the row.
            for (int i = 1; i < viewSize; i++) {
                //0默认是大图，不去管它
                view = getValidVideoView(i);
                if (view == null) {
                    break;
                }
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
                lp.width = w;
                lp.height = h;
                Log.i(TAG, "check top:" + top + ",top2:" + mControlBar.getTop());
                lp.setMargins((i - 1) * w, top, 0, 0);
                view.setLayoutParams(lp);
            }
        } else if (mCurrentWindowMode == ThreeTeeCall.MODE_2) {
            //平铺模式
            int n = mVideoViewList.size();
            T3VideoView view;
            int margin_left = 0, margin_top, width, height;
            int statusBarHeight = getIBaseActivity().getStatusBarHeight();

            if (videoCount < 2) {
                width = mScreenWidth;
                height = getIBaseActivity().getScreenHeight() - mControlBarHeight - statusBarHeight - mTitleBarHeight;
            } else {
                width = mScreenWidth >> 1;
                height = (getIBaseActivity().getScreenHeight() - statusBarHeight - mControlBarHeight - mTitleBarHeight) >> 1;
            }
            int halfColapsoHeight = height >> 1;
            // With exactly two tiles they share one row pushed down by half a tile height
            // (100+410=510 in the example) to sit vertically centred.
            if (videoCount == 2) {
                margin_top = mTitleBarHeight + halfColapsoHeight;
            } else {
                margin_top = mTitleBarHeight;
            }
            int i;
            for (i = 0; i < n; i++) {
                view = getValidVideoView(i);
                if (view == null) {
                    break;
                }
                // Tiles 2 and 3 go on the second row; odd indices take the right column.
                if (i >= 2) {
                    margin_top = mTitleBarHeight + height;
                }
                if (i > 0) {
                    // Clears the downward shift that hideControlBar applies to small views in
                    // MODE_1.
                    view.setTranslationY(0);
                }
                if (i % 2 == 1) {
                    //奇数位，left变更
                    margin_left = width;
                } else {
                    margin_left = 0;
                }
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
                lp.width = width;
                lp.height = height;
                Log.i(TAG, "check data,left:" + margin_left + ",top:" + margin_top + ",i:" + i);
                lp.setMargins(margin_left, margin_top, 0, 0);
                view.setLayoutParams(lp);
            }
        }
        // Views with no stream are hidden and taken out of the root layout. Active views are put
        // back at their list index, so the full-size view stays below the small ones.
        int i = 0;
        for (T3VideoView view : mVideoViewList) {
            if (mCurrentWindowMode == ThreeTeeCall.MODE_2) {
                view.getRender().setScalingType(VideoRenderer.ScalingType.Scale_Aspect_Full);
            } else {
                view.getRender().setScalingType(VideoRenderer.ScalingType.Scale_Aspect_Fit);
            }
            if (!view.hasVideo()) {
                view.setVisibility(View.GONE);
                removeView(view);
            } else {
                view.setVisibility(View.VISIBLE);
                if (view.getId() != R.id.surfaceIncomingVideo) {
                    view.setZOrderOnTop(true);
                }
                addViewIntoRootView(view, i);
            }
            i++;
        }
    }

    /**
     * Adds only a detached view, so calling it for a view already in the layout changes nothing.
     */
    private void addViewIntoRootView(View view, int i) {
        if (i >= 0) {
            if (view.getParent() == null) {
                mRootView.addView(view, i);
            }
        } else {
            Log.w(TAG, "some error");
        }
    }

    public void removeView(View view) {
        if (view == null || view.getParent() == null) {
            return;
        }
        mRootView.removeView(view);
    }

    /**
     * Maps video id to the view showing it, for views that have video.
     */
    private HashMap<String, T3VideoView> getUsedRender() {
        HashMap<String, T3VideoView> map = new HashMap<>();
        int n = mVideoViewList.size();
        T3VideoView view;
        for (int i = 0; i < n; i++) {
            view = mVideoViewList.get(i);
            if (view.hasVideo()) {
                map.put(view.getVideoId(), view);
            }
        }
        return map;
    }

    /**
     * Returns the first empty slot in list order, so the full-size view is filled first; null when
     * all four are busy.
     */
    private T3VideoView getFreeRender() {
        for (T3VideoView videoView : mVideoViewList) {
            if (!videoView.hasVideo()) {
                return videoView;
            }
        }
        return null;
    }

    /**
     * When the bar is already up this only restarts the auto-hide. Otherwise it slides the bar
     * back to 0, and in MODE_1 also the small views it had pushed down, then schedules the hide.
     */
    private void displayControlBar() {
        if (isControlBarVisible()) {
            hideControlBar(true);
            return;
        }
        View view = mControlBar;
        if (view == null) {
            Log.w(TAG, "empty view");
            return;
        }
        float t = view.getY();
        int screenH = getIBaseActivity().getScreenHeight();
        boolean b = isControlBarVisible();
        Log.i(TAG, "before display control bar check y:" + t + ",screen-h:" + screenH + ",is visible:" + b);
        if (!b) {
            if (mCurrentWindowMode == ThreeTeeCall.MODE_1) {
                view.setTranslationY(0);
                view.setVisibility(View.VISIBLE);
                mVideoView1.setTranslationY(0);
                mVideoView2.setTranslationY(0);
                mVideoView3.setTranslationY(0);
            } else {
                view.setTranslationY(0);
                mControlBar.setVisibility(View.VISIBLE);
            }
        }
        hideControlBar(true);
    }

    /**
     * Hides the control bar after 3 s, or at once when delay is false. It does nothing when the
     * bar is already hidden or in MODE_2, where the bar stays up. A pending hide is disposed
     * first, so only the latest one fires.
     */
    @SuppressLint("CheckResult")
    private void hideControlBar(boolean delay) {
        if (!isControlBarVisible() || mCurrentWindowMode == ThreeTeeCall.MODE_2) {
            Log.w(TAG, "is give up hide operation");
            return;
        }

        long delayTime = 0;
        if (delay) {
            delayTime = 3;
        }
        if (stopObs != null) {
            stopObs.dispose();
        }
        stopObs = new ApiObserver<Long>() {
            @Override
            public void onNext(Long aLong) {
                View view = mControlBar;
                if (view == null) {
                    Log.w(TAG, "illegal view ");
                    return;
                }
                // Mode and visibility are checked again on firing because they can change during
                // the delay.
                if (mCurrentWindowMode == ThreeTeeCall.MODE_2) {
                    Log.w(TAG, "mode 2 do not hide control bar");
                    return;
                }
                if (!isControlBarVisible()) {
                    return;
                }
                // With no stream shown the bar stays up so the buttons remain reachable. Otherwise
                // the bar and the three small views move down by the bar height, so in MODE_1 the
                // small row takes the bar's place.
                if (getUsedRenderCount() != 0) {
                    view.setVisibility(View.GONE);
                    view.setTranslationY(mControlBarHeight);

                    mVideoView1.setTranslationY(mControlBarHeight);
                    mVideoView2.setTranslationY(mControlBarHeight);
                    mVideoView3.setTranslationY(mControlBarHeight);
                } else {
                    Log.w(TAG, "render count is 0 do not hide it");
                }
            }
        };
        Observable.timer(delayTime, TimeUnit.SECONDS, Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).subscribe(stopObs);
    }

    /**
     * Counts slots that have video, from 0 to 4.
     */
    private short getUsedRenderCount() {
        int n = mVideoViewList.size();
        short ret = 0;
        for (int i = 0; i < n; i++) {
            if (mVideoViewList.get(i).hasVideo()) ret++;
        }
        return ret;
    }

    private ImageView handsfreeBtn;
    private TextView handsfressTxt;

    /**
     * Looks the views up lazily, the same way the Bluetooth handler does, and mirrors the SDK's
     * hands-free state in them.
     */
    private void refreshHandsfreeView() {
        if (handsfressTxt == null) {
            handsfressTxt = (TextView) findViewById(R.id.handsfree_txt);
        }
        if (handsfreeBtn == null) {
            handsfreeBtn = (ImageView) findViewById(R.id.handsfree_btn);
        }
        boolean b = maudio.isHandFree();
        handsfreeBtn.setSelected(b);
        handsfressTxt.setSelected(b);
    }

    private void refreshMuteView(boolean ismute) {
        TextView muteTxt = (TextView) findViewById(R.id.mute_txt);
        ImageView muteBtn = (ImageView) findViewById(R.id.mute_btn);
        muteBtn.setSelected(ismute);
        muteTxt.setSelected(ismute);
    }


    /**
     * stopObs is the pending control-bar hide. isWantToHungUp and isP2PCallerTimeout mark exits
     * that end the call, so finish skips the overlay-permission toast.
     */
    private ApiObserver<Long> stopObs;
    boolean isWantToHungUp = false;
    boolean isP2PCallerTimeout = false;

    @Override
    public void finish() {
        // The full-size view's stream id is read before detachAll clears the views, so the float
        // window can show that stream.
        String videoId = mCanBigVideoView != null ? mCanBigVideoView.getVideoId() : null;
        super.finish();
        overridePendingTransition(0, 0);
        detachAll();
        // From Android M on, an exit that leaves the call running without overlay permission posts
        // a toast, since the float window needs that permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isWantToHungUp && !isP2PCallerTimeout && !Settings.canDrawOverlays(getIBaseActivity().getActivity())) {
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.permission_deny_float_window));
        }
        VoIpManager.getInstance().displayThreeTeeCallFloatWindow(videoId);
    }

    /**
     * Ends the call. It releases every renderer, stops the invite timeout and the phone-state
     * listener, then leaves the room, clears the current call, and stops the ringtone and timer on
     * an io thread. The screen finishes on the main thread whether that work completes, fails or
     * emits.
     */
    public void forceStopVideoCall() {
        for (int i = 0; i < mVideoViewList.size(); i++) {
            mVideoViewList.get(i).getRender().dispose();
        }
        cancelInviteTimeoutTask();
        getIBaseActivity().cancelListenPhoneCall();
        Observable.create((ObservableEmitter<Void> e) -> {
            VoIpManager.getInstance().leaveThreeTeeRoom();
            VoIpManager.getInstance().setThreeTeeCall(null);
            VoIpManager.getInstance().stopRingtone();
            VoIpManager.getInstance().stopTimer();
            e.onComplete();
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .as(bindAutoDispose()).subscribe(new ApiObserver<Void>() {
            @Override
            public void onComplete() {
                finish();
            }

            @Override
            public void onError(Throwable e) {
                finish();
            }

            @Override
            public void onNext(Void aVoid) {
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The screen itself now shows the call, so the call notice is cleared and the float window
        // hidden.
        NoticeManager.getInstance().clearVVCallNotify();
        VoIpManager.getInstance().hideThreeTeeCallFloatWindow(false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // When the screen goes to the background with a call still current, the ongoing-call
        // notice is posted, unless another instance took over.
        if (needDispatchNotice) {
            if (VoIpManager.getInstance().getCurrentThreeTeeCall() != null) {
                String content = ResourceUtils.getString(context, R.string.notice_video_call);
                NoticeManager.getInstance().dispatchVVCallNotify(content, true);
            }
        }
    }


    @Override
    protected void onDestroy() {
        // The invite timeout is bound to the lifecycle; the auto-hide timer is not, so it is
        // disposed here by hand.
        EventBusUtils.unregister(this);
        unregisterReceiver(mHomeClick);
        if (stopObs != null) {
            stopObs.dispose();
        }
        super.onDestroy();
        getIBaseActivity().destroyBlue();
    }

    /**
     * Binds one stream to one slot. A null slot (none free) or an empty id does nothing. The
     * owner's display name becomes the slot's nick label. The id is set on the view before the
     * relayout, because the layout counts views by hasVideo. The call then records the
     * subscription and marks the owner as sending video.
     */
    private void attachRender(T3VideoView render, String videoid) {
        if (render == null || TextUtils.isEmpty(videoid)) {
            Log.w(TAG, "has no free render or empty video id:" + videoid);
            return;
        }
        Log.i(TAG, "has free render:" + render + ",video id:" + videoid);
        Log.i(TAG, "check t3 view (w , h) :(" + render.getWidth() + ",:" + render.getHeight() + ")");
        VideoRenderer rd = render.getRender();
        String ownerName = mvideo.getOwnerName(videoid);
        User user = UserManager.getInstance().getUserInfoByName(ownerName);
        String remarkName = null;
        if (user != null) {
            remarkName = UserNameUtils.getUserDisplayNameWithoutOrgGroup(user);
        }
        render.setVideo(videoid, remarkName);
        mvideo.attachRender(videoid, rd);

        controlVideoViewByVideoCount(getUsedRenderCount());

        ThreeTeeCall call = VoIpManager.getInstance().getCurrentThreeTeeCall();
        if (call == null) {
            Log.w(TAG, "empty call need check code");
            return;
        }
        call.addSubscribedVideoId(videoid, ownerName);
        call.setUserOutputVideo(ownerName, true);
    }

    /**
     * Ignores ids already on screen, so repeated subscribe results do not fill a second slot.
     * Otherwise it takes the first free slot and sets the stream's bitrate arguments to 800000 and
     * 1200000.
     */
    private void attachRender(String videoid) {
        if (getUsedRender().containsKey(videoid)) {
            Log.w(TAG, "had in render list so ignore it");
            return;
        }
        T3VideoView render = getFreeRender();
        mvideo.setVideoBitrate(videoid, 800000, 1200000);
        attachRender(render, videoid);
    }

    /**
     * Disposes the invite timeout only while it is still live. The field keeps the observer
     * afterwards.
     */
    public void cancelInviteTimeoutTask() {
        if (mConferenceInviteTimeOutSub != null && !mConferenceInviteTimeOutSub.isDisposed()) {
            Log.w(TAG, "cancel invite time out task");
            mConferenceInviteTimeOutSub.dispose();
        }
    }

    /**
     * Callback shape for room-scheduling results, carrying the result code and room id.
     */
    public interface JoinResultListener {
        void result(int result, String roomId);
    }

    /**
     * Callback shape for remote video subscribe status.
     */
    public interface OnRemoteVideoStatus {
        public void onVideoSubscribeStatus(boolean isSubed, String fromId);
    }

    private View mColapsoView;
    private View mHandsfreeView;
    private View mVideoCameraView;
    private View mMuteView;
    private ApiObserver<Long> mConferenceInviteTimeOutSub;

    private View mInviteMemberView;

    /**
     * The speaker choice the user last made; restored after a phone call goes idle. Starts as
     * true.
     */
    private boolean isHandFree = true;

    /**
     * After SipCall.INVITE_TIMEOUT seconds the call is stopped. Only the first call creates and
     * starts the timer: the field is never set back to null, so a later call only disposes the
     * running one.
     */
    private void startInviteTimeout() {
        cancelInviteTimeoutTask();
        if (mConferenceInviteTimeOutSub == null) {
            mConferenceInviteTimeOutSub = new ApiObserver<Long>() {
                @Override
                public void onNext(Long aLong) {
                    // Set for every purpose, so finish does not show the overlay toast after a
                    // timeout.
                    isP2PCallerTimeout = true;
                    ThreeTeeCall call = VoIpManager.getInstance().getCurrentThreeTeeCall();
                    // Only a p2p caller is told the callee did not answer and sends a "timeout"
                    // call record; the call is then stopped for everyone.
                    if (call != null && call.isCaller() && call.isP2P()) {
                        getIBaseActivity().showToast(R.string.video_call_not_response);
                        AKCallInfo info = new AKCallInfo();
                        info.setCaller(call.getCaller());
                        info.setCallee(call.getCalleeUsername());
                        info.setCallStatus("timeout");
                        info.setCallType("video_p2p");
                        VoIpManager.getInstance().sendSipCallMessage(info);
                    }
                    forceStopVideoCall();
                }
            };
            Log.i(TAG, "start invite time out task");
            Observable.timer(SipCall.INVITE_TIMEOUT, TimeUnit.SECONDS, Schedulers.io()).
                    observeOn(AndroidSchedulers.mainThread()).as(bindAutoDispose()).subscribe(mConferenceInviteTimeOutSub);
        }
    }

    private void setHandFree(boolean b) {
        isHandFree = b;
    }

    /**
     * 是否挂断电话
     */
    public void hungupCall(View view) {
        isWantToHungUp = true;
        ThreeTeeCall call = VoIpManager.getInstance().getCurrentThreeTeeCall();
        if (call != null && call.isP2P() && call.isCaller()) {
            AKCallInfo info = VoIpManager.getInstance().generateAKCallInfoByThreeTeeCall();
            info.setLength(call.connectedTime);
            if (call.isCalleeEnterRoom()) {
                info.setCallStatus("accepted");
            } else {
                info.setCallStatus("cancel");
            }
            VoIpManager.getInstance().sendSipCallMessage(info);
        }
        forceStopVideoCall();
    }

    /**
     * 是否静音
     */
    public void muteClick(View view) {
        if (!maudio.ismuteMicrophone()) {
            maudio.muteMicrophone();
        } else {
            maudio.unmuteMicrophone();
        }
        refreshMuteView(maudio.ismuteMicrophone());
    }

    /**
     * 点击免提
     */
    public void handsfreeViewClick(View view) {
        // Per its log, a true result means a wired headset is in use, and the speaker toggle is
        // ignored.
        if (getIBaseActivity().getCurrentAudioMode()) {
            Log.d(TAG, "has wireHead,forbidden");
            return;
        }
        // Updates both the SDK and isHandFree, so the phone-idle handler restores the same choice.
        boolean b = maudio.isHandFree();
        if (b) {
            maudio.setHandFree(false);
            setHandFree(false);
        } else {
            setHandFree(true);
            maudio.setHandFree(true);
        }
        refreshHandsfreeView();
    }

    /**
     * Minimising needs overlay permission, because finish hands the call to a float window;
     * without it a hint is shown and the screen stays.
     */
    public void colapsoClick(View view) {
        if (!getIBaseActivity().ownFloatWindowPermission()) {
            getIBaseActivity().showFloatWindowLimitHint();
            return;
        }
        if (checkClick()) {
            finish();
        }
    }

    /**
     * Accepts the incoming call once audio and camera permission are both granted. If either is
     * missing, the prompt for audio (or, when that helper returns false, for camera) asks for
     * both, and on grant runs the same sequence: cancel the timeout, bind SDK state, join, hide
     * the accept button. If both helpers return false, nothing happens.
     */
    @SuppressLint("CheckResult")
    public void acceptCall(View view) {
        if (checkClick()) {
            IBaseActivity activity = getIBaseActivity();
            boolean isAudioPerm =
                    AkeyChatUtils.judgeThePermission(Manifest.permission.RECORD_AUDIO);
            boolean isCameraPerm =
                    AkeyChatUtils.judgeThePermission(Manifest.permission.CAMERA);
            if (isAudioPerm && isCameraPerm) {
                cancelInviteTimeoutTask();
                initMVideo();
                // A non-zero join result is only logged; on success handleJoinSuccess(false)
                // finishes the setup.
                VoIpManager.getInstance().acceptThreeTeeCall((Room.JoinResultListener) result -> {
                    if (result != 0) {
                        Log.w(TAG, "join result=" + result);
                        return;
                    }
                    handleJoinSuccess(false);
                }, new WeakReference<>(this));
                handleAcceptBtnInvisible();
            } else if (AkeyChatUtils.handlePermissionDenied(activity, ResourceUtils.getString(context, R.string.boxtalk_request_audio,
                    AKApplication.getAppName()), Manifest.permission.RECORD_AUDIO, true)) {
                activity.getRxPermissions().request(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA).subscribe(granted -> {
                    // Flags under the permission names are written to MMKV as false on these
                    // paths.
                    AccountManager2.getInstance().getMMKV().putBoolean(Manifest.permission.CAMERA, false);
                    if (granted) {
                        cancelInviteTimeoutTask();
                        initMVideo();
                        VoIpManager.getInstance().acceptThreeTeeCall((Room.JoinResultListener) result -> {
                            if (result != 0) {
                                Log.w(TAG, "join result=" + result);
                                return;
                            }
                            handleJoinSuccess(false);
                        }, new WeakReference<>(this));
                        handleAcceptBtnInvisible();
                    } else {
                        AccountManager2.getInstance().getMMKV().putBoolean(Manifest.permission.RECORD_AUDIO, false);
                    }
                });
            } else if (AkeyChatUtils.handlePermissionDenied(activity, ResourceUtils.getString(context, R.string.boxtalk_request_camera,
                    AKApplication.getAppName()), Manifest.permission.CAMERA, true)) {
                activity.getRxPermissions().request(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO).subscribe(granted -> {
                    if (granted) {
                        cancelInviteTimeoutTask();
                        initMVideo();
                        VoIpManager.getInstance().acceptThreeTeeCall((Room.JoinResultListener) result -> {
                            if (result != 0) {
                                Log.w(TAG, "join result=" + result);
                                return;
                            }
                            handleJoinSuccess(false);
                        }, new WeakReference<>(this));
                        handleAcceptBtnInvisible();
                    } else {
                        AccountManager2.getInstance().getMMKV().putBoolean(Manifest.permission.CAMERA, false);
                    }
                });
            }
        }
    }

    private void handleAcceptBtnInvisible() {
        mAccept.setVisibility(View.GONE);
    }

    /**
     * In MODE_2, a tap on any tile other than the full-size one first swaps that tile into it;
     * every tap then schedules a hide and returns to MODE_1. In MODE_1, a view wider than half the
     * screen, i.e. the full-size one, toggles the control bar; a small view swaps with the
     * full-size view, debounced.
     */
    public void videoViewClick(View view) {
        if (mCurrentWindowMode == ThreeTeeCall.MODE_2) {
            Log.w(TAG, "mode 2 do not response for click event");
            if (view != mCanBigVideoView) {
                switchVideoRender((T3VideoView) view);
            }
            hideControlBar(true);
            windowModeSwitch();
            return;
        } else if (view.getWidth() > (mScreenWidth >> 1)) {
            if (isControlBarVisible()) {
                hideControlBar(false);
            } else {
                displayControlBar();
            }
            return;
        }
        if (!checkClick()) {
            return;
        }
        Log.i(TAG, "do video click window");
        switchVideoRender((T3VideoView) view);
        hideControlBar(true);
    }

    /**
     * Accepts a click only when at least 100 ms have passed since the last accepted one.
     */
    private boolean checkClick() {
        if (System.currentTimeMillis() - mClickTime < 100) {
            return false;
        }
        mClickTime = System.currentTimeMillis();
        return true;
    }

    /**
     * 取消订阅
     */
    private void unsubscribeVideo(Device device) {
        // Screen windows and cameras are unsubscribed through their own SDK object, then the slot
        // is freed.
        if (device instanceof MScreen.ScreenWindow) {
            mscreen.unsubscribe(device.getId());
        } else {
            mvideo.unsubscribe(device.getId());
        }
        detachRender(device.getId());
    }

    /**
     * Scans from the end of the list, so the small views come before index 0. It is called after
     * the full-size view was emptied, so it returns the last busy small view.
     */
    private T3VideoView getBusyVideoViewExceptForBigView() {
        for (int i = mVideoViewList.size() - 1; i >= 0; i--) {
            T3VideoView item = mVideoViewList.get(i);
            if (item.hasVideo()) {
                return item;
            }
        }
        return null;
    }

    /**
     * Unbinds a slot: the stream is detached, the call's records are updated, the id is cleared
     * and the layout is redone. An empty slot is left as is.
     */
    private void detachVideoView(T3VideoView item) {
        if (!item.hasVideo()) {
            return;
        }
        mvideo.detachRender(item.getRender());
        ThreeTeeCall call = VoIpManager.getInstance().getCurrentThreeTeeCall();
        if (call != null) {
            String video = item.getVideoId();
            call.removeSubscribedVideoId(video);
            call.setUserOutputVideo(mvideo.getOwnerName(video), false);
        } else {
            Log.w(TAG, "empty call need check code");
        }
        item.getRender().setCallbacks(null);
        item.setVideo(null, null);
        controlVideoViewByVideoCount(getUsedRenderCount());
    }

    /**
     * Swaps the streams of a slot and the full-size view by detaching both and attaching each with
     * the other's id. If one side was empty, its empty id attaches nothing, so the stream just
     * moves.
     */
    private void switchVideoRender(T3VideoView view) {
        if (view == null) {
            Log.w(TAG, "item is null");
            return;
        }
        String videoId1 = view.videoId;
        String videoId2 = mCanBigVideoView.videoId;
        detachVideoView(view);
        detachVideoView(mCanBigVideoView);
        attachRender(mCanBigVideoView, videoId1);
        attachRender(view, videoId2);
    }

    /**
     * With no stream shown nothing changes. Entering MODE_2 shows the bar, which then stays
     * because hides are skipped in MODE_2, and shows the nick on the full-size view since it
     * becomes a tile. Returning to MODE_1 hides the bar at once. The mode is saved on the call and
     * the layout redone.
     */
    private void windowModeSwitch() {
        if (getUsedRenderCount() == 0) {
            Log.w(TAG, "that's funny");
            return;
        }
        if (mCurrentWindowMode == ThreeTeeCall.MODE_1) {
            mCurrentWindowMode = ThreeTeeCall.MODE_2;
            mWindowSwitch.setVisibility(View.GONE);
            displayControlBar();
            mCanBigVideoView.displayNick();
        } else if (mCurrentWindowMode == ThreeTeeCall.MODE_2) {
            mCurrentWindowMode = ThreeTeeCall.MODE_1;
            mCanBigVideoView.hideNick();
            mWindowSwitch.setVisibility(View.VISIBLE);
            hideControlBar(false);
        }
        ThreeTeeCall call = VoIpManager.getInstance().getCurrentThreeTeeCall();
        if (call != null) {
            call.setWindowMode(mCurrentWindowMode);
        }
        controlVideoViewByVideoCount(getUsedRenderCount());
    }

    public void videoCameraOnOffSwitch(View view) {
        if (!checkClick()) {
            return;
        }
        openCloseLocalCamera();
    }

    /**
     * Toggles local camera publishing and returns the new on state. Publishing uses the camera
     * type from N2MSetting. Turning the camera off also brings the control bar up. The mixer data
     * format option is set to NV21 on every toggle.
     */
    private boolean openCloseLocalCamera() {
        boolean isOpenCamera;
        room.setOption(Room.Option.ro_video_mixerdata_callback_format, "NV21");
        if (mvideo.ispublishedLocalCamera()) {
            mvideo.unpublishLocalCamera();
            isOpenCamera = false;
            displayControlBar();
        } else {
            mvideo.publishLocalCamera(N2MSetting.getInstance().getCurrCameraType());
            isOpenCamera = true;
        }
        refreshVideoCameraView(isOpenCamera);
        return isOpenCamera;
    }

    /**
     * Opens or closes the mic and returns true when it ends up closed, which is what the mute view
     * shows.
     */
    private boolean openCloseLocalMicrophone() {
        boolean ismute;
        if (maudio.isOpenMicrophone()) {
            maudio.closeMicrophone();
            ismute = true;
        } else {
            maudio.openMicrophone();
            ismute = false;
        }
        refreshMuteView(ismute);
        return ismute;
    }

    /**
     * Selected means the camera is on. Turning off shows the control bar, so onResume with the
     * camera off shows it as well.
     */
    private void refreshVideoCameraView(boolean isOn) {
        TextView muteTxt = (TextView) findViewById(R.id.voip_camera_txt);
        View muteBtn = mVideoCameraView;
        muteTxt.setSelected(isOn);
        muteBtn.setSelected(isOn);
        if (!isOn) {
            displayControlBar();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AKSipCallEvent event) {
        String peer = null;
        ThreeTeeCall call = VoIpManager.getInstance().getCurrentThreeTeeCall();
        if (call != null) {
            User user = UserManager.getInstance().getUserInfoByName(call.getCaller());
            if (user != null) {
                peer = UserNameUtils.getUserDisplayNameWithoutOrgGroup(user);
            }
        }
        switch (event.getType()) {
            case 1: {
                // Events for another room are ignored.
                if (call == null || !call.getRoomId().equals(event.callId)) {
                    Log.w(TAG, "a not current call,other id:" + event.callId);
                    return;
                }
                // value1 is "mic currently on" and value2 is "mic requested on"; XOR is true when
                // they differ. For example, with the mic on and a request for off, the mute view's
                // click handler is triggered to mute, and a callee sees the audio-control hint.
                boolean value1 = !maudio.ismuteMicrophone();
                boolean value2 = event.value;
                Log.i(TAG, "check-audio:" + event.value + "," + maudio.ismuteMicrophone() + ",==:" + (value1 ^ value2));
                if (maudio != null && (value1 ^ value2)) {
                    mMuteView.performClick();
                    // Callers get no toast for control changes.
                    if (call.isCaller()) {
                        Log.w(TAG, "i'm caller ignore a toast");
                        return;
                    }
                    String hint;
                    if (value1) {
                        hint = String.format(ResourceUtils.getString(context, R.string.x_voip_audio_ctrl_hint), peer);
                    } else {
                        hint = String.format(ResourceUtils.getString(context, R.string.x_voip_audio_resume_ctrl_hint), peer);
                    }
                    if (!TextUtils.isEmpty(peer)) {
                        getIBaseActivity().showToast(hint);
                    }
                }
            }
            break;
            case 2: {
                Log.i(TAG, "check-video:" + event.value + "," + mvideo.ispublishedLocalCamera() + ",==:" + (event.value == mvideo.ispublishedLocalCamera()));
                if (call == null || !call.getRoomId().equals(event.callId)) {
                    Log.w(TAG, "v not current call,other id:" + event.callId);
                    return;
                }
                // When the requested camera state differs from the published state, the camera
                // view's click handler is triggered; the hint depends on whether video was turned
                // on or off.
                if (mvideo != null && (event.value != mvideo.ispublishedLocalCamera())) {
                    mVideoCameraView.performClick();
                    if (call.isCaller()) {
                        Log.w(TAG, "i'm caller ignore v toast");
                        return;
                    }
                    String hint;
                    if (event.value) {
                        hint = String.format(ResourceUtils.getString(context, R.string.x_voip_video_resume_ctrl_hint), peer);
                    } else {
                        hint = String.format(ResourceUtils.getString(context, R.string.x_voip_video_ctrl_hint), peer);
                    }
                    if (!TextUtils.isEmpty(peer)) {
                        getIBaseActivity().showToast(hint);
                    }
                }
            }
            break;
            case 3: {
                if (call == null || !call.getRoomId().equals(event.callId)) {
                    Log.w(TAG, "not current call,other id:" + event.callId);
                    return;
                }
                // The removal toast goes through EventBus because this screen is already
                // finishing.
                forceStopVideoCall();
                if (call.isCaller()) {
                    Log.w(TAG, "i'm caller ignore a  toast");
                    return;
                }
                if (!TextUtils.isEmpty(peer)) {
                    String hint = String.format(ResourceUtils.getString(context, R.string.x_voip_kick_hint), peer);
                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(hint));
                }
            }
            break;
            // Types 5, 6 and 7 show their reason and call finish directly rather than
            // forceStopVideoCall.
            case 6: {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(ResourceUtils.getString(context, R.string.server_error_try_later)));
                finish();
            }
            break;
            case 5: {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(ResourceUtils.getString(context, R.string.offline_pls_try_later)));
                finish();
            }
            break;

            case 7: {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(ResourceUtils.getString(context, R.string.call_timeout)));
                finish();
            }
            break;

            case 9: {
                // Hangs up once for the matching room; isWantToHungUp prevents a repeat.
                if (call != null && call.getRoomId().equals(event.callId) && !isWantToHungUp) hungupCall(null);
            }
            break;

            default:
        }
    }

    /**
     * Subscribes screen windows first, then cameras, and stops after three devices; subscribeVideo
     * itself returns when no slot is free.
     */
    private void defaultSelectVideo4Show() {
        List<MScreen.ScreenWindow> pubScreens = mscreen.getPublishedScreens();
        List<MVideo.Camera> pubCameras = mvideo.getPublishedCameras();

        List<Device> devices = new LinkedList<>();
        devices.addAll(pubScreens);
        devices.addAll(pubCameras);
        if (devices.isEmpty()) {
            return;
        }
        int i = 0;
        for (Device device : devices) {
            Log.i(TAG, "show item:" + i + ",id:" + device.getId());
            subscribeVideo(device);
            if (++i >= 3) {
                break;
            }
        }
    }

    /**
     * Does nothing when all slots are busy. The own device is attached at once as a local preview.
     * Remote devices are only subscribed; the listener's onSubscribeResult attaches them later.
     */
    private void subscribeVideo(Device device) {
        if (!hasFreeRender()) {
            return;
        }
        if (mvideo.isSelfDevice(device.getId())) {
            attachRender(device.getId());
            Log.i(TAG, "is self device:" + device.getId());
            return;
        }
        Log.i(TAG, "is not self device:" + device.getId());
        if (device instanceof MScreen.ScreenWindow) {
            Log.i(TAG, "is MScreen.ScreenWindow:" + device.getId());
            mscreen.subscribe(device.getId());
        } else {
            Log.i(TAG, "is not MScreen.ScreenWindow:" + device.getId());
            mvideo.subscribe(device.getId());
        }
    }

    /**
     * After freeing the slot, if it was the full-size view, the last busy small view is moved into
     * it so the big area is not left empty.
     */
    private void detachRender(String videoid) {
        T3VideoView item = getRenderByVideoId(videoid);
        if (item == null) {
            return;
        }
        detachVideoView(item);
        if (item == mCanBigVideoView) {
            T3VideoView newBigItem = getBusyVideoViewExceptForBigView();
            if (newBigItem != null) {
                switchVideoRender(newBigItem);
            }
        }
    }

    /**
     * Finds the busy slot showing this id; null when none shows it.
     */
    private T3VideoView getRenderByVideoId(String videoId) {
        int n = mVideoViewList.size();
        T3VideoView item;
        for (int i = 0; i < n; i++) {
            item = mVideoViewList.get(i);
            if (item.hasVideo() && item.getVideoId().equals(videoId)) {
                return item;
            }
        }
        return null;
    }

    /**
     * index counts only views that have video. For [big (video), v1 (empty), v2 (video), v3
     * (video)], index 1 returns v2. Out-of-range returns null.
     */
    private T3VideoView getValidVideoView(int index) {
        T3VideoView ret = null;
        int realIndex = 0, listSize = mVideoViewList.size();
        for (int i = 0; i < listSize; i++) {
            T3VideoView view = mVideoViewList.get(i);
            if (view.hasVideo()) {
                if (index == realIndex) {
                    ret = view;
                    break;
                }
                realIndex++;
            }
        }
        return ret;
    }

    /**
     * The map runs on the subscribing thread during subscribe, so the call's subscribed streams
     * are detached before this returns when called from the main thread; nothing is done without a
     * call or mvideo.
     */
    private void detachAll() {
        Observable.just("make-sure-in-main-thread").map(new Function<String, Object>() {
            @Override
            public Object apply(String s) throws Exception {
                ThreeTeeCall call = VoIpManager.getInstance().getCurrentThreeTeeCall();
                if (call != null && mvideo != null) {
                    for (String videoId : call.getSubscribedIdList()) {
                        Log.i(TAG, "is self:" + mvideo.isSelfDevice(videoId) + "," + videoId);
                        detachRender(videoId);
                    }
                }
                return s;
            }
        }).observeOn(AndroidSchedulers.mainThread()).as(bindAutoDispose()).subscribe();
    }

    /**
     * The popup is built once and kept by getIBaseActivity, so its listeners keep the call
     * captured when it was built. Invite and video management are offered to the caller only. The
     * subscribe item opens VideoSubscribeActivity with request code 28.
     */
    private void popupWindow() {
        ThreeTeeCall call = VoIpManager.getInstance().getCurrentThreeTeeCall();
        if (call == null) {
            Log.w(TAG, "current call is null");
            return;
        }
        PopupWindow popupWindow = getIBaseActivity().getPopupWindow();
        if (popupWindow == null) {
            int popShowHeight = (ScreenUtils.screenHeight() - ScreenUtils.getStatusBarHeight(this));
            View view = getLayoutInflater().inflate(R.layout.video_conf_popup_layout, null);
            ViewCompat.setElevation(view, 10.0f);
            popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, popShowHeight, true); //创建PopupWindow实例
            getIBaseActivity().initPopup(view, popupWindow);
            popupWindow.setTouchable(true);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources()));   //点击外部关闭

            View inviteOperation = view.findViewById(R.id.tv_invite);       //邀请
            view.findViewById(R.id.pop_parent).setOnClickListener(v -> getIBaseActivity().dismissPopup());

            View videoManage = view.findViewById(R.id.tv_video_manage);
            if (call.isCaller()) {
                inviteOperation.setOnClickListener(view1 -> {
                    AkeyChatUtils.startVoIPInviteActivity(this, call.getSimpleName());
                    getIBaseActivity().dismissPopup();
                });
                videoManage.setOnClickListener(view1 -> {
                    getIBaseActivity().dismissPopup();
                    startActivity(new Intent(ThreeTeeCallActivity.this, SipConferenceManageActivity.class));
                });
            } else {
                inviteOperation.setVisibility(View.GONE);
                videoManage.setVisibility(View.GONE);
            }

            final View view1 = view.findViewById(R.id.tv_subscribe);
            view.setOnClickListener(v -> getIBaseActivity().dismissPopup());      //弹出层点击空白处消失
            view1.setOnClickListener(v -> {
                getIBaseActivity().dismissPopup();
                startActivityForResult(new Intent(this, VideoSubscribeActivity.class), 28);
            });
        }

        popupWindow.setAnimationStyle(0);
        // From Android N on, the popup view is padded down by the button height before showing as
        // a drop-down.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            int verticalOffset = mVideoManageBtn.getHeight();
            getIBaseActivity().getPopupView().setPadding(0, verticalOffset, 0, 0);
        }
        popupWindow.showAsDropDown(mVideoManageBtn, 0, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // 28 is the request code used by the popup's subscribe item; the chosen owner names
            // arrive under "names_key".
            if (requestCode == 28) {
                ArrayList<String> namelist = data.getStringArrayListExtra("names_key");
                handleSelectedVideoList(namelist);
            }
        }
    }

    /**
     * Makes the slots show the chosen owners. Owner names map to their published camera ids. Names
     * already subscribed keep their streams, every slot not showing one of those is cleared, and
     * the new ids fill the cleared slots in order, stopping when there are more ids than cleared
     * slots. A name with no published camera maps to null, which attachRender skips.
     */
    private void handleSelectedVideoList(ArrayList<String> namelist) {
        if (mvideo == null) {
            Log.w(TAG, "mvideo is null");
            return;
        }
        ThreeTeeCall call = VoIpManager.getInstance().getCurrentThreeTeeCall();
        if (call == null) {
            Log.w(TAG, "call is null do not handle it");
            return;
        }
        ArrayList<String> subscribed = new ArrayList<>();
        ArrayList<String> unsubscribe = new ArrayList<>();
        HashMap<String, String> bindRe = new HashMap<>();
        List<MVideo.Camera> videoList = mvideo.getPublishedCameras();
        for (MVideo.Camera v : videoList) {
            bindRe.put(mvideo.getOwnerName(v.getId()), v.getId());
        }
        for (int i = 0; i < namelist.size(); i++) {
            String name = namelist.get(i);
            if (call.isSubscribedByName(name)) {
                subscribed.add(bindRe.get(name));
            } else {
                unsubscribe.add(bindRe.get(name));
            }
        }

        ArrayList<T3VideoView> detachs = getDeprecatedVideoView(subscribed);
        for (T3VideoView view : detachs) {
            if (!TextUtils.isEmpty(view.getVideoId())) {
                detachRender(view.getVideoId());
            }
        }
        // When every chosen name was already subscribed, no slot gets a new stream.
        if (unsubscribe.size() == 0) {
            Log.w(TAG, "all repeat ignore");
            return;
        }
        int detachCount = detachs.size();
        for (int i = 0; i < unsubscribe.size(); i++) {
            if (i >= detachCount) {
                Log.w(TAG, "illegal sub count");
                break;
            }
            attachRender(detachs.get(i), unsubscribe.get(i));
        }
    }

    private boolean hasFreeRender() {
        return getFreeRender() != null;
    }

    /**
     * Returns, in slot order with the full-size view first, every view whose current id is not in
     * the list, empty views included.
     */
    public ArrayList<T3VideoView> getDeprecatedVideoView(ArrayList<String> current) {
        ArrayList<T3VideoView> ret = new ArrayList<>();
        if (!current.contains(mCanBigVideoView.getVideoId())) {
            ret.add(mCanBigVideoView);
        }
        if (!current.contains(mVideoView1.getVideoId())) {
            ret.add(mVideoView1);
        }
        if (!current.contains(mVideoView2.getVideoId())) {
            ret.add(mVideoView2);
        }
        if (!current.contains(mVideoView3.getVideoId())) {
            ret.add(mVideoView3);
        }
        return ret;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FinishOtherSameNameActivityEvent event) {
        // Sent by a newer instance opened from the notification; the older one finishes without
        // posting the notice.
        if (event.getActivity() != this) {
            this.needDispatchNotice = false;
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BluetoothConnectedEvent event) {
        // Only the hands-free button and label are deselected; the SDK's hands-free state is not
        // changed here.
        if (handsfreeBtn == null) {
            handsfreeBtn = (ImageView) findViewById(R.id.handsfree_btn);
        }
        if (handsfressTxt == null) {
            handsfressTxt = (TextView) findViewById(R.id.handsfree_txt);
        }
        handsfreeBtn.setSelected(false);
        handsfressTxt.setSelected(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEventMainThread(GroupNameEvent groupNameEvent) {
        // The sticky event is removed so it is handled once. A group whose simple name starts with
        // the current call's simple name ends the call.
        EventBus.getDefault().removeStickyEvent(groupNameEvent);
        ThreeTeeCall currentCall = VoIpManager.getInstance().getCurrentThreeTeeCall();
        if (currentCall != null && !TextUtils.isEmpty(currentCall.getSimpleName()) && groupNameEvent.getGroupSimpleName().startsWith(currentCall.getSimpleName())) {
            Log.i(TAG, "FinishCallByTips " + currentCall.getSimpleName() + "**" + groupNameEvent.getGroupSimpleName());
            hungupCall(null);
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back behaves like tapping mColapsoView's click handler instead of the default finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            mColapsoView.performClick();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only the purpose and the UI are refreshed; initVariables does not run again.
        mPurpose = intent.getStringExtra("purpose");
        Log.i(TAG, "on new intent,purpose:" + mPurpose);
        refreshUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Buttons are synced with the SDK state whenever the screen returns.
        if (maudio != null)
            refreshMuteView(maudio.ismuteMicrophone());
        if (mvideo != null)
            refreshVideoCameraView(mvideo.ispublishedLocalCamera());
    }

    @Override
    public void startCreateAnimation() {
        // Only incoming and restored calls play the opening animation; outgoing calls open without
        // it.
        if (ActionConstants.incomingVideoCallPurpose.equals(mPurpose) || ActionConstants.restorePurpose.equals(mPurpose)) {
            super.startCreateAnimation();
        }
    }


}
