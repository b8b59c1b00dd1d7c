/*
 * Runs the full-screen call page for one unstable chat call, driven by the UnStableCallInfo
 * carried in the launch intent and in any later intent passed to onNewIntent. handleIntent wakes
 * the screen and unlocks the keyguard. It checks the call ID against the one this screen has
 * pinned and sets the status text. It then shows either the outgoing layout with a cancel button
 * or the incoming layout with accept and reject buttons, or closes after a short delay for an
 * ending state. Accept and hang-up go through a ConnectionService binder bound in onCreate; until
 * onServiceConnected has run, those buttons do nothing. An incoming invite also arms a 30-second
 * timer that hangs up if the call is still unanswered.
 */
package ak.im.ui.activity;

import ak.im.service.ConnectionService;

import ak.im.module.UnStableCallInfo;
import ak.im.module.User;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.NoticeManager;
import ak.im.sdk.manager.UnstableChatManager;
import ak.im.sdk.manager.UserManager;
import ak.im.service.AKCoreService;
import ak.im.utils.KeyguardHelper;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.view.CircleImageView;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.reactivex.Observable;

import io.reactivex.schedulers.Schedulers;

import ak.im.net.ApiObserver;

import ak.im.R;

import java.util.concurrent.TimeUnit;

public class UnStableInCallScreen extends OldActivity {

    private Button cancelButton = null;
    private LinearLayout calledLayout = null;
    private Button rejectButton = null;
    private Button acceptButton = null;

    private TextView callStatusText = null;

    private CircleImageView calleeAvatar = null;
    private CircleImageView callerAvatar = null;
    private TextView callerNameView = null;
    private TextView calleeNameView = null;

    private KeyguardHelper keyguardHelper;
    private PowerManager.WakeLock wakeLock;

    /**
     * remoteUser and callState are replaced on every valid intent, while unstableChatId is set
     * once by the first valid intent and then identifies which call this screen belongs to.
     */
    private User remoteUser = null;
    private String callState = null;
    private String unstableChatId = null;
    /**
     * Pending 30-second auto-hang-up for an incoming invite; it is disposed before a new one is
     * armed and in onDestroy.
     */
    private ApiObserver<Long> acceptTimeout;

    private int counter = 0;

    /**
     * Callers test both fields, because onServiceDisconnected clears only coreService and leaves
     * serviceBound as it was.
     */
    protected ConnectionService coreService = null;
    protected boolean serviceBound = false;

    protected ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName arg0) {
            coreService = null;
        }

        public void onServiceConnected(ComponentName arg0, IBinder arg1) {
            Log.i("UnStableInCallScreen", "connect asimcoreservice  OK");
            coreService = ConnectionService.CoreServiceStub.asInterface(arg1);
            serviceBound = true;
        }
    };

    /**
     * Sends accept and then a heartbeat for the chat ID held by UnstableChatManager, not the
     * pinned unstableChatId field. It then records the current time as the last activity and marks
     * the call accepted, which makes the pending timeout skip its hang-up. It does nothing when
     * the service is not connected yet, and a RemoteException is only printed.
     */
    private void acceptCall() {
        if ((serviceBound) && (this.coreService != null)) {
            try {
                this.coreService.unstablechat_accept(UserManager.getInstance().getUserMe().getJID(), this.remoteUser.getJID(), UnstableChatManager.getIntance().getmActiveUnstableChatID());
                this.coreService.unstablechat_heart(UserManager.getInstance().getUserMe().getJID(), this.remoteUser.getJID(), UnstableChatManager.getIntance().getmActiveUnstableChatID());
                UnstableChatManager.getIntance().setmLastActiveMsgTime(System.currentTimeMillis());
                UnstableChatManager.getIntance().setAccepted(true);
            } catch (RemoteException localRemoteException) {
                localRemoteException.printStackTrace();
            }
        }
    }

    /**
     * Posting to the decor view runs finish on the UI thread after the delay, so an ending status
     * stays visible for that long before the screen closes.
     */
    private void finishDelayed(long delay) {
        getWindow().getDecorView().postDelayed(this::finish, delay);
    }

    /**
     * Builds the status line for a state string; only the received refuse, cancel, busy and
     * ring-timeout states prefix the remote name. Any state not listed, for example
     * callstate_sendcancle_ok, yields an empty string. remoteUser must already be non-null, which
     * handleIntent checks before calling.
     */
    private final String getCallStateText(String state, Context context) {
        String displayName = remoteUser.getDisplayName();
        // Names longer than 8 characters are cut: a 10-character name "abcdefghij" becomes
        // "abcdefgh...".
        if (displayName.length() > 8)
            displayName = displayName.substring(0, 8) + "...";
        if ("callstate_calling".equals(state)) {
            return ResourceUtils.getString(context, R.string.waiting_for_accept);
        }
        if ("callstate_sendinvite_ok".equals(state)) {
            return ResourceUtils.getString(context, R.string.unstablechatcall_state_connecting);

        }
       else if ("callstate_canncle".equals(state)) {
            return ResourceUtils.getString(context, R.string.unstablechatcall_state_disconnected);
        }
        if ("callstate_recvring".equals(state))
            return ResourceUtils.getString(context, R.string.waiting_for_accept);
        if ("callstate_recvinvite".equals(state))
            return ResourceUtils.getString(context, R.string.request_a_security_session);
        if ("callstate_recvcancle".equals(state))
            return displayName + ResourceUtils.getString(context, R.string.unstablechatcall_state_disconnected);
        if ("callstate_recvrefuse".equals(state))
            return displayName + ResourceUtils.getString(context, R.string.unstablechatcall_state_refuse);
        if ("callstate_recvbusy".equals(state))
            return displayName + ResourceUtils.getString(context, R.string.unstablechatcall_state_incall);
        else if ("callstate_recvring_outtime".equals(state)) {
            return displayName + ResourceUtils.getString(context, R.string.no_response);
        } else {
            return "";
        }
    }

    /**
     * Must run before handleIntent, which writes to these views. Reject and cancel share hangUp,
     * so declining an incoming call and cancelling an outgoing one send the same request.
     */
    private void initView() {
        this.callerNameView = ((TextView) findViewById(R.id.tv_caller));
        this.calleeNameView = ((TextView) findViewById(R.id.tv_callee));
        this.cancelButton = ((Button) findViewById(R.id.calling_cancel_btn));
        this.calledLayout = ((LinearLayout) findViewById(R.id.called_layout));
        this.rejectButton = ((Button) findViewById(R.id.reject_btn));
        this.acceptButton = ((Button) findViewById(R.id.accept_btn));
        this.callStatusText = ((TextView) findViewById(R.id.call_status_txt));
        this.calleeAvatar = ((CircleImageView) findViewById(R.id.iv_callee_avatar));
        this.callerAvatar = ((CircleImageView) findViewById(R.id.iv_caller_avatar));
        this.rejectButton.setOnClickListener(view -> this.hangUp());
        this.cancelButton.setOnClickListener(view -> this.hangUp());
        this.acceptButton.setOnClickListener(view -> this.acceptCall());
    }

    /**
     * Hangs up the chat ID held by UnstableChatManager. It is also called from the timeout
     * observer on an io-scheduler thread, so the binder call can happen off the main thread.
     */
    private void hangUp() {
        if ((this.serviceBound) && (this.coreService != null)) {
            try {
                this.coreService.unstablechat_hangup(UserManager.getInstance().getUserMe().getJID(), this.remoteUser.getJID(), UnstableChatManager.getIntance().getmActiveUnstableChatID());
            } catch (RemoteException localRemoteException) {
                localRemoteException.printStackTrace();
            }
        }
    }

    private void handleIntent(Intent intent) {
        // Without an intent there is no call to show, so the screen shows a toast and closes.
        if (intent == null) {
            Log.i("UnStableInCallScreen", "intent is null");
            if ((this.wakeLock != null) && (this.wakeLock.isHeld())) {
                this.wakeLock.release();
            }
            String str = ResourceUtils.getString(this.activityContext, R.string.unstablechatcall_state_null);
            getIBaseActivity().showToast(str);
            finish();
            return;
        }
        // The wake lock is created once and is not reference-counted, so acquiring it again on
        // each new intent does not stack and one release frees it. ACQUIRE_CAUSES_WAKEUP turns the
        // screen on, and ON_AFTER_RELEASE keeps it lit briefly after release.
        if (this.wakeLock == null) {
            PowerManager pmManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            wakeLock = pmManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "UnStableInCallScreen:lockTag");
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire();
        } else {
            wakeLock.acquire();
        }
        // The keyguard is unlocked on every intent and locked again in onStop.
        if (keyguardHelper == null) {
            keyguardHelper = KeyguardHelper.getKeyguardManager(this);
            keyguardHelper.unlock();
        } else {
            keyguardHelper.unlock();
        }
        UnStableCallInfo mUnStableCallInfo = intent.getParcelableExtra("unstablecallinfo_key");
        // An intent lacking the call info, its JID or its state is ignored. The screen releases
        // the lock but stays open with whatever it showed before.
        if ((mUnStableCallInfo == null) || (mUnStableCallInfo.getJID() == null) || (mUnStableCallInfo.getState() == null)) {
            Log.i("UnStableInCallScreen", "mUnStableCallInfo is null");
            if ((this.wakeLock != null) && (this.wakeLock.isHeld()))
                this.wakeLock.release();
            return;
        }
        // The first valid intent pins the chat ID. A later intent with the same ID just refreshes
        // the view. A different ID closes this screen and starts it again with the new info, so
        // the page always shows the call it was launched for.
        if (unstableChatId == null) {
            unstableChatId = mUnStableCallInfo.getUnStableChatID();
            Log.d("UnStableInCallScreen", "when oncreate ,this code will be executed");
        } else if (unstableChatId.equals(mUnStableCallInfo.getUnStableChatID()))
            Log.d("UnStableInCallScreen", "when activity is exist,onNewIntent will be executed,unstableChatID is the same,this code will executed");
        else {
            Log.d("UnStableInCallScreen", "when activity is exist,onNewIntent will be executed,unstableChatID is not the same,this code will executed to make sure that the activity view is now unstableChatID's view");
            finish();
            Intent intent1 = new Intent();
            intent1.setClass(this.activityContext, UnStableInCallScreen.class);
            intent1.putExtra("unstablecallinfo_key", mUnStableCallInfo);
            intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent1);
            if ((this.wakeLock != null) && (this.wakeLock.isHeld()))
                this.wakeLock.release();
            return;
        }
        callState = mUnStableCallInfo.getState();
        // The remote party must be a known contact; if not, notifications are cleared and the
        // screen closes.
        remoteUser = UserManager.getInstance().getUserIncontacters(mUnStableCallInfo.getJID());
        if ((this.callState == null) || (remoteUser == null)) {
            if ((this.wakeLock != null) && (this.wakeLock.isHeld()))
                this.wakeLock.release();
            NoticeManager.getInstance().clearUnstableAndUCallMessageNotify();
            this.cancelButton.setVisibility(View.VISIBLE);
            this.calledLayout.setVisibility(View.GONE);
            finish();
            return;
        }
        // Set before branching, so ending states still show their text during the one-second
        // delayed close.
        this.callStatusText.setText(getCallStateText(this.callState, this));
        if ("callstate_recvinvite".equals(callState)) {
            // An invite is shown only while it matches UnstableChatManager's active chat ID,
            // compared ignoring case; otherwise it is stale and the screen closes.
            if ((UnstableChatManager.getIntance().getmActiveUnstableChatID() == null) || ((!unstableChatId.equalsIgnoreCase(UnstableChatManager.getIntance().getmActiveUnstableChatID())))) {
                Log.i("UnStableInCallScreen", "intent call id " + unstableChatId + ", managed active call id " + UnstableChatManager.getIntance().getmActiveUnstableChatID() + ", finish");
                this.finish();
                if ((this.wakeLock != null) && (this.wakeLock.isHeld()))
                    this.wakeLock.release();
                return;
            }
            NoticeManager.getInstance().dispatchUnStableInCallNotify(mUnStableCallInfo);
            // Disposing the old timer keeps repeated invites for the same call from arming several
            // hang-ups.
            if (acceptTimeout != null)
                acceptTimeout.dispose();
            acceptTimeout = new ApiObserver<Long>() {

                // The chat ID and both JIDs are captured when the timer is armed, so the check
                // compares against the call that started the timer.
                String chatId = mUnStableCallInfo.getUnStableChatID();
                String myJid = UserManager.getInstance().getUserMe().getJID();
                String remoteJid = mUnStableCallInfo.getJID();

                @Override
                public void onNext(Long l) {
                    // Hangs up only if that chat is still the active one between these two users
                    // and nobody accepted it; a call that was accepted or replaced in the meantime
                    // is left alone.
                    if ((chatId.equalsIgnoreCase(UnstableChatManager.getIntance().getmActiveUnstableChatID())) && (UnstableChatManager.getIntance().hasActiveUnstableChat(myJid, remoteJid)) && (!UnstableChatManager.getIntance().isAccepted())) {
                        Log.i("UnStableInCallScreen", "CheckAcceptOutTime huangUp ");
                        hangUp();
                    } else
                        Log.i("UnStableInCallScreen", "do not need check CheckAcceptOutTime or is not AcceptOutTime");
                }
            };
            //30秒后还没有接听电话，则自动挂断
            Observable.timer(30, TimeUnit.SECONDS, Schedulers.io()).subscribe(acceptTimeout);
        }
        // Outgoing states: this user is shown as the caller and the remote user as the callee,
        // with only the cancel button visible; only callstate_calling also posts the in-call
        // notification.
        if (("callstate_calling".equals(callState)) || ("callstate_sendinvite_ok".equals(callState)) || ("callstate_recvring".equals(callState))) {
            if ("callstate_calling".equals(callState)) {
                NoticeManager.getInstance().dispatchUnStableInCallNotify(mUnStableCallInfo);
            }
            GlideImageManager.getInstance().displayUserAvatar(remoteUser, this.calleeAvatar);
            GlideImageManager.getInstance().displayUserAvatar(UserManager.getInstance().getUserMe(), this.callerAvatar);
            this.callerNameView.setText(UserManager.getInstance().getUserMe().getNickName());
            this.calleeNameView.setText(remoteUser.getNickName());
            this.cancelButton.setVisibility(View.VISIBLE);
            this.calledLayout.setVisibility(View.GONE);
        } else if (("callstate_recvbusy".equals(callState)) || ("callstate_recvrefuse".equals(callState)) || ("callstate_recvcancle".equals(callState)) || ("callstate_canncle".equals(callState)) || ("callstate_recvring_outtime".equals(callState)) || ("callstate_sendcancle_ok".equals(callState)) || ("callstate_sendcancle_err".equals(callState)) || ("callstate_recvaccept".equals(callState))
                || ("callstate_sendaccept_ok".equals(callState)) || ("callstate_sendaccept_err".equals(callState))) {
            // Ending and acknowledgement states clear call notifications and close the page after
            // 1000 ms instead of at once.
            NoticeManager.getInstance().clearUnstableAndUCallMessageNotify();
            finishDelayed(1000L);
            if ((this.wakeLock != null) && (this.wakeLock.isHeld()))
                this.wakeLock.release();
            return;
        } else if ("callstate_recvinvite".equals(callState)) {
            this.cancelButton.setVisibility(View.GONE);
            this.calledLayout.setVisibility(View.VISIBLE);
            GlideImageManager.getInstance().displayUserAvatar(remoteUser, this.callerAvatar);
            GlideImageManager.getInstance().displayUserAvatar(UserManager.getInstance().getUserMe(), this.calleeAvatar);
            this.callerNameView.setText(remoteUser.getNickName());
            this.calleeNameView.setText(UserManager.getInstance().getUserMe().getNickName());
        }
        // The wake lock is held only while one intent is handled; its job is to wake the screen.
        if ((this.wakeLock != null) && (this.wakeLock.isHeld())) {
            this.wakeLock.release();
        }
    }

    /**
     * The window flags let the page appear over the lock screen and turn the display on.
     * requestWindowFeature has to come before setContentView. handleIntent runs before the service
     * is bound, so accept and hang-up stay unavailable until the connection callback arrives.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.unstablechat_call);
        initView();
        handleIntent(getIntent());
        Intent i = new Intent();
        i.setClass(this.activityContext, AKCoreService.class);
        i.setPackage(getPackageName());
        bindService(i, this.serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Disposing the timer stops an auto-hang-up from firing after the screen is gone; the ring is
     * stopped on every close.
     */
    protected void onDestroy() {
        super.onDestroy();
        unbindService(this.serviceConnection);
        UnstableChatManager.getIntance().stopRing();
        if (acceptTimeout != null)
            acceptTimeout.dispose();
    }

    /**
     * Back sends the whole task to the background instead of finishing, so the call screen and its
     * timer keep running.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d("UnStableInCallScreen", "Key down : " + keyCode);
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                moveTaskToBack(true);
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            Log.i("UnStableInCallScreen", "onNewIntent");
            // setIntent makes getIntent return the latest call info.
            setIntent(intent);
            handleIntent(intent);
            super.onNewIntent(intent);
        } else {
            Log.i("UnStableInCallScreen", "intent is null");
            if ((this.wakeLock != null) && (this.wakeLock.isHeld())) {
                this.wakeLock.release();
            }
            finish();
        }
    }

    protected void onStart() {
        super.onStart();
    }

    /**
     * Locks the keyguard again once the page is no longer visible, undoing the unlock done in
     * handleIntent.
     */
    protected void onStop() {
        super.onStop();
        if (this.keyguardHelper != null) {
            this.keyguardHelper.lock();
        }
    }
}
