/*
 * Runs the full-screen call screen for point-to-point and conference SIP calls. The call itself is
 * held by the VoIpManager singleton, and nearly every method reads the current SipCall again
 * instead of caching it. onCreate works out the call kind from the start_purpose extra and binds
 * the views. refreshUI then picks the layout and, for an outgoing p2p call with no SipCall yet,
 * sends a VoIP invite. Progress then arrives as EventBus events, mostly AKSipCallEvent, which
 * update the state text, member grid, mute and camera controls, or close the screen. The
 * normalFinish, isTerminateCall and inFinishing flags set on the way decide in onDestroy whether
 * the SIP session is hung up or handed to a floating call window.
 */
package org.pjsip.pjsua2.app;

import ak.application.AKApplication;
import ak.im.module.Group;
import ak.im.module.IQException;
import ak.im.module.User;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.ui.activity.ActivitySupport;
import ak.im.ui.activity.UserListActivity;
import ak.im.ui.view.RippleBackgroundView;
import ak.im.uitls.AKCCheckPoint;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.ValueConvertUtils;
import ak.im.utils.EventBusUtils;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.im.utils.ScreenUtils;
import ak.im.utils.StringUtils;
import ak.smack.ClearRecordStanza;
import ak.view.AKeyDialog;
import ak.view.CircleImageView;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.asim.protobuf.Akeychat;

import io.reactivex.Observable;

import ak.im.utils.EmojiHandler;

import io.reactivex.schedulers.Schedulers;

import io.reactivex.android.schedulers.AndroidSchedulers;

import ak.im.event.BluetoothConnectedEvent;
import ak.im.event.DescriptionEvent;
import ak.im.event.CallNormalFinishEvent;
import ak.im.event.FinishConferenceEvent;
import ak.im.event.GroupNameEvent;
import ak.im.event.ToggleLocalMuteEvent;
import ak.im.event.RemoveCallPartiesEvent;
import ak.im.event.ToastEvent;
import ak.im.event.UserWrapper;
import ak.im.event.VoIPNotReadyEvent;

import ak.im.res.BroadcastHelper;
import ak.im.R;

import ak.im.ui.view.ViewWrapper;

import ak.im.utils.UserNameUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jivesoftware.smack.XMPPConnection;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.VideoWindowHandle;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_role_e;

import kotlin.jvm.functions.Function1;

import ak.im.net.ApiObserver;

/**
 * Implements the TextureView listener so the pjsip remote video window is attached when the
 * texture appears and detached when it goes away. Implements ProximityDirector so
 * CallSensorManager can ask whether sensor tracking should be active and report when the wake lock
 * should change.
 */
public class CallActivity extends ActivitySupport implements TextureView.SurfaceTextureListener, CallSensorManager.ProximityDirector
{

    /**
     * Extra key that mHomeClick reads from close-system-dialogs broadcasts; of the reason values,
     * only the home-key one leads to any action.
     */
    private final static String SYSTEM_DIALOG_REASON_KEY = "reason";
    private final static String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
    private final static String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
    private  String TAG = "VOIP-CallActivity";
    /**
     * Intent extra name read in onCreate. When the extra is false, the collapse button is hidden
     * and the back key is consumed without collapsing the call.
     */
    public static String showFloat = "showFloat";
    private TextureView mRemoteSurface;
    private TextureView mPreviewSurface;
    private RelativeLayout mRootView;
    private TextView mTimerTxt;
    TextView mStateTextView;
    private TextView mTitleTxt;
    private View mInviteMemberView;
    private View mHandsfreeView;
    private View mMuteView;
    private ImageView mVideoManageBtn;
    private TextView mVideoCallees;
    private CircleImageView mAvatar;
    private RippleBackgroundView mRippleView;
    private TextView mNicknameTxt;
    //    this is audio conf
    private RecyclerView mRecyclerAudioMember;
    /**
     * Created on the first accept of an audio conference. Once it exists, onResume, member events
     * and the periodic MCU query push the in-room party list into it, and onResume treats a
     * missing SipCall as a conference that has ended.
     */
    private RecyclerAdapter mAudioMemberAdapter;


    /**
     * Non-null only while the local camera preview is live in mPreviewSurface. refreshPreviewVideo
     * creates it and marks it active; it is deactivated and dropped when the call is a conference
     * or stops sending video.
     */
    private VideoPreviewHandler previewHandler;
    private CallSensorManager proximityManager;

    /**
     * True for the three p2p start purposes and for any current call that is not a conference. It
     * selects the p2p or MCU account for camera orientation, the hang-up path in
     * forceStopSipSession, and which control bar layout is shown.
     */
    private boolean isP2PCall = false;
    /**
     * Set in onCreate from the call_type_key extra. It chooses which timer view initView binds and
     * the invite type sent by sendVoIPInvite.
     */
    private boolean isVideo = false;
    private PowerManager localPowerManager = null;
    /**
     * Built in initVariables. It is acquired and released as the proximity director requests, and
     * onStop releases it after turning reference counting off.
     */
    private PowerManager.WakeLock localWakeLock = null;
    /**
     * When true at onDestroy, terminateSipSession runs instead of handing the call to the float
     * window. Hang-up and the invite timeout set it; collapsing clears it.
     */
    private boolean isTerminateCall = false;
    /**
     * Passed straight to the VoIpManager hang-up methods; the invite timer sets it, and so does a
     * manual hang-up.
     */
    private boolean isInviteTimeout = false;
    /**
     * Observer of the pending invite timer; disposing it through cancelInviteTimeoutTask keeps its
     * onNext from ever finishing the screen.
     */
    private ApiObserver<Long> mConferenceInviteTimeOutSub;
    /**
     * Caller and callee names. They come from the live SipCall when one exists, otherwise from the
     * call_er_key and call_ee_key extras. Most methods compare mCallerUsername with the logged-in
     * username to decide whether this device placed the call.
     */
    private String mCalleeUsername;
    private String mCallerUsername;
    /**
     * Loudspeaker label and button. initView binds either the p2p or the conference ids; later
     * handlers fall back to the conference ids if these are still null.
     */
    private TextView handsfressTxt;
    private ImageView handsfreeBtn;
    /**
     * True only between onStart and onStop. shouldActivateProximity returns it, so the sensor
     * manager only engages while the screen is visible.
     */
    private boolean isNeedDetectSensor = false;
    /**
     * Child index at which videoViewClick puts back into mRootView the surface that has just
     * become the small window.
     */
    private int mSmallWindowViewIndex = 1;
    private String mPurpose;
    /**
     * Set after the first refreshViewAfterAccept pass, so the timer view is registered and the
     * timer started at most once per screen even when accept refreshes repeat.
     */
    private boolean isConfirmed = false;
    /**
     * Set in finish() and reset in onCreate. refreshUI returns at once while it is set, so no
     * views are rebuilt on a closing screen.
     */
    private boolean inFinishing = false;
    /**
     * Leave-or-end dialog for the conference caller; it is inflated once and shown again on later
     * presses.
     */
    private AKeyDialog dialog;
    /**
     * Hang-up control inside the conference bar, shown only after a conference has media.
     */
    private View conferenceHangupView;

    /**
     * Disposing the observer cancels the pending timer so its onNext never runs; a null or already
     * disposed observer is left as it is.
     */
    private void cancelInviteTimeoutTask()
    {
        if (mConferenceInviteTimeOutSub != null && !mConferenceInviteTimeOutSub.isDisposed())
        {
            mConferenceInviteTimeOutSub.dispose();
        }
    }

    /**
     * One-second debounce shared by every button through mClickTime. A click at t=0 passes and
     * stores 0. One at 800 ms is refused without moving the stamp. One at 1000 ms passes, because
     * 1000 - 0 is not below 1000.
     */
    private boolean checkClick()
    {
        long time = System.currentTimeMillis();
        if (time - mClickTime < 1000)
        {
            return false;
        }
        mClickTime = time;
        return true;
    }

    /**
     * Gives the conference caller three choices. Leave reports a Leave action for this user and
     * hangs up. End kicks every non-caller party and then hangs up. The third just closes the
     * dialog. The dialog and its listeners are built only when dialog is null, so the lambdas use
     * the SipCall given on that first call; later calls only show it again on the UI thread.
     */
    private void confCallerQuitSelection(SipCall sipCall)
    {
        if (dialog == null)
        {
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_for_audio_conf, null);
            dialog = new AKeyDialog(this);
            dialog.setView(view).setViewWidth(236).setCanceledOnTouchOutside(true).show();
            view.findViewById(R.id.btn_1).setOnClickListener(click ->
            {
                Log.w(TAG, "normal quit the conference.");
                VoIpManager.getInstance().updateConferenceList(sipCall.akeyCallId, AccountManager2.getInstance().getUsername(), Akeychat.McuActionType.Leave);
                normalHangupCall(sipCall);
                dialog.dismiss();
            });
            view.findViewById(R.id.btn_2).setOnClickListener(click ->
            {
                Log.w(TAG, "stop the entire conference");
                stopConference();
                normalHangupCall(sipCall);
                dialog.dismiss();
            });
            view.findViewById(R.id.btn_3).setOnClickListener(click -> dialog.dismiss());
        }
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                dialog.show();
            }
        });

    }

    /**
     * Adds the u prefix to the callee name when it is missing: 1234 becomes u1234, u1234 stays as
     * it is, and null stays null.
     */
    private void correctCalledName()
    {
        if (mCalleeUsername != null && !mCalleeUsername.startsWith("u"))
        {
            mCalleeUsername = "u" + mCalleeUsername;
        }
    }

    /**
     * Works as a toggle. If the bar counts as visible, it only schedules a delayed hide.
     * Otherwise, when the bar's y equals the screen height (where hideControlBar parks it), it
     * slides up over 500 ms until its bottom meets the screen bottom, and the state text gives way
     * to the timer. It then arms the three-second auto hide, which hideControlBar skips for audio
     * calls.
     */
    private void displayControlBar()
    {
        if (isControlBarVisible)
        {
            hideControlBar(true);
            return;
        }
        View view = findViewById(R.id.voip_control_bar);
        if (view == null)
        {
            Log.w(TAG, "empty view");
            return;
        }
        float y = view.getY();
        int heightPixels = getIBaseActivity().getScreenHeight();
        // Kept at zero, so the test is y equal to screen height and the target is screen height
        // minus bar height; for example 1920 - 300 = 1620.
        int statusBarHeight = 0;
        boolean isEqual = heightPixels - statusBarHeight == y;
        Log.i(TAG, "before display control bar check y:" + y + ",screen-h:" + heightPixels + ",status bar height:" + statusBarHeight + ",is equal:" + isEqual);
        if (isEqual)
        {
            ObjectAnimator animator = ObjectAnimator.ofFloat(view, "Y", y, statusBarHeight + heightPixels - view.getHeight());
            animator.setDuration(500);
            animator.start();
            mStateTextView.setVisibility(android.view.View.GONE);
            mTimerTxt.setVisibility(View.VISIBLE);
        }
        hideControlBar(true);
    }

    /**
     * Hangs up through the p2p or the conference method of VoIpManager and closes the screen.
     * Setting normalFinish first keeps onDestroy from opening the float window for a call that no
     * longer exists. The second argument goes through as the caller flag; normalHangupCall fills
     * it with its cancel decision.
     */
    private void forceStopSipSession(String calleeUserName, boolean isCaller)
    {
        if (isP2PCall)
        {
            VoIpManager.getInstance().hungUpNewSipCall(calleeUserName, isInviteTimeout, isCaller);
        }
        else
        {
            VoIpManager.getInstance().hungUpSipCall(calleeUserName, isInviteTimeout, isCaller);
        }
        normalFinish = true;
        finish();
    }

    private void handleAcceptBtnInvisible()
    {
        mAccept.setVisibility(android.view.View.GONE);
    }

    /**
     * Last rotation sent to the capture device; -1 lets the first orientation event through.
     */
    private int lastRotation = -1;

    /**
     * Turns the display rotation into the orientation value that pjsip's video device manager
     * takes, and applies it to the default capture device. That device belongs to the p2p account
     * for p2p calls or to the MCU account for conferences. A rotation equal to the last one
     * returns early. Exceptions from the native layer are only printed, so an orientation failure
     * never ends the call.
     */
    private void handleOrientationChanged(int rotation)
    {
        if (lastRotation == rotation)
        {
            return;
        }
        lastRotation = rotation;
        Log.i(TAG, "Device orientation changed: " + rotation);
        int pjCamOrient = 0;
        switch (rotation)
        {
            case Surface.ROTATION_0:
                pjCamOrient = 4;
                break;
            case Surface.ROTATION_90:
                pjCamOrient = 1;
                break;

            case Surface.ROTATION_180:
                pjCamOrient = 2;
                break;

            case Surface.ROTATION_270:
                pjCamOrient = 3;
                break;
        }


        //设置摄像头采集图像方向
        if (VoIpManager.ep != null && VoIpManager.getInstance().getmAccount() != null && isP2PCall)
        {
            try
            {
                int cap_dev = VoIpManager.getInstance().getmAccount().cfg.getVideoConfig().getDefaultCaptureDevice();
                VoIpManager.ep.vidDevManager().setCaptureOrient(cap_dev, pjCamOrient, true);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else if (VoIpManager.ep != null && VoIpManager.getInstance().getmMcuAccount() != null && !isP2PCall)
        {
            try
            {
                int cap_dev = VoIpManager.getInstance().getmMcuAccount().cfg.getVideoConfig().getDefaultCaptureDevice();
                VoIpManager.ep.vidDevManager().setCaptureOrient(cap_dev, pjCamOrient, true);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the last SIP status code into the state line. For 100 the wording depends on whether
     * this user is the call's caller name or its caller field; for 180 a conference always shows
     * the invite text. 486 also shows a toast. 404 also closes the screen two seconds later on the
     * main thread. Any code without a branch blanks the line.
     */
    @SuppressLint("CheckResult")
    private void handleStateChanged(int lastStatusCode)
    {
        if (100 == lastStatusCode)
        {
            SipCall call = VoIpManager.getInstance().getmCurrentCall();
            boolean isCalledOrCaller = call == null ? false : AccountManager2.getInstance().getUsername().equals(call.getCallUsername()) | AccountManager2.getInstance().getUsername().equals(call.getCaller());
            updateStateText(ResourceUtils.getString(context, isCalledOrCaller ? R.string.voip_state_trying : R.string.invite_call));
        }
        else if (180 == lastStatusCode)
        {
            SipCall call = VoIpManager.getInstance().getmCurrentCall();
            String username = AccountManager2.getInstance().getUsername();
            boolean isCalledOrCaller = !call.isConference && (username.equals(call.getCallUsername()) || username.equals(call.getCaller()));
            if (isCalledOrCaller)
            {
                updateStateText(ResourceUtils.getString(context, R.string.voip_state_ringing));
            }
            else
            {
                updateStateText(ResourceUtils.getString(context, R.string.invite_call));
            }
        }
        else if (403 == lastStatusCode)
        {
            updateStateText(ResourceUtils.getString(context, R.string.voip_state_forbidden));
        }
        else if (486 == lastStatusCode)
        {
            updateStateText(ResourceUtils.getString(context, R.string.voip_state_busyhere));
            int stringRes = R.string.voip_state_busyhere;
            getIBaseActivity().showToast(stringRes);
        }
        else if (603 == lastStatusCode)
        {
            updateStateText(ResourceUtils.getString(context, R.string.passitive_cancel));
        }
        else if (404 == lastStatusCode)
        {
            updateStateText(ResourceUtils.getString(context, R.string.voip_state_not_found));
            // The delay keeps the not-found text on screen for two seconds before the normal
            // finish.
            Observable.timer(2, TimeUnit.SECONDS, Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).as(bindAutoDispose()).subscribe(t ->
            {
                normalFinish = true;
                finish();
            });
        }
        else if (500 == lastStatusCode)
        {
            updateStateText(ResourceUtils.getString(context, R.string.voip_state_internal_server_error));
        }
        else
        {
            updateStateText("");
        }
    }

    /**
     * Whether the video control bar counts as on screen. The slide-out listener in hideControlBar
     * clears it when the animation ends, and videoViewClick reads it to choose between hiding and
     * showing.
     */
    private boolean isControlBarVisible = true;

    /**
     * Slides the control bar below the screen bottom over 500 ms, after three seconds when isCheck
     * is true or at once otherwise. Audio calls never hide it. The null, visibility and video
     * checks run again inside the timer because the bar may have been hidden or video turned off
     * during the wait. When the slide ends the flag is cleared, and if video output stopped in the
     * meantime the bar is brought back through displayControlBar.
     */
    @SuppressLint("CheckResult")
    private void hideControlBar(boolean isCheck)
    {
        final SipCall call = VoIpManager.getInstance().getmCurrentCall();
        if (call == null || !call.isOutputVideo())
        {
            Log.i(TAG, "null or is audio so do not hide it");
            return;
        }
        // Reset to visible before the wait; only the animator listener clears it afterwards.
        isControlBarVisible = true;
        Observable.timer(isCheck ? 3 : 0, TimeUnit.SECONDS, Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).as(bindAutoDispose()).subscribe(t ->
        {
            View view = findViewById(R.id.voip_control_bar);
            if (view == null)
            {
                Log.w(TAG, "illegal view ");
                return;
            }
            if (!isControlBarVisible)
            {
                return;
            }
            if (call != null && !call.isOutputVideo())
            {
                return;
            }
            // Targets y equal to the screen height, the same value displayControlBar checks to
            // recognise a parked bar.
            ObjectAnimator animator = ObjectAnimator.ofFloat(view, "Y", view.getY(), getIBaseActivity().getScreenHeight() - 0);
            animator.setDuration(500);
            animator.addListener(new Animator.AnimatorListener()
            {
                @Override
                public void onAnimationStart(Animator animation)
                {
                    isControlBarVisible = true;
                }

                @Override
                public void onAnimationEnd(Animator animation)
                {
                    isControlBarVisible = false;
                    if (!call.isOutputVideo())
                    {
                        displayControlBar();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation)
                {
                    isControlBarVisible = false;
                }

                @Override
                public void onAnimationRepeat(Animator animation)
                {

                }
            });
            animator.start();
            mTimerTxt.setVisibility(android.view.View.GONE);
        });

    }

    /**
     * Hides the remote surface and detaches pjsip's video window from any Android surface by
     * passing a handle whose window is null. The current thread is registered with pjsip before
     * the native video window is touched. Errors from setWindow are only printed.
     */
    private void hideRemoteVideoWindow()
    {
        mRemoteSurface.setVisibility(View.GONE);
        VoIpManager.getInstance().makeSureCurrentThreadIsRegisteredInPjSip();
        SipCall call = VoIpManager.getInstance().getmCurrentCall();
        if (call != null && call.vidWin != null)
        {
            VoIpManager.getInstance().makeSureCurrentThreadIsRegisteredInPjSip();
            VideoWindowHandle vid_wnd = new VideoWindowHandle();
            vid_wnd.getHandle().setWindow(null);
            try
            {
                call.vidWin.setWindow(vid_wnd);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }
    }

    /**
     * Prefers names from the live SipCall over the intent extras, so a reopened screen shows the
     * real parties; the caller name comes from getCallUsername. It must run before refreshUI,
     * which compares mCallerUsername with the logged-in user. It also builds the proximity manager
     * with this activity as context and director, and a wake lock tagged with the app package
     * name.
     */
    private void initVariables()
    {
        SipCall call = VoIpManager.getInstance().getmCurrentCall();
        if (call == null)
        {
            mCallerUsername = getIntent().getStringExtra("call_er_key");
            mCalleeUsername = getIntent().getStringExtra("call_ee_key");
        }
        else
        {
            mCallerUsername = call.getCallUsername();
            mCalleeUsername = call.getCalleeUsername();
        }
        proximityManager = new CallSensorManager(this, this);
        localPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        localWakeLock = localPowerManager.newWakeLock(32, AKApplication.getAsimPackageName());
    }

    /**
     * Binds views and touch listeners from activity_call for every call kind. The timer comes from
     * timer_txt for p2p audio and bottom_timer_txt otherwise, and the loudspeaker pair from p2p or
     * conference ids. That choice needs isP2PCall and isVideo already set. Loudspeaker controls
     * start selected, and the collapse button is hidden when the showFloat extra was false.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initView()
    {
        mRootView = (RelativeLayout) findViewById(R.id.root_view);
        conferenceHangupView = findViewById(R.id.conference_hangup);
        mRecyclerAudioMember = (RecyclerView) findViewById(R.id.rv_audio_member);
        mTitleTxt = (TextView) findViewById(R.id.voip_title_txt);
        mStateTextView = (TextView) findViewById(R.id.tv_voip_state);
        mRemoteSurface = (TextureView) findViewById(R.id.surfaceIncomingVideo);
        mPreviewSurface = (TextureView) findViewById(R.id.surfacePreviewCapture);
        mRemoteSurface.setSurfaceTextureListener(this);
        // Both surfaces can be dragged while small and can also be tapped. The drag listener
        // consumes the up event after a real move, so a drag does not also count as a tap that
        // swaps the windows.
        mPreviewSurface.setOnTouchListener(new MoveTouchListener());
        mRemoteSurface.setOnTouchListener(new MoveTouchListener());
        mPreviewSurface.setOnClickListener(this::videoViewClick);

        mRemoteSurface.setOnClickListener(this::videoViewClick);
        mVideoManageBtn = (ImageView) findViewById(R.id.video_conf_mg_img_btn);
        mVideoManageBtn.setOnClickListener(v -> startActivity(new Intent(CallActivity.this, SipConferenceManageActivity.class)));

        mNicknameTxt = (TextView) findViewById(R.id.nickname_txt);
        mVideoCallees = (TextView) findViewById(R.id.video_callees_txt);
        mAvatar = (CircleImageView) findViewById(R.id.caller_avatar);
        mRippleView = (RippleBackgroundView) findViewById(R.id.ripple_view);
        mRippleView.startRippleAnimation();
        mInviteMemberView = findViewById(R.id.voip_invite_view);
        mHandsfreeView = findViewById(R.id.voip_handsfree_view);
        mMuteView = findViewById(R.id.btn_mute);
        if (isP2PCall && !isVideo)
        {
            mTimerTxt = (TextView) findViewById(R.id.timer_txt);

        }
        else
        {
            mTimerTxt = (TextView) findViewById(R.id.bottom_timer_txt);
        }
        if (isP2PCall)
        {
            handsfressTxt = (TextView) findViewById(R.id.button_loudspeaker_txt);
            handsfreeBtn = (ImageView) findViewById(R.id.button_loudspeaker_img);
        }
        else
        {
            handsfressTxt = (TextView) findViewById(R.id.handsfree_txt);
            handsfreeBtn = (ImageView) findViewById(R.id.handsfree_btn);
        }
        handsfreeBtn.setSelected(true);
        handsfressTxt.setSelected(true);
        conferenceLayout = findViewById(R.id.invite_layout);
        floatButton = findViewById(R.id.show_float);
        floatButton.setOnClickListener(this::colapsoClick);
        buttonMute = findViewById(R.id.button_mute);
        loudspeakerView = findViewById(R.id.button_loudspeaker);
        hangupView = findViewById(R.id.buttonHangup);
        mAccept = findViewById(R.id.buttonAccept);
        conferenceBarLayout = findViewById(R.id.conference_bar_layout);
        if (!showFloatButton)
        {
            floatButton.setVisibility(View.GONE);
        }
        logoView = findViewById(R.id.logo_view);
    }

    /**
     * Picks one of four button sets, by p2p or conference and by whether this user placed the
     * call. A p2p caller gets hang-up, mute and loudspeaker; a p2p callee gets accept and hang-up.
     * A conference caller gets the conference bar; an invitee gets accept and hang-up, with the
     * invite and settings rows hidden. Once media flows, p2p shows the in-call buttons and a
     * conference shows the bar with its own hang-up. Finally, hideMuteAndHangup removes hang-up
     * and mute whatever was chosen.
     */
    private void newRefreshControlBar(boolean hideMuteAndHangup)
    {
        SipCall call = VoIpManager.getInstance().getmCurrentCall();
        boolean isCaller = AccountManager2.getInstance().getUsername().equals(mCallerUsername);
        conferenceBarLayout.setVisibility(View.GONE);
        boolean hasMedia = call != null && call.hasMedia();

        conferenceHangupView.setVisibility(View.GONE);
        if (isP2PCall)
        {
            if (isCaller)
            {
                mAccept.setVisibility(View.GONE);
                hangupView.setVisibility(View.VISIBLE);
                buttonMute.setVisibility(View.VISIBLE);
                loudspeakerView.setVisibility(View.VISIBLE);
            }
            else
            {
                mAccept.setVisibility(View.VISIBLE);
                hangupView.setVisibility(View.VISIBLE);
                buttonMute.setVisibility(View.GONE);
                loudspeakerView.setVisibility(View.GONE);
            }
            if (hasMedia)
            {
                mAccept.setVisibility(View.GONE);
                hangupView.setVisibility(View.VISIBLE);
                buttonMute.setVisibility(View.VISIBLE);
                loudspeakerView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (isCaller)
            {
                conferenceBarLayout.setVisibility(View.VISIBLE);
                mAccept.setVisibility(View.GONE);
                hangupView.setVisibility(View.GONE);
                buttonMute.setVisibility(View.GONE);
                loudspeakerView.setVisibility(View.GONE);
            }
            else
            {
                mAccept.setVisibility(View.VISIBLE);
                hangupView.setVisibility(View.VISIBLE);
                buttonMute.setVisibility(View.GONE);
                loudspeakerView.setVisibility(View.GONE);
                mInviteMemberView.setVisibility(View.GONE);
                findViewById(R.id.conference_set_layout).setVisibility(View.GONE);
            }
            if (hasMedia)
            {
                mAccept.setVisibility(View.GONE);
                hangupView.setVisibility(View.GONE);
                buttonMute.setVisibility(View.GONE);
                loudspeakerView.setVisibility(View.GONE);
                conferenceBarLayout.setVisibility(View.VISIBLE);
                conferenceHangupView.setVisibility(View.VISIBLE);
            }
        }

        if (hideMuteAndHangup)
        {
            hangupView.setVisibility(View.GONE);
            buttonMute.setVisibility(View.GONE);
        }
    }

    /**
     * Works out the flag for forceStopSipSession. It is true only when the SipCall is the callee
     * side, not acked, and its timer never started. A null call or a call whose timer started
     * gives false. normalFinish is set here as well as inside forceStopSipSession.
     */
    private void normalHangupCall(SipCall sipCall)
    {
        boolean needCancel = false;
        if (sipCall != null)
        {
            Log.w(TAG, "normal hang up call: " + sipCall.getId() + ", callee " + sipCall.isCallee() + ", acked " + sipCall.isAcked() + ", started " + sipCall.isStartTimer());
            if (!sipCall.isStartTimer() && sipCall.isCallee() && !sipCall.isAcked())
            {
                needCancel = true;
            }
        }
        normalFinish = true;
        forceStopSipSession(mCalleeUsername, needCancel);
    }

    /**
     * Asks the MCU which names are in the conference now and brings the SipCall in line. A name
     * with no CallParty gets a new one built from the user directory, marked in room and as caller
     * if it equals the call's caller name, and a join toast is posted. Names whose user cannot be
     * loaded are skipped. The kept names go to refreshConferenceStatus, then the grid is
     * refreshed.
     */
    private void periodRefreshConfMembers()
    {
        Log.i(TAG, "periodically query mcu members and refresh the call screen.");
        VoIpManager.getInstance().queryMCUMember().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).as(bindAutoDispose()).subscribe(new ApiObserver<ArrayList<String>>()
        {
            @Override
            public void onComplete()
            {
            }

            @Override
            public void onNext(ArrayList<String> names)
            {
                Log.i(TAG, "query entered members: " + names);
                SipCall call = VoIpManager.getInstance().getmCurrentCall();
                ArrayList<String> newNames = new ArrayList<>();
                if (call != null)
                {
                    for (String name : names)
                    {
                        CallParty party = call.getCallParty(name);
                        if (party == null)
                        {
                            Log.w(TAG, "cannot find call party: " + name);
                            User uu = UserManager.getInstance().getUserByName(name, true);
                            if (uu == null)
                            {
                                Log.w(TAG, "cannot get user: " + name);
                                continue;
                            }
                            party = new CallParty();
                            party.nick = uu.getNickName();
                            party.name = uu.getName();
                            party.setInRoom(true);
                            if (call.getCallUsername().equals(party.name))
                            {
                                party.setCaller(true);
                            }
                            call.callees.add(party);
                            newNames.add(name);
                            Log.w(TAG, "find a new member entered: " + uu.getName());
                            EventBusUtils.sendEvent(ToastEvent.newToastEvent(String.format(StringUtils.getStrByResId(R.string.x_enter_conf), party.nick)));
                        }
                        else
                        {
                            newNames.add(name);
                        }
                    }
                    call.refreshConferenceStatus(newNames, Boolean.TRUE);
                    if (mAudioMemberAdapter != null)
                    {
                        mAudioMemberAdapter.refreshData(call.getCallPartyInConference(true));
                    }
                }
            }
        });
    }

    /**
     * Stops and hides the ripple. The avatar and nickname block is hidden for video calls and
     * audio conferences, so only a p2p audio call keeps it.
     */
    private void refreshAvatarAndNickAfterAccept()
    {
        mRippleView.stopRippleAnimation();
        mRippleView.setVisibility(View.GONE);
        SipCall call = VoIpManager.getInstance().getmCurrentCall();
        if (call != null && call.isOutputVideo())
        {
            findViewById(R.id.avatar_nick_layout).setVisibility(View.GONE);
        }
        else if (call != null && call.isConference && !call.isOutputVideo())
        {
            findViewById(R.id.avatar_nick_layout).setVisibility(View.GONE);
        }
    }

    /**
     * Sets the handsfree, mute and invite views, then hands over to newRefreshControlBar.
     * Handsfree and mute show for the caller, and for anyone once media flows. Inviting is offered
     * only to the conference's own caller after media flows. The logo is hidden for any
     * conference.
     */
    private void refreshControlBar(boolean hideMuteAndHangup)
    {
        SipCall call = VoIpManager.getInstance().getmCurrentCall();
        if (AccountManager2.getInstance().getUsername().equals(mCallerUsername))
        {
            mHandsfreeView.setVisibility(View.VISIBLE);
            mMuteView.setVisibility(View.VISIBLE);
        }
        else
        {
            mHandsfreeView.setVisibility(View.GONE);
            mMuteView.setVisibility(View.GONE);
        }
        if (call == null)
        {
            mInviteMemberView.setVisibility(View.GONE);
        }
        else
        {
            if (call.isConference && call.hasMedia() && AccountManager2.getInstance().getUsername().equals(call.getCallUsername()))
            {
                mInviteMemberView.setVisibility(View.VISIBLE);
            }
            else
            {
                mInviteMemberView.setVisibility(View.GONE);
            }
            if (call.hasMedia())
            {
                mHandsfreeView.setVisibility(View.VISIBLE);
                mMuteView.setVisibility(View.VISIBLE);
            }
            if (call.isConference)
            {
                logoView.setVisibility(View.GONE);
            }
        }

        newRefreshControlBar(hideMuteAndHangup);
    }

    /**
     * Copies the SipCall's loudspeaker flag into the selected state of the loudspeaker button and
     * label, binding the conference ids if initView left them null.
     */
    private void refreshHandsfreeView()
    {
        SipCall call = VoIpManager.getInstance().getmCurrentCall();
        if (call == null)
        {
            Log.w(TAG, "nothing call");
            return;
        }
        boolean isLoudspeakerOn = call.isLoudspeaker();
        if (handsfressTxt == null)
        {
            handsfressTxt = (TextView) findViewById(R.id.handsfree_txt);
        }
        if (handsfreeBtn == null)
        {
            handsfreeBtn = (ImageView) findViewById(R.id.handsfree_btn);
        }
        handsfreeBtn.setSelected(isLoudspeakerOn);
        handsfressTxt.setSelected(isLoudspeakerOn);
    }

    /**
     * Copies the SipCall's local mute flag into both the p2p and the conference mute controls, and
     * switches their labels between mute and cancel-mute.
     */
    private void refreshMuteView()
    {
        SipCall call = VoIpManager.getInstance().getmCurrentCall();
        if (call == null)
        {
            Log.w(TAG, "nothing call");
            return;
        }
        boolean isMute = call.isLocalMute();

        TextView mButtonMuteTxt = (TextView) findViewById(R.id.button_mute_txt);
        ImageView mButtonMuteImg = (ImageView) findViewById(R.id.button_mute_img);
        TextView mMuteTxt = (TextView) findViewById(R.id.mute_txt);
        ImageView muteBtn = (ImageView) findViewById(R.id.mute_btn);
        mButtonMuteImg.setSelected(isMute);
        mButtonMuteTxt.setSelected(isMute);
        muteBtn.setSelected(isMute);
        mMuteTxt.setSelected(isMute);

        mButtonMuteTxt.setText(getString(!isMute ? R.string.voip_mute : R.string.voip_cancel_mute));
        mMuteTxt.setText(getString(!isMute ? R.string.voip_mute : R.string.voip_cancel_mute));
        Log.i(TAG, "refreshMuteView: isMute——" + isMute);
    }

    /**
     * Rebuilds the screen from the current SipCall and returns true when onCreate should stop: the
     * screen is already finishing, or an incoming p2p caller is unknown and the screen closes. For
     * conferences it shows the group or caller identity; invitees also get the subject, caller and
     * invitee list, and the invite timeout. p2p calls show the other party. It then refreshes the
     * control bar and, for a valid call with media, reapplies orientation and replays the pjsip
     * call state.
     */
    private boolean refreshUI()
    {
        if (inFinishing)
        {
            Log.w(TAG, "will finish soon, do not need to refresh UI.");
            return true;
        }
        VoIpManager.getInstance().makeSureCurrentThreadIsRegisteredInPjSip();
        SipCall call = VoIpManager.getInstance().getmCurrentCall();
        boolean hideButton = true;
        if (!isP2PCall && call != null && call.isConference)
        {
            conferenceLayout.setVisibility(View.VISIBLE);
            Group group;
            boolean isSourceFound = false;
            // The group avatar and name are used when the call's simple group name resolves to a
            // known group; otherwise the caller's profile is shown, using the user's own profile
            // when this device is the caller.
            if (!TextUtils.isEmpty(call.simpleGroupName) && (group = GroupManager.getInstance().getGroupBySimpleName(call.simpleGroupName)) != null)
            {
                GlideImageManager.getInstance().displayGroupAvatar(group, mAvatar);
                mNicknameTxt.setText(group.getNickName());
                isSourceFound = true;
            }
            if (!isSourceFound)
            {
                if (AccountManager2.getInstance().getUsername().equals(mCallerUsername))
                {
                    User me = UserManager.getInstance().getUserMe();
                    GlideImageManager.getInstance().displayUserAvatar(me, mAvatar);
                    mNicknameTxt.setText(UserNameUtils.getUserDisplayNameWithoutOrgGroup(me));
                }
                else
                {
                    User user = UserManager.getInstance().getUserInfoByName(mCallerUsername);
                    if (user != null)
                    {
                        mNicknameTxt.setText(UserNameUtils.getUserDisplayNameWithoutOrgGroup(user));
                    }
                    else
                    {
                        mNicknameTxt.setText("");
                    }
                    GlideImageManager.getInstance().displayUserAvatar(mCallerUsername, mAvatar);
                }
            }
            Log.i(TAG, "is not p2p sip call");
            String callUserName = call.getCallUsername();
            if (!AccountManager2.getInstance().getUsername().equals(callUserName))
            {
                mTitleTxt.setText(ResourceUtils.getString(context, R.string.conf_sub_xx, call.subject));
                // Text for invitees: a header line if there are parties, the caller's nick
                // formatted by x_caller, then every other party on its own line.
                StringBuilder sbCallees = new StringBuilder();
                ArrayList<CallParty> parties = call.callees;
                if (parties.size() > 0)
                {
                    sbCallees.append(ResourceUtils.getString(context, R.string.callees_x));
                    sbCallees.append("\n");
                }
                for (CallParty party : parties)
                {
                    if (callUserName.equals(party.name))
                    {
                        sbCallees.append(String.format(ResourceUtils.getString(context, R.string.x_caller), party.nick));
                    }
                }
                for (CallParty party : parties)
                {
                    Log.i(TAG, "we get video conf member nick" + party.nick);
                    if (callUserName.equals(party.name))
                    {
                        continue;
                    }
                    sbCallees.append("\n");
                    sbCallees.append(party.nick);
                }

                SpannableString ss = new SpannableString(sbCallees.toString());
                // Only the header part, from 0 to the header's length, gets the translucent white
                // colour.
                ss.setSpan(new ForegroundColorSpan(Color.parseColor("#ccffffff")), 0, ResourceUtils.getString(context, R.string.callees_x).length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);   //设置颜色
                mVideoCallees.setText(ss);
                // Invitees arm the invite timeout here as well as in onCreate; startInviteTimeout
                // cancels any earlier timer before arming.
                startInviteTimeout();
                mVideoManageBtn.setVisibility(View.GONE);
            }
            else
            {
                //管理员视角
                mVideoCallees.setVisibility(View.GONE);
                findViewById(R.id.invite_hint_tv).setVisibility(View.GONE);
                VoIpManager.getInstance().isSupportVideoMcu();
            }
            hideButton = false;
        }
        else
        {
            conferenceLayout.setVisibility(View.GONE);
            Log.i(TAG, "is p2p sip call");
            if (AccountManager2.getInstance().getUsername().equals(mCallerUsername))//is caller ,let me get the callee name
            {
                // On the caller side, a missing callee name is taken from the call; when one is
                // already known, the call's caller name is set to ours instead.
                if (mCalleeUsername == null)
                {
                    if (call != null)
                    {
                        mCalleeUsername = call.getCalleeUsername();
                    }
                }
                else
                {
                    if (call != null)
                    {
                        call.setCallUsername(mCallerUsername);
                    }
                }
                correctCalledName();
                User calleeInfo = UserManager.getInstance().getUserInfoByName(mCalleeUsername);
                GlideImageManager.getInstance().displayUserAvatar(calleeInfo, mAvatar);
                mNicknameTxt.setText(UserNameUtils.getUserDisplayNameWithoutOrgGroup(calleeInfo));
            }
            else
            {
                correctCalledName();
                User calleeInfo = UserManager.getInstance().getUserInfoByName(mCallerUsername);
                // An incoming p2p caller who is not in the user directory cannot be shown, so the
                // screen closes and true makes onCreate stop.
                if (calleeInfo == null)
                {
                    mNicknameTxt.setText("");
                    normalFinish = true;
                    finish();
                    Log.w(TAG, "illegal caller info stop ui");
                    return true;
                }
                mNicknameTxt.setText(UserNameUtils.getUserDisplayNameWithoutOrgGroup(calleeInfo));
                GlideImageManager.getInstance().displayUserAvatar(mCallerUsername, mAvatar);
            }
            mVideoManageBtn.setVisibility(View.GONE);
            mVideoCallees.setVisibility(View.GONE);
            findViewById(R.id.invite_hint_tv).setVisibility(View.GONE);
            if (AccountManager2.getInstance().getUsername().equals(mCallerUsername))//is caller
            {
                handleAcceptBtnInvisible();
            }

            // An incoming call woken by push with no SipCall yet hides answer and hang-up.
            // hideButton stays true, so refreshControlBar also removes hang-up and mute until the
            // call arrives.
            if ("voip_p2p_push_incoming".equals(mPurpose) && call == null)
            {
                hangupView.setVisibility(View.GONE);
                mAccept.setVisibility(View.GONE);
            }
            else if ("voip_p2p_push_incoming".equals(mPurpose) && call.hasMedia())
            {
                hangupView.setVisibility(View.VISIBLE);
                mAccept.setVisibility(View.VISIBLE);
                hideButton = false;
            }
            else
            {
                hideButton = false;
            }
        }

        refreshControlBar(hideButton);

        // Replaying the CallInfo lets a reopened screen catch up with a call already in progress;
        // for example, a CONFIRMED state goes straight to the in-call layout and timer.
        if (call != null && call.isCallValid() && call.hasMedia())
        {
            Log.i(TAG, "call is not null and has media");
            if (call.vidWin != null)
            {
                // Runs the rotation mapping again so the capture orientation matches the current
                // display.
                onConfigurationChanged(getResources().getConfiguration());
            }
            CallInfo ci = null;
            try
            {
                ci = call.getInfo();
                if (ci != null)
                {
                    updateCallState(ci);

                }
                else
                {
                    Log.w(TAG, "call info is null");
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            mTimerTxt.setVisibility(View.GONE);
            Log.i(TAG, "call is null or has not media:" + call);
        }

        findViewById(R.id.ll_ep_call).setVisibility(View.GONE);
        AKeyManager.isSecurity();
        mRootView.setBackgroundResource(R.drawable.bg_call);
        return false;
    }

    /**
     * Shows whether this device sends video: the camera label is selected while sending, and the
     * root background turns black once video is on.
     */
    private void refreshVideoCameraView()
    {
        SipCall call = VoIpManager.getInstance().getmCurrentCall();
        if (call == null)
        {
            Log.w(TAG, "nothing call");
            return;
        }
        boolean isOutputVideo = call.isOutputVideo();
        TextView mVideoCameraTxt = (TextView) findViewById(R.id.voip_camera_txt);
        if (isOutputVideo)
        {
            // Uses the theme-aware Context.getColor from API 23 and the Resources method on older
            // releases.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                mRootView.setBackgroundColor(getColor(R.color.black));
            }
            else
            {
                mRootView.setBackgroundColor(getResources().getColor(R.color.black));
            }
        }
        mVideoCameraTxt.setSelected(isOutputVideo);
    }

    /**
     * When the call has a video window and sends video, binds pjsip's remote window to a new
     * Surface over the remote texture. If the texture is not there yet, it waits, because
     * onSurfaceTextureAvailable calls back here. When video output is off, both surfaces are
     * hidden. Every path ends by refreshing the local preview.
     */
    private void refreshVideoWindow()
    {
        SipCall call = VoIpManager.getInstance().getmCurrentCall();
        if (call != null && call.vidWin != null && call.isOutputVideo())
        {
            Log.i(TAG, "let remote view visible");
            if (mRemoteSurface.getSurfaceTexture() != null)
            {
                VoIpManager.getInstance().makeSureCurrentThreadIsRegisteredInPjSip();
                VideoWindowHandle vid_wnd = new VideoWindowHandle();
                vid_wnd.getHandle().setWindow(new Surface(mRemoteSurface.getSurfaceTexture()));
                try
                {
                    call.vidWin.setWindow(vid_wnd);
                }
                catch (Exception e)
                {
                    Log.w(TAG, "set vid window exception");
                    e.printStackTrace();
                }

            }
        }
        else if (call != null && !call.isOutputVideo())
        {
            Log.i(TAG, "let remote view gone");
            if (mRemoteSurface.getVisibility() == View.VISIBLE)
            {
                mRemoteSurface.setVisibility(View.GONE);
            }
            if (mPreviewSurface.getVisibility() == View.VISIBLE)
            {
                mPreviewSurface.setVisibility(View.GONE);
            }
        }
        else
        {
            Log.i(TAG, "for some reason remote video do not display:" + call);
        }
        refreshPreviewVideo();
    }

    /**
     * Moves the screen to the in-call layout. Audio conferences get the subject and member grid;
     * video calls get the remote surface; invite widgets and the invite timer are removed and the
     * buttons updated. The timer is registered only on the first pass, guarded by isConfirmed, and
     * started only if the SipCall has not already started it, so reopening the screen does not
     * restart the count.
     */
    private void refreshViewAfterAccept()
    {
        SipCall call = VoIpManager.getInstance().getmCurrentCall();
        if (call != null && call.isConference)
        {
            mTitleTxt.setText(call.subject);
            if (!call.isOutputVideo())
            {
                //this is audio conference
                if (mAudioMemberAdapter == null)
                {
                    ArrayList<CallParty> inRoomParties = call.getCallPartyInConference(true);
                    mAudioMemberAdapter = new RecyclerAdapter(this, inRoomParties);
                }
                // A long press on a member opens a sheet with two actions. One toggles that
                // member's audio output on the MCU; its label reads mute while audio is on. The
                // other removes the member. A confirm button only closes the sheet. Members
                // missing from the user directory get no sheet, and the press is always consumed.
                mAudioMemberAdapter.mLongClick = view ->
                {
                    Object object = view.getTag();
                    if (object instanceof CallParty)
                    {
                        CallParty aim = (CallParty) object;
                        User tmp = UserManager.getInstance().getUserInfoByName(aim.name);
                        if (tmp != null)
                        {
                            AKeyDialog dialog = new AKeyDialog(CallActivity.this);
                            LinearLayout container = new LinearLayout(CallActivity.this);
                            // Each sheet row is 48 dp tall with 15 dp left padding, sized through
                            // dip2px.
                            int height = ValueConvertUtils.dip2px(48f);
                            container.setOrientation(LinearLayout.VERTICAL);
                            TextView ctrlTxt = new TextView(CallActivity.this);
                            final boolean isAudioOutEnable = aim.isOutAudio();
                            if (isAudioOutEnable)
                            {
                                ctrlTxt.setText(ResourceUtils.getString(context, R.string.voip_mute));
                            }
                            else
                            {
                                ctrlTxt.setText(ResourceUtils.getString(context, R.string.voip_cancel_mute));
                            }
                            ctrlTxt.setBackgroundResource(R.drawable.btn_rect_white_selector);
                            ctrlTxt.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                            ctrlTxt.setHeight(height);
                            ctrlTxt.setPadding(ValueConvertUtils.dip2px(15f), 0, 0, 0);
                            AkeyChatUtils.setTextColor(ctrlTxt, R.color.gray);
                            ctrlTxt.setOnClickListener(v1 ->
                            {
                                dialog.dismiss();
                                //修改声音状态
                                aim.setOutAudio(!isAudioOutEnable);
                                VoIpManager.getInstance().ctrlConferenceMemberAudioOutputSwitch(tmp.getName(), aim.isOutAudio());
                            });

                            TextView hungupTxt = new TextView(CallActivity.this);
                            hungupTxt.setPadding(ValueConvertUtils.dip2px(15f), 0, 0, 0);
                            hungupTxt.setBackgroundResource(R.drawable.btn_rect_white_selector);
                            hungupTxt.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                            hungupTxt.setText(ResourceUtils.getString(context, R.string.voip_hungup));
                            hungupTxt.setHeight(height);
                            hungupTxt.setOnClickListener(v12 ->
                            {
                                dialog.dismiss();
                                VoIpManager.getInstance().kickMemberFormSipConference(tmp.getName());
                                mAudioMemberAdapter.notifyDataSetChanged();
                            });
                            AkeyChatUtils.setTextColor(hungupTxt, R.color.gray);

                            container.addView(ctrlTxt);
                            container.addView(hungupTxt);
                            dialog.setCanceledOnTouchOutside(true);
                            dialog.setPositiveButton(ResourceUtils.getString(context, R.string.ensure), v ->
                            {
                                dialog.dismiss();
                            });
                            dialog.setContentView(container);
                            dialog.show();

                        }
                    }
                    return true;
                };
                mRecyclerAudioMember.setAdapter(mAudioMemberAdapter);
                mRecyclerAudioMember.setLayoutManager(new GridLayoutManager(this, 4));
                mRecyclerAudioMember.setVisibility(View.VISIBLE);
            }
            else
            {
                Log.i(TAG, "hide member-2");
                mRecyclerAudioMember.setVisibility(View.GONE);
            }

        }
        else
        {
            Log.i(TAG, "hide member-1");
            mRecyclerAudioMember.setVisibility(View.GONE);
        }
        conferenceLayout.setVisibility(View.GONE);
        cancelInviteTimeoutTask();
        findViewById(R.id.invite_hint_tv).setVisibility(View.GONE);
        mVideoCallees.setVisibility(View.GONE);

        refreshControlBar(false);
        // For video the remote surface is shown again, and only when it was gone, then rebound to
        // pjsip.
        if (call != null && call.isOutputVideo() && mRemoteSurface.getVisibility() == View.GONE)
        {
            mRemoteSurface.setVisibility(View.VISIBLE);
            refreshVideoWindow();
        }
        else if (call != null && !call.isOutputVideo())
        {
            if (previewHandler != null)
            {
                previewHandler.videoPreviewActive = false;
                mPreviewSurface.setVisibility(View.GONE);
                previewHandler = null;
            }
            hideRemoteVideoWindow();
        }

        refreshAvatarAndNickAfterAccept();
        refreshVideoCameraView();
        if (call != null)
        {
            call.setLoudspeaker(call.isLoudspeaker());
            refreshHandsfreeView();
        }
        if (!isConfirmed)
        {
            mTimerTxt.setVisibility(View.VISIBLE);
            mStateTextView.setVisibility(View.GONE);
            // Hands the timer view to VoIpManager; startTimer runs only if this SipCall has not
            // begun timing, so a second screen does not reset it.
            VoIpManager.getInstance().registerTimerTxt(mTimerTxt);
            if (call != null && !call.isStartTimer())
            {
                call.setStartTimer(true);
                VoIpManager.getInstance().startTimer();
            }
        }
        isConfirmed = true;
        displayControlBar();
        // Lets the sensor manager re-evaluate proximity mode now that the call is connected.
        proximityManager.updateProximitySensorMode();
    }

    /**
     * Sends the invite to the callee's JID and turns the outcome into AKSipCallEvents that this
     * screen's own dispatcher handles. IQ errors for offline, internal error and timeout become
     * events 5, 6 and 7, and clear the pending call, ringtone and push wait. A response without
     * desktop support, or with a non-zero return code, clears the same state one second later and
     * posts event 13, or 14 with the server's description.
     */
    private void sendVoIPInvite(boolean isVideo, String callee)
    {
        String jidDestination = StringUtils.getJidByName(callee);
        Akeychat.VoIPType type = isVideo ? Akeychat.VoIPType.VideoCall : Akeychat.VoIPType.AudioCall;
        VoIpManager.getInstance().sendVoIPInvite(jidDestination, type).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).as(bindAutoDispose()).subscribe(new ApiObserver<Akeychat.VoipInviteResponse>()
        {
            @Override
            public void onComplete()
            {
                Log.i(TAG, "invite complete");
            }

            @Override
            public void onError(Throwable e)
            {
                Log.w(TAG, "invite exception:" + e.getMessage());
                if (e instanceof IQException)
                {
                    int code = ((IQException) e).status_code;
                    if (code == IQException.OFFLINE)
                    {
                        EventBusUtils.sendEvent(new AKSipCallEvent(5, null, "send-offline"));
                    }
                    else if (code == IQException.SERVER_INTERNAL_ERR)
                    {
                        EventBusUtils.sendEvent(new AKSipCallEvent(6, null, "send-inerr"));
                    }
                    else if (code == IQException.TIMEOUT)
                    {
                        EventBusUtils.sendEvent(new AKSipCallEvent(7, null, "send-timeout"));
                    }
                    VoIpManager.getInstance().setCurrentCall(null);
                    VoIpManager.getInstance().stopRingtone(true);
                    VoIpManager.getInstance().clearVoIPPushWaitingTask();
                }
            }

            @Override
            public void onNext(Akeychat.VoipInviteResponse voipInviteResponse)
            {
                Log.i(TAG, "voip invite success:" + voipInviteResponse.getResult());
                String stateTex = ResourceUtils.getString(context, R.string.voip_state_trying);
                if (!voipInviteResponse.hasSupportDestkop())
                {
                    Observable.timer(1, TimeUnit.SECONDS, Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).as(bindAutoDispose()).subscribe(l ->
                    {
                        VoIpManager.getInstance().setCurrentCall(null);
                        VoIpManager.getInstance().stopRingtone(true);
                        VoIpManager.getInstance().clearVoIPPushWaitingTask();
                        EventBusUtils.sendEvent(new AKSipCallEvent(13, null, "handle-notify-notsupportserver"));
                    });
                    return;
                }
                final Akeychat.OpBaseResult result = voipInviteResponse.getResult();
                // Return code zero means success: the state line shows trying and, when a waiting
                // call record exists, an analytics checkpoint is logged with its id and the
                // callee.
                if (result.getReturnCode() == 0)
                {
                    updateStateText(stateTex);
                    VoIpManager.WaitingCallerPartInfo callerPartyInfo = VoIpManager.getInstance().getmWaitingCall();
                    if (callerPartyInfo != null)
                    {
                        AKCCheckPoint.aliyunLog(new HashMap<String, String>()
                        {
                            {
                                put("t", "0");
                                put("e", "0");
                                put("username", callee);
                                put("c", "1");
                                put("id", callerPartyInfo.id);
                            }
                        }, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_VOIP_EVENT.getValue());
                    }
                }
                else
                {
                    Observable.timer(1, TimeUnit.SECONDS, Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).as(bindAutoDispose()).subscribe(new ApiObserver<Long>()
                    {
                        @Override
                        public void onNext(Long aLong)
                        {
                            VoIpManager.getInstance().setCurrentCall(null);
                            VoIpManager.getInstance().stopRingtone(true);
                            VoIpManager.getInstance().clearVoIPPushWaitingTask();
                            AKSipCallEvent sipCallEvent = new AKSipCallEvent(14, null, "handle-notify-invitefailed");
                            sipCallEvent.description = result.getDescription();
                            EventBusUtils.sendEvent(sipCallEvent);
                        }
                    });
                    // Return code 30008 also sends an audio_p2p call message with status reject,
                    // naming this user as caller and the invited user as callee.
                    if (result.getReturnCode() == 30008)
                    {
                        AKCallInfo info = new AKCallInfo();
                        info.setCallType("audio_p2p");
                        info.setCallee(callee);//被叫方
                        info.setCaller(AccountManager2.getInstance().getUsername());//主叫方
                        info.setCallStatus("reject");
                        VoIpManager.getInstance().sendSipCallMessage(info);
                    }
                }

            }
        });
    }

    /**
     * Arms a one-shot timer of SipCall.INVITE_TIMEOUT seconds on the main thread. If it fires, the
     * screen is marked as terminating by timeout, VoIpManager handles the timeout for the callee,
     * and the activity finishes normally, so onDestroy takes the terminateSipSession path.
     */
    private void startInviteTimeout()
    {
        cancelInviteTimeoutTask();
        SipCall call = VoIpManager.getInstance().getmCurrentCall();
        // cancelInviteTimeoutTask disposes the observer, so a disposed observer is replaced and
        // the timeout re-armed. It is armed only while the call is absent or not yet connected.
        if ((mConferenceInviteTimeOutSub == null || mConferenceInviteTimeOutSub.isDisposed()) && (call == null || !call.isConnected()))
        {
            mConferenceInviteTimeOutSub = new ApiObserver<Long>()
            {
                @Override
                public void onNext(Long aLong)
                {
                    isTerminateCall = true;
                    isInviteTimeout = true;
                    VoIpManager.getInstance().handleInviteTimeout(mCalleeUsername);
                    normalFinish = true;
                    finish();
                }
            };
            Observable.timer(SipCall.INVITE_TIMEOUT, TimeUnit.SECONDS, Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).as(bindAutoDispose()).subscribe(mConferenceInviteTimeOutSub);
        }

    }

    /**
     * Asks the MCU to remove every party except the caller; the caller's own leg ends with the
     * hang-up that follows each use.
     */
    private void stopConference()
    {
        Iterator<CallParty> iter = VoIpManager.getInstance().getmCurrentCall().callees.iterator();
        while (iter.hasNext())
        {
            CallParty party = iter.next();
            if (party.isCaller())
            {
                continue;
            }
            VoIpManager.getInstance().kickMemberOnSipConferenceStop(party.name);
        }

    }

    /**
     * Runs from onDestroy when the screen ended the call. Only when no SipCall exists does it hang
     * up again through forceStopSipSession; in every case the invite timer is cancelled so it
     * cannot fire after the activity is gone.
     */
    private void terminateSipSession()
    {
        if (VoIpManager.getInstance().getmCurrentCall() == null)
        {
            forceStopSipSession(mCalleeUsername, false);
        }
        cancelInviteTimeoutTask();
    }

    /**
     * Applies a pjsip CallInfo to the screen. An outgoing leg in the UAC role never shows accept,
     * and the status code updates the state line. CONNECTING switches p2p calls to the in-call
     * layout, EARLY refreshes the buttons for the callee, and CONFIRMED switches any call.
     * DISCONNECTED stops a conference's media and clears it, then finishes unless a 404 close is
     * pending or stopFinish is set. If the status code cannot be read, nothing further happens.
     */
    private void updateCallState(CallInfo ci)
    {
        if (ci.getRole() == pjsip_role_e.PJSIP_ROLE_UAC)
        {
            handleAcceptBtnInvisible();
        }
        int lastStatusCode;
        try
        {
            lastStatusCode = ci.getLastStatusCode();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.w(TAG, "we get last status code failed");
            return;
        }
        Log.i(TAG, "check ci state:" + ci.getState() + ",ci state text:" + ci.getStateText() + ",last status code:" + lastStatusCode + ",last reason:" + ci.getLastReason());
        handleStateChanged(lastStatusCode);
        if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_CONNECTING)
        {
            if (isP2PCall)
            {
                refreshViewAfterAccept();
            }
        }
        else if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_EARLY)
        {
            SipCall call = VoIpManager.getInstance().getmCurrentCall();
            if (call != null && call.getCalleeUsername().equals(AccountManager2.getInstance().getUsername()))
            {
                refreshControlBar(false);
            }
        }
        else if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED)
        {
            handleAcceptBtnInvisible();
            refreshViewAfterAccept();
        }
        else if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED)
        {
            SipCall call = VoIpManager.getInstance().getmCurrentCall();
            if (call != null && call.isConference)
            {
                call.stopMedia();
                call.setCallValid(false);
                VoIpManager.getInstance().setCurrentCall(null);
            }
            // A 404 goes through handleStateChanged again so its delayed close runs instead of an
            // immediate finish.
            if (404 == lastStatusCode)
            {
                handleStateChanged(lastStatusCode);
                return;
            }
            if (stopFinish)
            {
                return;
            }
            normalFinish = true;
            finish();
        }

    }

    private void updateStateText(String stateText)
    {
        mStateTextView.setText(stateText);
    }

    /**
     * Click handler for the answer button, also called with null for auto-accept. It first logs an
     * analytics checkpoint and stores the accept time with the call id. Then, under the debounce,
     * it answers once RECORD_AUDIO is held or granted; a refused prompt hangs up and closes. A p2p
     * call is answered directly. A conference first asks the MCU who is present, and an empty room
     * shows an ended dialog that hangs up instead of joining.
     */
    @SuppressLint("CheckResult")
    public void acceptCall(View view)
    {
        Log.debug(TAG, "acceptCall start");
        SipCall current = VoIpManager.getInstance().getmCurrentCall();
        if (current != null)
        {
            try
            {
                final boolean isConf = current.isConference;
                AKCCheckPoint.aliyunLog(new HashMap<String, String>()
                {
                    {
                        put("t", isConf ? "1" : "0");
                        put("e", "1");
                        put("username", current.getCallUsername());//主叫方
                        put("id", current.akeyCallId);
                    }
                }, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_VOIP_EVENT.getValue());

                VoIpManager.getInstance().acceptInfo = new Pair<>(current.akeyCallId, SystemClock.uptimeMillis());
                if (isConf && !current.hasMedia())
                {
                    // Before media exists, a conference also refreshes MCU membership for this
                    // call id in the background; the result is not used here.
                    VoIpManager.getInstance().queryMcuMember(current.akeyCallId, false).subscribeOn(Schedulers.io()).subscribe();
                }
            }
            catch (Exception exp)
            {
                exp.printStackTrace();
            }
        }

        // Wrapped in a function so it can run straight away or from the permission callback; it
        // returns its argument unchanged.
        Function1 accept = value ->
        {
            SipCall call = VoIpManager.getInstance().getmCurrentCall();
            if (call == null)
            {
                Log.w(TAG, "call is null");
                return value;
            }
            if (!call.isConference)
            {
                VoIpManager.getInstance().acceptNewSipCall();
                handleAcceptBtnInvisible();
                return value;
            }
            Log.i(TAG, "there is a conference call we need get member");
            VoIpManager.getInstance().queryMCUMember().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).as(bindAutoDispose()).subscribe(new ApiObserver<ArrayList<String>>()
            {

                @Override
                public void onNext(ArrayList<String> val)
                {
                    Log.i(TAG, "query entered members: " + val);
                    if (val == null || val.size() == 0)
                    {
                        getIBaseActivity().showAlertDialog(ResourceUtils.getString(context, R.string.lng_sipmcu_ended), ResourceUtils.getString(context, R.string.ensure), (v1 ->
                        {
                            normalHangupCall(call);
                        }), true);
                        return;
                    }
                    SipCall call = VoIpManager.getInstance().getmCurrentCall();
                    if (call != null)
                    {
                        CallParty myself = call.getCallParty(AccountManager2.getInstance().getUsername());
                        myself.setInRoom(true);
                        call.refreshConferenceStatus(val);
                    }
                    VoIpManager.getInstance().acceptSipCall();
                    handleAcceptBtnInvisible();
                }

                @Override
                public void onError(Throwable e)
                {
                    // A failed member query closes the screen as a normal finish.
                    normalFinish = true;
                    finish();
                }
            });
            return value;
        };

        if (checkClick())
        {
            Log.debug(TAG, "acceptCall check");
            if (AkeyChatUtils.judgeThePermission(Manifest.permission.RECORD_AUDIO))
            {
                Log.debug(TAG, "acceptCall do");
                accept.invoke("");
            }
            else
            {
                boolean b = AkeyChatUtils.handlePermissionDenied(getIBaseActivity(), ResourceUtils.getString(context, R.string.boxtalk_request_audio, AKApplication.getAppName()), Manifest.permission.RECORD_AUDIO, true);
                Log.debug(TAG, "acceptCall handlePermissionDenied " + b);
                if (b)
                {
                    AccountManager2.getInstance().getMMKV().putBoolean(Manifest.permission.RECORD_AUDIO, false);
                    getIBaseActivity().getRxPermissions().request(Manifest.permission.RECORD_AUDIO).subscribe(granted ->
                    {
                        if (granted)
                        {
                            accept.invoke("");
                        }
                        else
                        {
                            // A denied microphone permission hangs up with the caller flag true
                            // and closes.
                            forceStopSipSession(mCalleeUsername, true);
                            finish();
                        }
                    });
                }
            }
        }
    }

    /**
     * Time of the last accepted click for checkClick; starting at 0 lets the first click through.
     */
    private long mClickTime = 0;
    /**
     * Set by the conference finish handler so a later DISCONNECTED state does not close the screen
     * under the no-answer dialog.
     */
    private boolean stopFinish = false;

    /**
     * Collapses the call into the floating window. Without overlay permission it only shows a
     * hint. Otherwise, under the debounce, it finishes with isTerminateCall false, so onDestroy
     * keeps the call alive and shows the float window.
     */
    public void colapsoClick(View v)
    {
        Log.w(TAG, "collapse clicked.");
        if (!getIBaseActivity().ownFloatWindowPermission())
        {
            getIBaseActivity().showFloatWindowLimitHint();
            return;
        }
        if (checkClick())
        {
            Log.w(TAG, "collapse to finish.");
            isTerminateCall = false;
            finish();
        }
    }

    /**
     * Sets inFinishing before the base finish so later refreshUI calls return early, and removes
     * the exit animation.
     */
    @Override
    public void finish()
    {
        Log.w(TAG, "will be finished.");
        inFinishing = true;
        super.finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Ignored while getCurrentAudioMode reports true. With no SipCall yet, it flips the button's
     * own selected state and passes the new value to VoIpManager.test. With a call, loudspeaker
     * mode toggles only when pjsip's state text equals STATE_CONFIRMED; exceptions while reading
     * call info are swallowed.
     */
    public void handsfreeViewClick(View view)
    {
        boolean isHeadsetPlugIn = getIBaseActivity().getCurrentAudioMode();
        Log.d(TAG, "current mode is:" + isHeadsetPlugIn);
        if (isHeadsetPlugIn)
        {
            Log.d(TAG, "current mode is forbidden");
            return;
        }
        if (checkClick())
        {
            SipCall call = VoIpManager.getInstance().getmCurrentCall();
            if (call == null)
            {
                boolean isLSpokerOn = handsfreeBtn.isSelected();
                handsfreeBtn.setSelected(!isLSpokerOn);
                handsfressTxt.setSelected(!isLSpokerOn);
                VoIpManager.getInstance().test(!isLSpokerOn);
                Log.w(TAG, "nothing call");
                return;
            }
            try
            {
                CallInfo info = call.getInfo();
                if (VoIpManager.STATE_CONFIRMED.equals(info.getStateText()))
                {
                    boolean isLSpokerOn = call.isLoudspeaker();
                    call.setLoudspeakerMode(!isLSpokerOn);
                    refreshHandsfreeView();
                }
            }
            catch (Exception exception)
            {
            }
        }
    }

    /**
     * Logs an analytics checkpoint, then marks the screen as terminating. Before media the event
     * code is 2, and conferences also refresh MCU membership. Otherwise a log is written only when
     * a non-empty id is found, which comes from the waiting call when there is no SipCall. The
     * conference's own caller gets the leave-or-end dialog; anyone else reports Leave for the call
     * id and hangs up through normalHangupCall.
     */
    public void hungupCall(View view)
    {
        SipCall call = VoIpManager.getInstance().getmCurrentCall();
        Log.i(TAG, "hung up manually ， call is " + (call == null));
        try
        {
            if (call != null && !call.hasMedia())
            {
                final boolean isConf = call.isConference;
                AKCCheckPoint.aliyunLog(new HashMap<String, String>()
                {
                    {
                        put("t", isConf ? "1" : "0");
                        put("e", "2");
                        put("username", call.getCallUsername());
                        put("id", call.akeyCallId);
                    }
                }, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_VOIP_EVENT.getValue());
                if (isConf)
                {
                    VoIpManager.getInstance().queryMcuMember(call.akeyCallId, false).subscribeOn(Schedulers.io()).subscribe();
                }
            }
            else
            {
                boolean isConf;
                String username;
                String eventCode;
                String sipId;
                if (call != null)
                {
                    isConf = call.isConference;
                    username = call.getCallUsername();
                    eventCode = !AccountManager2.getInstance().getUsername().equals(username) ? "8" : "7";
                    sipId = "";
                }
                else
                {
                    username = AccountManager2.getInstance().getUsername();
                    VoIpManager.WaitingCallerPartInfo waitingCall = VoIpManager.getInstance().getmWaitingCall();
                    sipId = waitingCall != null ? waitingCall.id : "";
                    eventCode = "7";
                    isConf = false;
                }
                if (!TextUtils.isEmpty(sipId))
                {
                    AKCCheckPoint.aliyunLog(new HashMap<String, String>()
                    {
                        {
                            put("t", isConf ? "1" : "0");
                            put("e", eventCode);
                            put("username", username);
                            put("id", sipId);
                        }
                    }, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_VOIP_EVENT.getValue());
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        isTerminateCall = true;
        isInviteTimeout = true;
        if (call != null && call.isConference && AccountManager2.getInstance().getUsername().equals(call.getCaller()))
        {
            Log.i(TAG, "I am the conference caller.");
            confCallerQuitSelection(call);
        }
        else
        {
            if (call != null)
            {
                VoIpManager.getInstance().updateConferenceList(call.akeyCallId, AccountManager2.getInstance().getUsername(), Akeychat.McuActionType.Leave);
            }
            normalHangupCall(call);
        }
    }

    /**
     * Reads the display rotation on each configuration change and passes it on;
     * handleOrientationChanged ignores values that did not change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Determine device orientation
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        int rotation = windowManager.getDefaultDisplay().getRotation();
        handleOrientationChanged(rotation);
    }

    /**
     * Controls bound in initView and shown or hidden by the control bar refresh methods and
     * refreshUI.
     */
    private View buttonMute;
    private View loudspeakerView;
    private View hangupView;
    private View mAccept;
    private View conferenceLayout;
    private View floatButton;
    private boolean showFloatButton = true;
    private View conferenceBarLayout;
    private View logoView;

    /**
     * Order matters. Window features and full-screen are requested and EventBus registered before
     * super.onCreate and setContentView. Bluetooth starts after the runtime permission on Android
     * 12+, and the home receiver is registered. The purpose then decides p2p or conference before
     * initView, initVariables and refreshUI, which may already end the screen. Afterwards an
     * outgoing p2p call with no SipCall sends the invite, the invite timer is armed unless
     * restoring, conference records are cleared, and auto-accept runs if asked for.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        EmojiHandler.maybeStopOtherMusic(this);
        Log.i(TAG, "check ak-call " + hashCode());
        AKApplication.closeCallActivity();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        doNotRefreshTitle = true;//do not show title bar
        getIBaseActivity().requestFullScreenAndLayoutStable(false);
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            if (checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
            {
                // On Android 12 and later, Bluetooth setup waits for BLUETOOTH_CONNECT. A denial
                // skips it, but an error in the request still initialises it.
                getIBaseActivity().getRxPermissions().request(Manifest.permission.BLUETOOTH_CONNECT).subscribe(new ApiObserver<Boolean>()
                {
                    @Override
                    public void onError(Throwable e)
                    {
                        e.printStackTrace();
                        getIBaseActivity().initBluetooth();
                        Log.i(TAG, "Bluetooth failed " + e.getMessage());
                    }

                    @Override
                    public void onNext(Boolean it)
                    {
                        Log.i(TAG, "Bluetooth permission is $it");
                        if (it)
                        {
                            getIBaseActivity().initBluetooth();
                        }
                    }
                });
            }
            else
            {
                getIBaseActivity().initBluetooth();
            }
        }
        else
        {
            getIBaseActivity().initBluetooth();
        }
        Log.i(TAG, "check ak-call2");
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // The receiver catches close-system-dialogs broadcasts to react to the home key; onDestroy
        // unregisters it.
        AkeyChatUtils.registerNewReceiver(this, mHomeClick, intentFilter);

        // Keeps the screen on and lets the call show over, and wake, a locked device.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setContentView(R.layout.activity_call);
        mPurpose = getIntent().getStringExtra("start_purpose");
        Log.i(TAG, "call purpose " + mPurpose);
        inFinishing = false;
        SipCall call = VoIpManager.getInstance().getmCurrentCall();
        boolean isRestoreCallUI = false;

        // These three purposes are always p2p; a restore purpose takes the kind from the live call
        // instead.
        if ("voip_p2p_call".equals(mPurpose) || "voip_p2p_incoming".equals(mPurpose) || "voip_p2p_push_incoming".equals(mPurpose))
        {
            isP2PCall = true;
        }
        else if ("voip_restore_call_ui".equals(mPurpose))
        {
            // A restore request without a valid call has nothing to show, so the screen closes
            // before initView runs.
            if (call == null || !call.isCallValid())
            {
                Log.w(TAG, "call is null restore your sister");
                normalFinish = true;
                finish();
                return;
            }
            isP2PCall = !call.isConference;
            isRestoreCallUI = true;
        }
        // any call that is not a conference is treated as p2p
        if (call != null && !call.isConference)
        {
            isP2PCall = true;
        }

        showFloatButton = getIntent().getBooleanExtra(showFloat, true);
        int callType = getIntent().getIntExtra("call_type_key", -1);
        // Absent gives -1 and means audio, 1 means audio, and any other value, for example 2,
        // means video.
        isVideo = callType == 1 || callType == -1 ? false : true;
        initView();
        initVariables();
        Log.i(TAG, "will refresh ui in oncreate " + mCalleeUsername + "," + isP2PCall + ",purpose is " + mPurpose);
        // True means refreshUI already closed the screen, so the rest of setup is skipped.
        boolean stopCurrentInit = refreshUI();
        if (stopCurrentInit)
        {
            return;
        }
        if (isP2PCall)
        {
            if (call == null)//sb has not been connected, so i send invite
            {
                // An incoming call started by push, or a screen restored from a null call, waits
                // for the SipCall instead of inviting.
                if ("voip_p2p_push_incoming".equals(mPurpose) || getIntent().getBooleanExtra("restore_from_null_call", false))
                {
                    updateStateText(ResourceUtils.getString(context, R.string.waiting_answer) + "...");
                }
                else
                {
                    sendVoIPInvite(isVideo, mCalleeUsername);
                }
            }
            else
            {
                updateStateText(ResourceUtils.getString(context, R.string.invite_voip_float));
            }
        }
        else
        {
            mStateTextView.setVisibility(View.GONE);
        }
        // A restored call UI skips the invite timer, since the call was already set up earlier.
        if (!isRestoreCallUI)
        {
            startInviteTimeout();
        }
        // Only conferences send the record-clearing stanza.
        if (call != null && call.isConference)
        {
            clearConferenceRecord();
        }
        // With need_auto_accept, the answer path runs at once without a button press.
        if (getIntent().getBooleanExtra("need_auto_accept", false))
        {
            acceptCall(null);
        }
        AKApplication.clearAllNotices();
    }

    /**
     * After one second on an io thread, sends a ClearRecordStanza over the XMPP connection unless
     * the activity is finishing or there is no connection; failures are only printed. The timer is
     * not tied to the activity, so the isFinishing check is what stops it after the screen closes.
     */
    private void clearConferenceRecord()
    {
        Observable.timer(1, TimeUnit.SECONDS).subscribeOn(Schedulers.io()).subscribe(new ApiObserver<Long>()
        {
            @Override
            public void onError(Throwable e)
            {
                e.printStackTrace();
            }

            @Override
            public void onNext(Long aLong)
            {
                try
                {
                    Log.i(TAG, "do clearConferenceRecord " + isFinishing());
                    if (isFinishing())
                    {
                        return;
                    }
                    ClearRecordStanza rs = new ClearRecordStanza();
                    XMPPConnection connection = XMPPConnectionManager.Companion.getInstance().getConnection();
                    if (connection == null)
                    {
                        Log.w(TAG, "lwxcall not connect to server in clear all msg");
                        return;
                    }
                    connection.sendStanza(rs);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }


        });
    }

    /**
     * Unregisters the receiver and EventBus, then decides what happens to the call. A terminating
     * screen runs terminateSipSession. Otherwise a still-valid call moves to the float window. A
     * screen that closed abnormally with no SipCall reopens as a float window built from caller,
     * callee and purpose. Both float windows require overlay permission. Bluetooth handling is
     * released last.
     */
    @Override
    protected void onDestroy()
    {
        unregisterReceiver(mHomeClick);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
        Log.w(TAG, "destroy and terminate call: " + isTerminateCall + "," + mPurpose);
        if (isTerminateCall)
        {
            terminateSipSession();
        }
        else
        {
            SipCall currentCall = VoIpManager.getInstance().getmCurrentCall();
            if (currentCall != null && currentCall.isCallValid())
            {
                if (getIBaseActivity().ownFloatWindowPermission())
                {
                    VoIpManager.getInstance().displayCallFloatWindow();
                }
                else
                {
                    Log.w(TAG, "permission denied for float window");
                }
            }

            if (currentCall == null && !normalFinish)
            {
                if (getIBaseActivity().ownFloatWindowPermission())
                {
                    VoIpManager.getInstance().displayCallFloatWindow(mCallerUsername, mCalleeUsername, mPurpose);
                }
                else
                {
                    Log.w(TAG, "permission denied for float window");
                }
            }
        }
        getIBaseActivity().destroyBlue();
    }

    /**
     * Ignored once any member has joined (event 8) or when there is no conference. Otherwise it
     * kicks everyone, hangs up, and shows a no-answer dialog that finishes on confirm or dismiss.
     * stopFinish and normalFinish stop the DISCONNECTED state and onDestroy from acting on their
     * own.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FinishConferenceEvent event)
    {
        SipCall sipCall = VoIpManager.getInstance().getmCurrentCall();
        if (sipCall == null || !sipCall.isConference || hadOneJoined)
        {
            Log.i(TAG, "FinishConferenceEvent call is null or not conference");
            return;
        }
        stopFinish = true;
        normalFinish = true;
        stopConference();
        VoIpManager.getInstance().hungUpSipCall(mCalleeUsername, isInviteTimeout, false);
        getIBaseActivity().showAlertDialog(ResourceUtils.getString(context, R.string.lng_sipmcu_noanswer), ResourceUtils.getString(context, R.string.ok), v ->
        {
            finish();
        }, true, (dialog ->
        {
            finish();
        }));
    }

    /**
     * Back never leaves the call directly: it collapses to the float window when that is allowed
     * and is consumed either way.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            Log.w(TAG, "on key back down.");
            if (showFloatButton)
            {
                colapsoClick(floatButton);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Reads the start purpose again and rebuilds the screen from the current call.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        mPurpose = getIntent().getStringExtra("start_purpose");
        Log.i(TAG, "on new intent,purpose:" + mPurpose);
        refreshUI();
    }

    /**
     * With a call present, acquires the wake lock when the sensor manager asks for activation and
     * releases it otherwise. The isHeld checks skip repeated requests, and turning reference
     * counting off makes one release enough.
     */
    @Override
    public void onProximityTrackingChanged(boolean shouldActive)
    {
        if (VoIpManager.getInstance().getmCurrentCall() == null)
        {
            Log.w(TAG, "current call is null");
            return;
        }
        if (shouldActive)
        {
            if (localWakeLock.isHeld())
            {
                return;
            }
            localWakeLock.acquire();
        }
        else
        {
            if (!localWakeLock.isHeld())
            {
                return;
            }
            localWakeLock.setReferenceCounted(false);
            localWakeLock.release();
        }
    }

    /**
     * Hides the float window while the full screen is visible. A screen that has a member grid but
     * no SipCall any more shows a conference-gone toast and stops the session.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        VoIpManager.getInstance().hideCallFloatWindow();
        if (mAudioMemberAdapter != null)
        {
            SipCall call = VoIpManager.getInstance().getmCurrentCall();
            if (call != null)
            {
                mAudioMemberAdapter.refreshData(call.getCallPartyInConference(true));
            }
            else
            {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(ResourceUtils.getString(context, R.string.voip_conf_gone)));
                forceStopSipSession(mCalleeUsername, false);
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Allows proximity handling again and resumes sensor tracking each time the screen comes
        // back.
        isNeedDetectSensor = true;
        proximityManager.startTracking();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        isNeedDetectSensor = false;
        // Stopping hides both video surfaces, stops and releases sensor tracking, and drops the
        // wake lock whether or not it is held.
        mPreviewSurface.setVisibility(View.GONE);
        mRemoteSurface.setVisibility(View.GONE);
        proximityManager.stopTracking();
        proximityManager.release(0);
        localWakeLock.setReferenceCounted(false);
        localWakeLock.release();
    }

    /**
     * Attaches pjsip's video window once the remote texture exists; refreshVideoWindow skips
     * binding until then.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
    {
        Log.i(TAG, "surface changed");
        refreshVideoWindow();
    }

    /**
     * Detaches the video window before the texture goes away; returning true tells the TextureView
     * to release the SurfaceTexture itself.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
    {
        Log.i(TAG, "surface destroyed");
        hideRemoteVideoWindow();
        return true;
    }

    /**
     * Shows the local camera preview only for a p2p call that sends video. It creates the
     * VideoPreviewHandler for mPreviewSurface once and marks it active. For conferences and
     * audio-only calls it deactivates and drops the handler and hides the surface.
     */
    public void refreshPreviewVideo()
    {
        SipCall current = VoIpManager.getInstance().getmCurrentCall();
        if (current == null)
        {
            Log.w(TAG, "current video is null do not display preview video view");
            return;
        }
        if (current.isConference || !current.isOutputVideo())
        {
            if (previewHandler != null)
            {
                previewHandler.videoPreviewActive = false;
                if (mPreviewSurface.getVisibility() == View.VISIBLE)
                {
                    mPreviewSurface.setVisibility(View.GONE);
                }
                previewHandler = null;
            }
            Log.w(TAG, "illegal status ,do not display preview video view ");
            return;
        }
        if (previewHandler == null)
        {
            previewHandler = new VideoPreviewHandler(current, mPreviewSurface);
        }
        previewHandler.videoPreviewActive = true;
        if (mPreviewSurface.getVisibility() == View.GONE)
        {
            mPreviewSurface.setVisibility(View.VISIBLE);
        }
        Log.i(TAG, "display preview video view");


    }

    /**
     * Drags a small video surface around while keeping it inside bounds taken once when the
     * listener is built: screen width, and screen height minus the status bar. Views wider than
     * half the screen count as full size and are never dragged. It returns false on down and move
     * so the click listener still sees the gesture, and true on up only after a drag.
     */
    private static class MoveTouchListener implements View.OnTouchListener
    {

        /**
         * Pixels the finger may travel between down and up before the gesture counts as a drag.
         * For example, down at x 100 and up at 125 is 25 > 20, so no click.
         */
        int THRESHOLD = 20;

        /**
         * values that will define the boundaries of the screen and (not the view!)
         */
        int windowWidth = ScreenUtils.screenWidth();
        int windowHeight = ScreenUtils.screenHeight() - ScreenUtils.getStatusBarHeight(BroadcastHelper.get());
        float diffX;
        float diffY;
        float firstX;
        float firstY;
        int lastX;
        int lastY;

        @Override
        public boolean onTouch(View view, MotionEvent event)
        {
            // The shift halves the width: on a 1080 px screen any view wider than 540 px is
            // treated as full screen.
            if (view.getWidth() > windowWidth >> 1)
            {
                //full mode do not touch
                return false;
            }
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    firstX = event.getRawX();
                    firstY = event.getRawY();
                    lastX = (int) firstX;
                    lastY = (int) firstY;
                    break;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // a movement beyond THRESHOLD is a drag, so the event is consumed and no click follows
                    int x = (int) event.getRawX();
                    int y = (int) event.getRawY();
                    if (Math.abs(x - lastX) > THRESHOLD || Math.abs(y - lastY) > THRESHOLD)
                    {
                        // Avoid to call onClick
                        return true;
                    }

                    break;

                case MotionEvent.ACTION_MOVE:
                    //calculate the distance moved since first touch
                    diffX = event.getRawX() - firstX;
                    diffY = event.getRawY() - firstY;

                    //add the offset to current properties in order to move it right where we stopped dragging
                    float newX = view.getX() + diffX;
                    float newY = view.getY() + diffY;


                    // check for boundaries
                    if ((newX + view.getWidth()) > windowWidth && newX > 0)
                    {
                        newX = windowWidth - view.getWidth();
                    }
                    else if (newX < 0)
                    {
                        newX = 0;
                    }
                    if (newY + view.getHeight() > windowHeight && newY > 0)
                    {
                        newY = windowHeight - view.getHeight();
                    }
                    else if (newY < 0)
                    {
                        newY = 0;
                    }
                    view.setX(newX);
                    view.setY(newY);
                    view.requestLayout();

                    //after drawing the view to it's new position set the first touch points to it's current so we can move freely along
                    firstX = event.getRawX();
                    firstY = event.getRawY();
                    break;


            }
            return false;
        }
    }

    /**
     * Opens the user picker in voip_invite mode, limited to the call's group when it has a simple
     * group name; without a current call nothing opens.
     */
    public void inviteClick(View view)
    {
        SipCall call = VoIpManager.getInstance().getmCurrentCall();
        Intent intent;
        if (call != null)
        {
            intent = new Intent(this, UserListActivity.class);
            intent.putExtra("purpose", "voip_invite");
            if (!TextUtils.isEmpty(call.simpleGroupName))
            {
                intent.putExtra("aim_group", call.simpleGroupName);
            }
            startActivity(intent);
        }
        else
        {
            Log.w(TAG, "current call is null");
        }

    }

    /**
     * Toggles local mute through VoIpManager from the call's current state, under the debounce,
     * then redraws both mute controls.
     */
    public void muteClick(View view)
    {
        if (checkClick())
        {
            SipCall call = VoIpManager.getInstance().getmCurrentCall();
            if (call == null)
            {
                Log.w(TAG, "empty call");
                return;
            }
            VoIpManager.getInstance().setVoIPIsMute(!call.isLocalMute());
            refreshMuteView();
        }
    }

    @Override
    public boolean shouldActivateProximity()
    {
        return isNeedDetectSensor;
    }

    /**
     * Toggles whether this device sends video, from the call's current flag, and updates the
     * camera label.
     */
    public void videoCameraOnOffSwitch(View view)
    {
        if (checkClick())
        {
            SipCall call = VoIpManager.getInstance().getmCurrentCall();
            if (call == null)
            {
                Log.w(TAG, "nothing call");
                return;
            }
            VoIpManager.getInstance().setVoIPIsOutPutVideo(!call.isOutputVideo());
            refreshVideoCameraView();
        }
    }

    /**
     * Length in milliseconds of the animation that swaps the big and small video windows.
     */
    private int videoWindowAnimTime = 1000;

    /**
     * Tapping the full-size video toggles the control bar. Tapping the small one, under the
     * debounce, grows it to full screen through ViewWrapper properties (width, height, bottom
     * margin, x, y). When the animation ends, the other surface is taken out and added back at
     * mSmallWindowViewIndex as a 120x160 dp bottom-right window 200 dp above the bottom. The
     * enlarged one gets full-screen layout params. A cancelled animation restarts from a clone.
     */
    public void videoViewClick(View view)
    {
        int width = view.getWidth();
        if (width > mScreenWidth >> 1)
        {
            if (isControlBarVisible)
            {
                hideControlBar(false);
            }
            else
            {
                displayControlBar();
            }
            return;
        }
        if (!checkClick())
        {
            return;
        }
        Log.i(TAG, "do video click window");
        int previewW = mPreviewSurface.getWidth();
        int remoteW = mRemoteSurface.getWidth();

        // The wider surface is the big one; when the remote view is wider, the preview is the one
        // being enlarged.
        boolean isP = remoteW > previewW;
        if (isP)
        {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mPreviewSurface.getLayoutParams();
            Log.i(TAG, "1-l:" + lp.width + ",h:" + lp.height + ",left:" + mPreviewSurface.getLeft() + ",top:" + mPreviewSurface.getTop() + ",right:" + mPreviewSurface.getRight() + ",bottom:" + mPreviewSurface.getBottom() + "，v-w:" + mPreviewSurface.getWidth() + ",v-h:" + mPreviewSurface.getHeight());
            ViewWrapper viewWrapper = new ViewWrapper(mPreviewSurface);
            PropertyValuesHolder pvMinWidth = PropertyValuesHolder.ofInt("width", mPreviewSurface.getWidth(), mScreenWidth);
            PropertyValuesHolder pvMinHeight = PropertyValuesHolder.ofInt("height", mPreviewSurface.getHeight(), getIBaseActivity().getScreenHeight() - getIBaseActivity().getStatusBarHeight());
            PropertyValuesHolder pvMarginBottom = PropertyValuesHolder.ofInt("marginBottom", lp.bottomMargin, 0);
            PropertyValuesHolder pvMarginX = PropertyValuesHolder.ofFloat("XMustBePositive", mPreviewSurface.getX(), 0);
            PropertyValuesHolder pvMarginY = PropertyValuesHolder.ofFloat("YMustBePositive", mPreviewSurface.getY(), 0);

            ObjectAnimator ro = ObjectAnimator.ofPropertyValuesHolder(viewWrapper, pvMarginY, pvMarginX, pvMarginBottom, pvMinWidth, pvMinHeight);
            {
                ro.setDuration(videoWindowAnimTime);
            }
            ro.setInterpolator(new DecelerateInterpolator());
            ro.addListener(new Animator.AnimatorListener()
            {
                @Override
                public void onAnimationStart(Animator animation)
                {
                    Log.i(TAG, "before anim start check x:" + mPreviewSurface.getX() + ",y:" + mPreviewSurface.getY());
                }

                @Override
                public void onAnimationEnd(Animator animation)
                {
                    Log.i(TAG, "after anim end check x:" + mPreviewSurface.getX() + ",y:" + mPreviewSurface.getY());
                    mRootView.removeView(mRemoteSurface);
                    if (mRemoteSurface.getParent() == null)
                    {
                        mRootView.addView(mRemoteSurface, mSmallWindowViewIndex);
                        mRemoteSurface.setVisibility(View.VISIBLE);
                        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(ValueConvertUtils.dip2px(120f), ValueConvertUtils.dip2px(160f));
                        lp1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        lp1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        lp1.setMargins(0, 0, 0, ValueConvertUtils.dip2px(200f));
                        mRemoteSurface.setLayoutParams(lp1);

                        ViewGroup.MarginLayoutParams lp11 = new RelativeLayout.LayoutParams(mScreenWidth, getIBaseActivity().getScreenHeight() - getIBaseActivity().getStatusBarHeight());
                        lp11.setMargins(0, 0, 0, 0);
                        mPreviewSurface.setLayoutParams(lp11);
                        Log.i(TAG, "check-1 big view left:" + mPreviewSurface.getLeft() + ",top:" + mPreviewSurface.getTop() + ",x:" + mPreviewSurface.getX() + ",y:" + mPreviewSurface.getY() + ",w:" + mPreviewSurface.getWidth() + ",h:" + mPreviewSurface.getHeight());
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation)
                {
                    Log.i(TAG, "anim cancel-1");
                    // A cancel restarts a copy on the same wrapper, so the swap still ends in a
                    // consistent layout.
                    ObjectAnimator tmp = ro.clone();
                    tmp.setTarget(viewWrapper);
                    tmp.start();

                }

                @Override
                public void onAnimationRepeat(Animator animation)
                {
                    Log.i(TAG, "anim-1 re");
                }
            });
            ro.start();

        }
        else
        {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mRemoteSurface.getLayoutParams();
            Log.i(TAG, "2-l:" + lp.width + ",h:" + lp.height + ",left:" + mRemoteSurface.getLeft() + ",top:" + mRemoteSurface.getTop() + ",right:" + mRemoteSurface.getRight() + ",bottom:" + mRemoteSurface.getBottom() + "，v-w:" + mRemoteSurface.getWidth() + ",v-h:" + mRemoteSurface.getHeight());

            ViewWrapper viewWrapper = new ViewWrapper(mRemoteSurface);
            PropertyValuesHolder pvMinWidth = PropertyValuesHolder.ofInt("width", mRemoteSurface.getWidth(), mScreenWidth);
            PropertyValuesHolder pvMinHeight = PropertyValuesHolder.ofInt("height", mRemoteSurface.getHeight(), getIBaseActivity().getScreenHeight() - getIBaseActivity().getStatusBarHeight());
            PropertyValuesHolder pvMarginBottom = PropertyValuesHolder.ofInt("marginBottom", lp.bottomMargin, 0);
            PropertyValuesHolder pvMarginX = PropertyValuesHolder.ofFloat("XMustBePositive", mRemoteSurface.getX(), 0);
            PropertyValuesHolder pvMarginY = PropertyValuesHolder.ofFloat("YMustBePositive", mRemoteSurface.getY(), 0);

            ObjectAnimator ro = ObjectAnimator.ofPropertyValuesHolder(viewWrapper, pvMarginY, pvMarginX, pvMarginBottom, pvMinWidth, pvMinHeight);
            {
                ro.setDuration(videoWindowAnimTime);
            }
            ro.setInterpolator(new AccelerateDecelerateInterpolator());
            ro.addListener(new Animator.AnimatorListener()
            {
                @Override
                public void onAnimationStart(Animator animation)
                {
                    Log.i(TAG, "anim-2 start");
                }

                @Override
                public void onAnimationEnd(Animator animation)
                {
                    mRootView.removeView(mPreviewSurface);
                    if (mPreviewSurface.getParent() == null)
                    {
                        mRootView.addView(mPreviewSurface, mSmallWindowViewIndex);
                        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(ValueConvertUtils.dip2px(120f), ValueConvertUtils.dip2px(160f));
                        lp1.setMargins(0, 0, 0, ValueConvertUtils.dip2px(200f));
                        lp1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        lp1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        mPreviewSurface.setLayoutParams(lp1);
                        mPreviewSurface.setVisibility(View.VISIBLE);

                        ViewGroup.MarginLayoutParams lp11 = new RelativeLayout.LayoutParams(mScreenWidth, getIBaseActivity().getScreenHeight() - getIBaseActivity().getStatusBarHeight());
                        lp11.setMargins(0, 0, 0, 0);
                        mRemoteSurface.setLayoutParams(lp11);
                        Log.i(TAG, "check-2 big view left:" + mRemoteSurface.getLeft() + ",top:" + mRemoteSurface.getTop() + ",x:" + mRemoteSurface.getX() + ",y:" + mRemoteSurface.getY() + ",w:" + mRemoteSurface.getWidth() + ",h:" + mRemoteSurface.getHeight());
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation)
                {
                    Log.i(TAG, "anim cancel-2");
                    ObjectAnimator tmp = ro.clone();
                    tmp.setTarget(viewWrapper);
                    tmp.start();

                }

                @Override
                public void onAnimationRepeat(Animator animation)
                {
                    Log.i(TAG, "anim-2 re");
                }
            });
            ro.start();
        }
    }

    /**
     * Runs on a background thread because of ASYNC and removes the sticky event so it is handled
     * once. For the matching conference it refreshes the grid at once. Then it sleeps one second,
     * removes the listed parties from callees, and refreshes again on the UI thread. An empty
     * removal list stops after the first refresh.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.ASYNC)
    public void onEventMainThread(RemoveCallPartiesEvent event)
    {
        EventBus.getDefault().removeStickyEvent(event);
        if (VoIpManager.getInstance().getmCurrentCall() == null || !VoIpManager.getInstance().getmCurrentCall().isConference)
        {
            Log.i(TAG, "RefreshUIForConferenceEvent call is null or not conference");
            return;
        }
        // Events for another conference id are ignored, so a late event cannot change the current
        // call.
        if (!event.getId().equals(VoIpManager.getInstance().getmCurrentCall().akeyCallId))
        {
            Log.i(TAG, "RefreshUIForConferenceEvent failed,event.getId() is " + event.getId() + ",current is " + VoIpManager.getInstance().getmCurrentCall().akeyCallId);
            return;
        }
        try
        {
            List<CallParty> removeParties = event.getNeedRemove();
            Log.i(TAG, "RefreshUIForConferenceEvent+" + removeParties.size());
            runOnUiThread(() ->
            {
                SipCall call = VoIpManager.getInstance().getmCurrentCall();
                if (call == null || !call.isConference)
                {
                    return;
                }
                if (mAudioMemberAdapter != null)
                {
                    mAudioMemberAdapter.refreshData(call.getCallPartyInConference(true));
                }
            });

            if (removeParties.size() == 0)
            {
                return;
            }
            Thread.sleep(1000);

            SipCall call = VoIpManager.getInstance().getmCurrentCall();
            call.callees.removeAll(removeParties);
            runOnUiThread(() ->
            {

                if (call.isConference)
                {
                    if (mAudioMemberAdapter != null)
                    {
                        mAudioMemberAdapter.refreshData(call.getCallPartyInConference(true));
                    }
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }


    }

    /**
     * Central handler for call events posted by VoIpManager and by this screen; the caller's
     * display name is looked up first for the hint toasts. Member events refresh or query the
     * grid. Events 1 to 3 apply mute, camera and kick changes for the matching call id, and 4
     * replays the call state. Error and rejection events show a toast and finish normally.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final AKSipCallEvent event)
    {

        SipCall call = VoIpManager.getInstance().getmCurrentCall();
        String callerCName = null;
        if (call != null)
        {
            User user = UserManager.getInstance().getUserInfoByName(call.getCallUsername());
            if (user != null)
            {
                callerCName = UserNameUtils.getUserDisplayNameWithoutOrgGroup(user);
            }
        }
        Log.i(TAG, "receive ak sip event:" + event.getType());
        switch (event.getType())
        {
            //获取成员列表
            case 100:
                periodRefreshConfMembers();
                break;
            // Redraws the member grid from the call's in-room parties; errors are printed and
            // ignored.
            case 101:
                if (call != null)
                {
                    try
                    {
                        mAudioMemberAdapter.refreshData(call.getCallPartyInConference(true));
                    }
                    catch (Exception exp)
                    {
                        exp.printStackTrace();
                    }
                }
                break;
            // Mute changed on the current call. The mute controls are redrawn, and non-callers get
            // a toast naming the caller, the resume wording when event.value is true.
            case 1:
                if (call == null)
                {
                    Log.w(TAG, "current call is null");
                    return;
                }
                // An event for another call id is dropped before anything changes.
                if (!call.akeyCallId.equals(event.callId))
                {
                    Log.w(TAG, "not current call,cur id:" + call.akeyCallId + ",other id:" + event.callId);
                    return;
                }
                refreshMuteView();
                if (call.getCallUsername().equals(AccountManager2.getInstance().getUsername()))
                {
                    Log.w(TAG, "i'm caller ignore a  toast");
                    return;
                }
                if (!TextUtils.isEmpty(callerCName))
                {
                    String showName = callerCName;
                    if (event.value)
                    {
                        getIBaseActivity().showToast(String.format(ResourceUtils.getString(context, R.string.x_voip_audio_resume_ctrl_hint), showName));
                    }
                    else
                    {
                        getIBaseActivity().showToast(String.format(ResourceUtils.getString(context, R.string.x_voip_audio_ctrl_hint), showName));
                    }
                }

                break;
            case 2:
                if (call == null)
                {
                    Log.w(TAG, "current call is null");
                    return;
                }
                if (!call.akeyCallId.equals(event.callId))
                {
                    Log.w(TAG, "not current call,cur id:" + call.akeyCallId + ",other id:" + event.callId);
                    return;
                }
                refreshVideoCameraView();
                if (call.getCallUsername().equals(AccountManager2.getInstance().getUsername()))
                {
                    Log.w(TAG, "i'm caller ignore v  toast");
                    return;
                }
                if (!TextUtils.isEmpty(callerCName))
                {
                    String showName = callerCName;
                    getIBaseActivity().showToast(String.format(ResourceUtils.getString(context, R.string.x_voip_video_ctrl_hint), showName));
                }
                break;
            case 3:
                if (call == null)
                {
                    Log.w(TAG, "current call is null");
                    return;
                }
                if (!call.akeyCallId.equals(event.callId))
                {
                    Log.w(TAG, "not current call,cur id:" + call.akeyCallId + ",other id:" + event.callId);
                    return;
                }
                // The kick-owner source sends the owner to the leave-or-end dialog instead of
                // closing the screen.
                if (event.eventSource.equals("kick-owner"))
                {
                    confCallerQuitSelection(call);
                    return;
                }
                // Any other kick closes this screen first. Then, for non-callers, the toast picks
                // kicked or conference-stopped wording by the event source.
                forceStopSipSession(mCalleeUsername, false);
                if (call.getCallUsername().equals(AccountManager2.getInstance().getUsername()))
                {
                    Log.w(TAG, "i'm caller ignore v  toast");
                    return;
                }
                if (!TextUtils.isEmpty(callerCName))
                {
                    String showName = callerCName;
                    if (event.eventSource.equals("handle-kick-1"))
                    {
                        EventBusUtils.sendEvent(ToastEvent.newToastEvent(String.format(ResourceUtils.getString(context, R.string.x_voip_kick_hint), showName)));
                    }
                    else if (event.eventSource.equals("handle-kick-1-stop"))
                    {
                        EventBusUtils.sendEvent(ToastEvent.newToastEvent(String.format(ResourceUtils.getString(context, R.string.x_voip_conf_stop_hint), showName)));
                    }

                }
                break;
            case 4:
                try
                {
                    Log.i(TAG, "call state update");
                    if (call != null)
                    {
                        // A null call ends the screen instead of replaying state; errors while
                        // replaying are printed.
                        updateCallState(event.callInfo);
                    }
                    else
                    {
                        normalFinish = true;
                        finish();
                    }
                }
                catch (Exception exp)
                {
                    exp.printStackTrace();
                }
                break;
            // Events 5, 6 and 7 come from sendVoIPInvite's error path; each toasts its reason and
            // closes normally.
            case 5:
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(ResourceUtils.getString(context, R.string.offline_pls_try_later)));
                normalFinish = true;
                finish();
                break;
            case 6:
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(ResourceUtils.getString(context, R.string.server_error_try_later)));
                normalFinish = true;
                finish();
                break;
            case 7:
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(ResourceUtils.getString(context, R.string.call_timeout)));
                normalFinish = true;
                finish();
                break;
            // Records that someone joined, so FinishConferenceEvent no longer ends the conference.
            case 8:
                hadOneJoined = true;
                // falls through to refresh the member list
            case 9://update room info
                if (call != null)
                {
                    if (mAudioMemberAdapter != null)
                    {
                        mAudioMemberAdapter.refreshData(call.getCallPartyInConference(true));
                    }
                }
                else
                {
                    Log.w(TAG, "conference is null");
                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(ResourceUtils.getString(context, R.string.voip_conf_gone)));
                    normalFinish = true;
                    finish();
                }
                break;
            // Each remaining event posts its own toast text, or for 14 the server description, and
            // closes as a normal finish.
            case 10:
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.network_unreachable_call_disconnect_auto));
                normalFinish = true;
                finish();
                break;
            // Rebuilds the screen from the current call.
            case 11:
                refreshUI();
                break;
            case 12:
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.other_app_accept));
                normalFinish = true;
                finish();
                break;
            case 13:
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.not_support_server));
                normalFinish = true;
                finish();
                break;
            case 14:
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(event.description));
                normalFinish = true;
                finish();
                break;
            default:
                break;
        }

    }

    /**
     * Set by member-joined event 8; once true, FinishConferenceEvent is ignored.
     */
    boolean hadOneJoined = false;

    /**
     * Ends the call when the user in the event is either party of this call.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UserWrapper wrapper)
    {
        String deleteName = wrapper.user.getName();
        if (deleteName.equals(mCalleeUsername) || deleteName.equals(mCallerUsername))
        {
            forceStopSipSession(mCalleeUsername, false);
        }
    }

    /**
     * True when the screen closes on purpose. onDestroy opens a float window for a missing SipCall
     * only when this is still false, and CallNormalFinishEvent can set it from outside.
     */
    private boolean normalFinish = false;

    /**
     * Clicks the mute view from code, then posts event 1 for the current call so the dispatcher
     * redraws the mute controls.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ToggleLocalMuteEvent marker)
    {
        mMuteView.performClick();
        SipCall call = VoIpManager.getInstance().getmCurrentCall();
        if (call == null)
        {
            return;
        }
        EventBusUtils.sendEvent(new AKSipCallEvent(1, call.akeyCallId, "mute-local"));
    }

    /**
     * Shows the not-found text, then one second later clicks the view with id iv_hung.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(VoIPNotReadyEvent voipNotReadyEvent)
    {
        updateStateText(ResourceUtils.getString(context, R.string.voip_state_not_found));
        Observable.timer(1, TimeUnit.SECONDS, Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .as(bindAutoDispose()).subscribe(new ApiObserver<Long>()
        {
            @Override
            public void onNext(Long aLong)
            {
                findViewById(R.id.iv_hung).performClick();
            }
        });
    }

    /**
     * Deselects the loudspeaker controls when a Bluetooth device connects, binding the conference
     * ids if nothing is bound yet.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BluetoothConnectedEvent bluetoothConnectedEvent)
    {
        if (handsfreeBtn == null)
        {
            handsfreeBtn = (ImageView) findViewById(R.id.handsfree_btn);
        }
        if (handsfressTxt == null)
        {
            handsfressTxt = (TextView) findViewById(R.id.handsfree_txt);
        }
        handsfreeBtn.setSelected(false);
        handsfressTxt.setSelected(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CallNormalFinishEvent emptyEvent)
    {
        // Marks the coming close as intended so onDestroy does not open the float window for a
        // missing call.
        normalFinish = true;
    }

    /**
     * Sticky, and removed when received. When the event's group simple name starts with the call's
     * group name (call group abc matches abc and abcd), the call is hung up and the screen closed.
     * Calls without a group ignore it.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupNameEvent event)
    {
        EventBus.getDefault().removeStickyEvent(event);
        SipCall call = VoIpManager.getInstance().getmCurrentCall();
        if (call == null)
        {
            return;
        }
        if (TextUtils.isEmpty(call.simpleGroupName) || !event.getGroupSimpleName().startsWith(call.simpleGroupName))
        {
            return;
        }
        Log.i(TAG, "FinishCallByTips " + call.simpleGroupName + "**" + event.getGroupSimpleName());
        normalHangupCall(call);
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DescriptionEvent event)
    {
        getIBaseActivity().showToast(event.getDes());
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
    {

    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface)
    {

    }

    /**
     * Grid adapter for conference members. refreshData clears and refills the same list object
     * given to the constructor. Each cell shows an avatar and a name (the me string for this
     * user), the caller in green, and a status line for members not yet in the room.
     */
    public static class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.VHolder>
    {
        private String TAG = "RecyclerAdapter";
        private Context mContext;
        private ArrayList<CallParty> mList;
        public View.OnLongClickListener mLongClick;

        public RecyclerAdapter(Context conetxt, ArrayList<CallParty> cList)
        {
            mContext = conetxt;
            mList = cList;
        }

        @Override
        public int getItemCount()
        {
            // A null list counts as zero cells.
            return mList == null ? 0 : mList.size();
        }

        public void refreshData(ArrayList<CallParty> data)
        {
            // A null list is ignored instead of emptying the grid.
            if (data == null)
            {
                Log.w(TAG, "illegal data pls check your list");
                return;
            }
            mList.clear();
            mList.addAll(data);
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(VHolder VHolder, int i)
        {
            CallParty party = mList.get(i);
            User tmpUser = UserManager.getInstance().getUserInfoByName(party.name);
            if (tmpUser != null)
            {
                if (AccountManager2.getInstance().getUsername().equals(tmpUser.getName()))
                {
                    GlideImageManager.getInstance().displayUserAvatar(UserManager.getInstance().getUserMe(), VHolder.avatar);
                    VHolder.nameTxt.setText(ResourceUtils.getString(mContext, R.string.me));
                }
                else
                {
                    GlideImageManager.getInstance().displayUserAvatar(tmpUser, VHolder.avatar);
                    VHolder.nameTxt.setText(UserNameUtils.getUserDisplayNameWithoutOrgGroup(tmpUser));
                }
            }
            else
            {
                VHolder.nameTxt.setText("");
            }
            if (party.isCaller())
            {
                AkeyChatUtils.setTextColor(VHolder.nameTxt, R.color.main_green);
            }
            else
            {
                AkeyChatUtils.setTextColor(VHolder.nameTxt, R.color.white);
            }
            if (party.isInRoom())
            {
                VHolder.status.setVisibility(View.INVISIBLE);
            }
            else
            {
                VHolder.status.setVisibility(View.VISIBLE);
                // Status depends on milliseconds since the party's receivedTime. Under 60000 shows
                // outgoing, over 62000 hides the line, and 60000 to 62000 shows peer-busy; for
                // example 61000 shows peer-busy. The text changes only when the cell is bound
                // again.
                long cur = System.currentTimeMillis() - party.receivedTime;
                if (cur < 60000)
                {
                    VHolder.status.setText(ResourceUtils.getString(mContext, R.string.lng_sipmcu_outgoning));
                }
                else if (cur > 62000)
                {
                    VHolder.status.setVisibility(View.INVISIBLE);
                }
                else
                {
                    VHolder.status.setText(ResourceUtils.getString(mContext, R.string.lng_sipmcu_peerbusy));
                }

            }
            // Tags the cell with its CallParty, which the long-click handler reads back through
            // getTag.
            VHolder.itemView.setTag(party);
        }

        @Override
        public VHolder onCreateViewHolder(ViewGroup viewGroup, int i)
        {
            return new VHolder(LayoutInflater.from(mContext).inflate(R.layout.circle_avatar_layout, viewGroup, false));
        }

        /**
         * Holds the avatar, name and status views of one circle_avatar_layout cell.
         */
        public static class VHolder extends RecyclerView.ViewHolder
        {
            public View itemView;
            public CircleImageView avatar;
            public TextView nameTxt;
            public TextView status;

            public VHolder(View itemView)
            {
                super(itemView);
                this.itemView = itemView;
                avatar = (CircleImageView) itemView.findViewById(R.id.group_element_avatar_img);
                nameTxt = (TextView) itemView.findViewById(R.id.group_element_nickname);
                status = (TextView) itemView.findViewById(R.id.group_element_status);
            }
        }
    }

    // shows the call float window when the home key is pressed
    private BroadcastReceiver mHomeClick = new BroadcastReceiver()
    {
        // Only the home-key reason is acted on. Without overlay permission a snackbar offers the
        // float window settings instead of showing the window.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
            Log.w(TAG, "home clicked, reason: " + reason);
            if (TextUtils.isEmpty(reason))
            {
                return;
            }
            if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason))
            {
                if(!getIBaseActivity().ownFloatWindowPermission()){
                    //申请权限
                    getIBaseActivity().showSnackBar(ResourceUtils.getString(context, R.string.permission_deny_float_window),
                        ResourceUtils.getString(context, R.string.go_setting),(v)->getIBaseActivity().gotoFloatingWindowSettings());
                }else{
                    VoIpManager.getInstance().displayCallFloatWindow();
                }
            }
        }
    };

}
