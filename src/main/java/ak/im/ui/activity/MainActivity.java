/*
 * Runs the signed-in main screen: a tab bar over a non-swipeable ViewPager, a title bar styled for
 * secure or plain mode, a "more" popup, and banners and dialogs about push registration. onCreate
 * sends a session with no completed login to the launcher and finishes. Otherwise it carries out
 * the purpose intent through handleIntentAction, binds views and builds the tab fragments in
 * initView, registers with EventBus, and starts a delayed background job for push setup. setupTabs
 * builds the fragment list from account feature flags. Most EventBus handlers find a fragment by
 * type in that list and pass the event on, so they do nothing until the tabs exist. selectTab is
 * the only place that moves the pager; it restyles the title through doChange and records
 * currentTabIndex.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import ak.event.FindBoxFailedEvent;
import ak.im.module.AKCDiscoverInstance;
import ak.im.module.AppAction;
import ak.im.module.BoxInfoBean;
import ak.im.module.ChatMessage;
import ak.im.module.EnterpriseInfo;
import ak.im.module.IMMessage;
import ak.im.module.NotificationBean;
import ak.im.module.OnlineSession;
import ak.im.module.Role;
import ak.im.module.Server;
import ak.im.module.ThirdAppInfo;
import ak.im.module.UpdateBean;
import ak.im.module.User;
import ak.im.modules.dlp.DLPManger;
import ak.im.sdk.manager.AKCDiscoverManager;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.BadgeManager;
import ak.im.sdk.manager.DailyReportManager;
import ak.im.sdk.manager.DesktopSessionManager;
import ak.im.sdk.manager.EnterpriseManager;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.IntentManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.NoticeManager;
import ak.im.sdk.manager.RoleManager;
import ak.im.sdk.manager.SyncManager;
import ak.im.sdk.manager.UpdateManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import app.im.task.SecModeCloseTask;
import ak.im.ui.activity.settings.MessageNoticeSettingActivity;
import ak.im.ui.view.ApprovalView;
import ak.im.ui.view.ArrowBackgroundDrawable;
import ak.im.ui.view.BadgeRadioButton.BadgeRadioButton;
import ak.im.ui.view.FloatActionButton;
import ak.im.ui.view.FragmentListAdapter;
import ak.im.ui.view.NonSwipeableViewPager;
import ak.im.ui.view.SlidingMenu;
import ak.im.ui.view.UpdateDialog;
import ak.im.uitls.AKCAppConfiguration;
import ak.im.uitls.AKTools;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.AutoSizeUtils2;
import ak.im.utils.DateUtils;
import ak.im.utils.EventBusUtils;
import ak.im.utils.Log;
import ak.im.utils.MeizuUtils;
import ak.im.utils.ResourceUtils;
import ak.im.utils.ScreenUtils;
import ak.im.utils.ShareAsimIdHelper;
import ak.im.utils.StringUtils;
import ak.push.AKPushManager;
import ak.smack.AKLoginException;
import ak.smack.LoginResultEvent;
import ak.view.AKeyDialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.ui.fragment.ArticleListFragment;
import app.ui.fragment.FortuneFragment;
import app.ui.fragment.LazyBaseFragment;
import app.ui.fragment.PointsMallFragment;
import app.ui.fragment.WorkspaceFragment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;
import com.github.ybq.android.spinkit.SpinKitView;

import io.reactivex.ObservableEmitter;
import io.reactivex.Observable;

import io.reactivex.schedulers.Schedulers;

import io.reactivex.android.schedulers.AndroidSchedulers;

import com.jakewharton.rxbinding2.view.RxView;

import kotlin.jvm.functions.Function1;

import ak.im.event.AKBotEvent;
import ak.im.event.AKChannelEvent;
import ak.im.event.ActivityIntentEvent;
import ak.im.event.AddUserResultEvent;
import ak.im.event.AkeyStatusEvent;
import ak.im.event.ArrayHolder;
import ak.im.event.ArrayPayload;
import ak.im.event.AudioPermissionEvent;
import ak.im.event.BotSupportChangedEvent;
import ak.im.event.BoxInfoRefreshEvent;
import ak.im.event.ChatMessageFlags;
import ak.im.event.CodeResult;
import ak.im.event.ComeHolder;
import ak.im.event.ComposedGroupAvatarEvent;
import ak.im.event.ConnectingEvent;
import ak.im.event.ContactsRefreshEvent;
import ak.im.event.CountEvent;
import ak.im.event.DesktopSessionsEvent;
import ak.im.event.DesktopStatusEvent;
import ak.im.event.ShowOrHideCustomerBotEvent;
import ak.im.event.EnabledHolder;
import ak.im.event.FeedbackMasterChangedEvent;
import ak.im.event.FeedbackSupportChangedEvent;
import ak.im.event.FraudTipEvent;
import ak.im.event.FriendSyncFinishEvent;
import ak.im.event.GlobalRefreshEvent;
import ak.im.event.GroupInfoChangedEvent;
import ak.im.event.GroupRefreshEvent;
import ak.im.event.InfoUpdateEvent;
import ak.im.event.KeyValue;
import ak.im.event.LoadUserMeEvent;
import ak.im.event.HideVersionHintEvent;
import ak.im.event.WorkspaceChangedEvent;
import ak.im.event.MenuCaEvent;
import ak.im.event.MineRefreshEvent;
import ak.im.event.NamedDuration;
import ak.im.event.NetChangeEvent;
import ak.im.event.NewsSupportEvent;
import ak.im.event.NoopEvent;
import ak.im.event.OldFlag;
import ak.im.event.OrganizationEntry;
import ak.im.event.PrepareEvent;
import ak.im.event.ProfileChangedEvent;
import ak.im.event.PublicSetResult;
import ak.im.event.PullingEvent;
import ak.im.event.PushRegisterEvent;
import ak.im.event.RefreshContactsEvent;
import ak.im.event.RefreshEvent;
import ak.im.event.RefreshNoticeEvent;
import ak.im.event.RoleChangedEvent;
import ak.im.event.SatelliteConnectEvent;
import ak.im.event.SatelliteDisconnectEvent;
import ak.im.event.SecurityChangedEvent;
import ak.im.event.ServerEvent;
import ak.im.event.SessionChangedEvent;
import ak.im.event.SessionRefreshEvent;
import ak.im.event.SessionSyncFinishEvent;
import ak.im.event.SetAllMessageReadEvent;
import ak.im.event.ShowContactsEvent;
import ak.im.event.SubjectHolder;
import ak.im.event.SupportCustomServiceChangeEvent;
import ak.im.event.SupportFlag;
import ak.im.event.SupportHolder;
import ak.im.event.SwitchToMainEvent;
import ak.im.event.TextWithFlag;
import ak.im.event.ToastEvent;
import ak.im.event.TransformTableEvent;
import ak.im.event.UserHolder;
import ak.im.event.UserRank;
import ak.im.event.UserStatus;
import ak.im.event.UserWrapper;

import ak.im.res.ActionConstants;
import ak.im.R;

import app.presenter.LoginPresenterImpl;
import app.presenter.view.MainUiCallback;

import ak.im.listener.SecModeCallback;

import app.presenter.contract.LoginContract;

import app.im.task.ExitMixinTask;

import ak.push.FcmCallback;

import app.config.FlavorConfig;

import ak.im.utils.HiBoardUtils;
import ak.im.res.IntentActions;

import ak.im.net.ApiObserver;

import ak.push.PushRegistrar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kotlin.Pair;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.pjsip.pjsua2.app.CallActivity;
import org.pjsip.pjsua2.app.VoIpManager;

/**
 * The main activity of the app which contains {@link ContactFragment},
 * {@link SessionFragment} and {@link MineFragment}
 */
@SuppressLint("HandlerLeak")
public class MainActivity extends OldActivity implements ApprovalView, View.OnClickListener, MainUiCallback {

    private static final String TAG = "MainActivity";

    /**
     * Request code for the passcode screen. When that screen returns RESULT_OK, onActivityResult
     * sends the returned passcode to AKeyManager for verification, and onSecModeVerified reacts to
     * the resulting status.
     */
    private static final int QR_REQUEST_CODE = 40;
    /**
     * Request code that onAkeyIdClick passes to startActivityForResult for ModifyAsimIdActivity. A
     * RESULT_OK with this code refreshes the Me page and may start sharing the new id.
     */
    private static final int MODIFY_ASIMID_CODE = 52;
    /**
     * Intent extra that holds a starting tab index. startFragment writes it. Only handleJwmxIntent
     * reads it (defaulting to 0), and that runs only in the jwmx flavor, so other flavors ignore
     * it.
     */
    private static final String START_INDEX_EXTRA_KEY = "start_index_extra";

    /**
     * Static handle to the live instance: set at the very start of onCreate, cleared and nulled in
     * onDestroy. It is weak, so the static field alone does not keep a destroyed activity in
     * memory.
     */
    public static WeakReference<MainActivity> instanceRef;
    /**
     * Set in onCreate once the login check passes. initView logs the time elapsed since this mark.
     */
    public static long mainCreateTime;

    private View tabMeView;
    private View beepSearchBonchatView;
    private ImageView avatarView;
    private View bonchatLinkIcon;
    private View titleBar;
    private SlidingMenu slidingMenu;
    /**
     * Assigned to this as the first step of onCreate. It serves as the context for string lookups,
     * dialogs and some activity starts, so none of those may run before onCreate begins.
     */
    Context activityContext2;
    /**
     * Profile view of the sliding menu. The broadcast receiver refreshes profile info only when
     * this is non-null, and refreshMyInfoView looks up the group-send entry inside it.
     */
    View myInfoView;
    /**
     * Set by the finish override. onCreate and onResume test it so that setup stops once
     * handleIntentAction has already ended the activity.
     */
    private boolean finishing;
    private TextView messagePaoPaoText;
    private View fakeStatusBar;
    private BadgeRadioButton firstTabButton;
    private BadgeRadioButton messageTabButton;
    private BadgeRadioButton contactTabButton;
    private BadgeRadioButton dynamicTabButton;
    private BadgeRadioButton mineTabButton;
    /**
     * Keeps deleteDesktopSessions to one request at a time. Every observer callback (next,
     * complete, error) resets it, so a failed request does not block later ones.
     */
    private boolean isLoading;
    /**
     * Observer of the current delete request. It is disposed before a replacement is created, so
     * the result of an earlier request no longer reaches this activity.
     */
    private ApiObserver<String> desktopSessionsObserver;
    /**
     * Intent whose action handleIntentAction carries out: either the intent the launcher wrapped
     * in an extra, or the launch intent itself. The send and view branches clear it after use.
     * Other branches leave it set, so a later call repeats them.
     */
    private Intent purposeIntent;
    private Intent launchIntent;
    @Nullable
    private ImageView dlpIconView;
    private LoginContract loginPresenter;
    private NonSwipeableViewPager viewPager;
    private AKeyDialog loginResultDialog;
    private FloatActionButton akeyFloatButton;
    private TextView titleText;
    private ImageView searchImage;
    private View messageTabLayout;
    private View menuCaItemView;
    private View fortuneTabLayout;
    private TextView beepSearchText;
    private View mallTabLayout;
    private View broadcastMessageView;
    private View contactsTabLayout;
    private View mineTabLayout;
    private View newsTabLayout;
    private View mineTab;
    private View meTabLayout;
    private TextView updatePaoPaoText;
    private View appTabLayout;
    private View messageTab;
    private LinearLayout fcmTipsLayout;
    private View fortuneTab;
    /**
     * Loaded from MMKV in initLoginSuccessView. While true, the FCM-failure callbacks leave the
     * banner hidden. It reflects the persisted value as of that load, not a close made later in
     * this instance.
     */
    private boolean hadCloseFcmTips;
    private View mallTab;
    /**
     * Same as the FCM flag, but for the auto-start banner text shown after a successful
     * registration.
     */
    private boolean hadCloseAutoTips;
    private TextView topRightText;
    private TextView fcmTipText;
    private View contactsTab;
    private SpinKitView loadingView;
    private View newsTab;
    private LinearLayout titleLayout;
    private View appTab;
    private AKeyDialog audioPermissionDialog;

    /**
     * Extra key and value that mark a power-key long press in the close-system-dialogs broadcast.
     * The receiver compares the same literals directly, so a change here must be made there too.
     */
    final String reasonExtraKey = "reason";
    final String globalActionsReason = "globalactions";

    private ImageView moreButton = null;
    private PopupWindow moreWindow = null;
    private View morePopupView = null;
    /**
     * Main-thread handler. dismissPopupDelayed uses it to close the more popup 200 ms after a menu
     * choice.
     */
    private Handler handler = new Handler();
    private ListView listView = null;
    private List<OnlineSession> onlineSessions = new ArrayList<>();
    private LinearLayout moreButtonLayout = null;
    private LinearLayout masterDeviceView = null;
    private ImageView avatarImage = null;
    private ImageView genderImage = null;
    private TextView nickNameText = null;
    private TextView akeyIdText = null;
    private TextView moreText = null;
    private TextView moreTextSecond = null;
    private LinearLayout enterpriseLayout = null;
    private TextView enterpriseNameText = null;
    private User currentUser = null;
    private String akeyIdValue = null;
    /**
     * Last total given to setMessagePaoPao. broadcastUnreadCount sends it on request, and the jwmx
     * launcher intents carry it as an extra.
     */
    private int unreadMsgCount = 0;

    /**
     * Receiver for screen, system-dialog, key-status and unread/timeline broadcasts. Screen-off
     * and close-system-dialogs can close secure mode. The other actions refresh the UI or answer
     * with unread counts. registerActionReceiver and unregisterActionReceiver register and remove
     * it.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        // Shows the stop toast only when the close task passes true to its callback.
        private void showSecModeStopToast(boolean hadServiceRunning) {
            if (hadServiceRunning) {
                getIBaseActivity().showToast(R.string.sec_mode_stop);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent gives a null action. That matches none of the branches below, so the
            // receiver does nothing.
            final String action = intent != null ? intent.getAction() : null;
            Log.i(TAG, "BroadcastReceiver rcv :" + action);
            // Screen off and closing system dialogs both count as leaving the app. Secure mode is
            // then closed, unless one of the checks below returns first; the checks run in this
            // order.
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action) || Intent.ACTION_SCREEN_OFF.equals(action)) {
                String reason = intent.getStringExtra("reason");
                Log.i(TAG, "run in bg!  " + reason);
                // An ongoing call, whether a normal call or a three-way call, keeps secure mode
                // open.
                if (VoIpManager.getInstance().getmCurrentCall() != null || VoIpManager.getInstance().getCurrentThreeTeeCall() != null) {
                    Log.w(TAG, "there is a user is callling.");
                    return;
                }
                // With a signed-in user whose key is an ABKey binding, secure mode is kept on in
                // the background.
                if (UserManager.getInstance().getCurrentUserMeObject() != null && AKeyManager.getInstance().isBindABKey()) {
                    Log.i(TAG, "run in background,akey the type is abkey");
                    return;
                }

                // a long press on the power key opens the global actions dialog
                if ("globalactions".equals(reason)) {
                    Log.w(TAG, "SYSTEM_DIALOG_REASON_LONG_POWER_KEY");
                    return;
                }

                // Auto close must be enabled in settings. Each of the next three checks returns
                // early when it fails, so the close task runs only when all pass.
                if (!AccountManager2.getInstance().isSecurityAutoClose()) {
                    return;
                }

                if (!AKeyManager.isSecurity()) {
                    return;
                }

                // A build without plain mode has nothing to fall back to, so secure mode is left
                // on.
                if (!AccountManager2.getInstance().isSupportPlainMode()) {
                    Log.w(TAG, "this ver do not support plain mode");
                    return;
                }
                // Closes secure mode using the receiver's context. The callback shows the stop
                // toast only if the task reports true.
                new SecModeCloseTask(context, this::showSecModeStopToast, false).exec();
            } else {
                // when akey status updated we need refresh the ui
                if (ActionConstants.aukeyStatusUpdateAction.equals(action)
                        || ActionConstants.abkeyStatusUpdateAction.equals(action)) {
                    Log.i(TAG, "AKEY_STATUS_UPDATE:" + action);
                    // A key status change restyles the title bar, then refreshes the profile
                    // shown: the Me tab when tabs are enabled, otherwise the sliding-menu view.
                    refreshSecurityUi();
                    if (myInfoView != null) {
                        if (isTabLayoutEnabled()) {
                            refreshMineInfo();
                        } else {
                            refreshMyInfoView();
                        }
                    }
                } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                    Log.i(TAG, "ACTION_SCREEN_ON");
                } else if (IntentActions.ACTION_REQUEST_UNREAD.equals(action)) {
                    // Another component asked for the unread total. broadcastUnreadCount updates
                    // the jwmx message badge and sends the count back.
                    broadcastUnreadCount();
                } else if (IntentActions.ACTION_TIMELINE_UPDATE.equals(action)) {
                    // A timeline update carries the unread count for the jwmx dynamic tab badge.
                    updateJwmxUnread(intent);
                }
            }
        }
    };

    /**
     * Makes registration and unregistration run at most once each. Unregistering a receiver that
     * was never registered would throw IllegalArgumentException.
     */
    private boolean receiverRegistered = false;
    /**
     * Created when the field is initialised, before onCreate runs. init() is called to show it
     * when the update bean reports a pending upgrade.
     */
    private UpdateDialog updateDialog = new UpdateDialog(getIBaseActivity());
    private boolean hasNewVersion = false;
    /**
     * onResume skips refreshSecurityUi the first time, because onCreate has just called it. Later
     * resumes restyle the title in case the mode changed while the activity was in the background.
     */
    boolean firstResume = true;
    /**
     * doChange refreshes the contact list only the first time the contacts tab is shown in this
     * instance. Later visits rely on events to keep it current.
     */
    boolean firstPageSelected = true;
    /**
     * -1 until the first selectTab. Handlers test for 0 to mean the session tab is showing, which
     * holds because setupTabs always adds SessionFragment first.
     */
    private int currentTabIndex = -1;
    SecModeCallback secModeCallback = this::onSecModeSwitched;
    View.OnClickListener akeyIdClickListener = this::onAkeyIdClick;

    /**
     * Scans the adapter's fragment list and returns the first ContactFragment. Returns null before
     * setupTabs has set an adapter, or when the list has none. The four finders below work the
     * same way.
     */
    public ContactFragment getContactFragment() {
        FragmentListAdapter tabAdapter = getTabAdapter();
        if (tabAdapter != null) {
            ArrayList<Fragment> fragments = tabAdapter.getFragmentList();
            for (Fragment fragment : fragments) {
                if (fragment instanceof ContactFragment) {
                    return (ContactFragment) fragment;
                }
            }
        }
        return null;
    }

    /**
     * Finds the Me tab's fragment. setupTabs adds it only when isTabLayoutEnabled returns true,
     * which it does in this class.
     */
    public MineFragment getMineFragment() {
        FragmentListAdapter tabAdapter = getTabAdapter();
        if (tabAdapter != null) {
            ArrayList<Fragment> fragments = tabAdapter.getFragmentList();
            for (Fragment fragment : fragments) {
                if (fragment instanceof MineFragment) {
                    return (MineFragment) fragment;
                }
            }
        }
        return null;
    }

    /**
     * setupTabs never adds a NewContactFragment, so with tabs built by this class this returns
     * null.
     */
    public NewContactFragment getNewContactFragment() {
        FragmentListAdapter tabAdapter = getTabAdapter();
        if (tabAdapter != null) {
            ArrayList<Fragment> fragments = tabAdapter.getFragmentList();
            for (Fragment fragment : fragments) {
                if (fragment instanceof NewContactFragment) {
                    return (NewContactFragment) fragment;
                }
            }
        }
        return null;
    }

    public SessionFragment getSessionFragment() {
        FragmentListAdapter tabAdapter = getTabAdapter();
        if (tabAdapter != null) {
            ArrayList<Fragment> fragments = tabAdapter.getFragmentList();
            for (Fragment fragment : fragments) {
                if (fragment instanceof SessionFragment) {
                    return (SessionFragment) fragment;
                }
            }
        }
        return null;
    }

    /**
     * Finds the workspace fragment. It exists only if isWorkspaceOpen was true at the last
     * rebuild.
     */
    public WorkspaceFragment getWorkspaceFragment() {
        FragmentListAdapter tabAdapter = getTabAdapter();
        if (tabAdapter != null) {
            ArrayList<Fragment> fragments = tabAdapter.getFragmentList();
            for (Fragment fragment : fragments) {
                if (fragment instanceof WorkspaceFragment) {
                    return (WorkspaceFragment) fragment;
                }
            }
        }
        return null;
    }

    /**
     * Starts this activity with a tab index extra. Only the jwmx flavor applies that index, in
     * handleJwmxIntent.
     */
    public static void startFragment(Activity a, int startIndex) {
        Intent in = new Intent(a, MainActivity.class);
        in.putExtra(START_INDEX_EXTRA_KEY, startIndex);
        a.startActivity(in);
    }


    /**
     * Keeps the tab bar and search bar in step with the pager's selected page. It holds the same
     * list the adapter was built from, so a page index maps directly into it. A rebuild replaces
     * this listener together with the list.
     */
    private class TabPageChangeListener implements ViewPager.OnPageChangeListener {

        private final ArrayList<Fragment> fragments;

        public TabPageChangeListener(ArrayList<Fragment> fragments) {
            this.fragments = fragments;
        }

        /**
         * Also fires from selectTab's own setCurrentItem call when the page changes. selectTab
         * then re-enters with the same index, the inner setCurrentItem finds the page already
         * current, and doChange runs twice with the same target.
         */
        @Override
        public void onPageSelected(int index) {
            // An index past the list hides the search bar rather than reading out of range. Only
            // the session and contacts pages show it.
            if (fragments.size() <= index) {
                Log.e(TAG, "out of bounds,index is " + index + ",size is " + fragments.size());
                beepSearchText.setVisibility(View.GONE);
            } else {
                if (fragments.get(index) instanceof SessionFragment || fragments.get(index) instanceof ContactFragment) {
                    beepSearchText.setVisibility(View.VISIBLE);
                } else {
                    beepSearchText.setVisibility(View.GONE);
                }
            }
            selectTab(index);
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

    }

    /**
     * Looks the view up on first use, so refreshStatusBarStyle works whether or not setupStatusBar
     * has already run.
     */
    private void ensureFakeStatusBar() {
        if (fakeStatusBar == null) {
            fakeStatusBar = findViewById(R.id.v_fake_status_bar);
        }
    }

    /**
     * Draws the app behind a transparent status bar, then makes the placeholder view exactly as
     * tall as the status bar so the title bar starts below it.
     */
    private void setupStatusBar() {
        ensureFakeStatusBar();
        ViewGroup.LayoutParams layoutParams = fakeStatusBar.getLayoutParams();
        int sdkInt = Build.VERSION.SDK_INT;
        // API 23 or later in secure mode uses one set of system UI visibility flags; every other
        // case uses the second set.
        getWindow().getDecorView().setSystemUiVisibility(sdkInt >= Build.VERSION_CODES.M && AKeyManager.isSecurity() ? 9472 : 1280);
        getWindow().setStatusBarColor(getResources().getColor(R.color.transparent_absolute));
        layoutParams.height = ScreenUtils.getStatusBarHeight(this);
        fakeStatusBar.setLayoutParams(layoutParams);
    }

    /**
     * Returns null until setupTabs has bound the pager, so every caller must handle null.
     */
    @Nullable
    public FragmentListAdapter getTabAdapter() {
        if (viewPager == null) {
            Log.w(TAG, "view pager is null");
            return null;
        }
        return (FragmentListAdapter) viewPager.getAdapter();
    }

    /**
     * Binds the tab bar, title bar and banner views and wires their listeners, then builds the tab
     * fragments. It must run before doChange, selectTab or the FCM callbacks, which use these
     * fields without null checks. refreshSecurityUi returns early while titleText is still unset.
     */
    public void initLoginSuccessView() {
        if (isTabLayoutEnabled()) {
            mineTabLayout = findViewById(R.id.tab_mine_layout);
            mineTabLayout.setVisibility(View.VISIBLE);
            mineTab = findViewById(R.id.tab_mine);
        }
        updatePaoPaoText = findViewById(R.id.update_paopao_txt);
        messageTabLayout = findViewById(R.id.tab_message_layout);

        fortuneTabLayout = findViewById(R.id.tab_fortune_layout);
        mallTabLayout = findViewById(R.id.tab_mall_layout);
        appTabLayout = findViewById(R.id.tab_app_layout);
        contactsTabLayout = findViewById(R.id.tab_contacts_layout);
        newsTabLayout = findViewById(R.id.tab_news_layout);
        meTabLayout = findViewById(R.id.tab_me_layout);

        messageTab = findViewById(R.id.tab_message);

        contactsTab = findViewById(R.id.tab_contacts);
        newsTab = findViewById(R.id.tab_news);
        fortuneTab = findViewById(R.id.tab_fortune);
        mallTab = findViewById(R.id.tab_mall);
        tabMeView = findViewById(R.id.tab_me);

        topRightText = findViewById(R.id.topRightTV);
        topRightText.setOnClickListener(this::openFortuneDetail);

        appTab = findViewById(R.id.tab_app);

        messagePaoPaoText = findViewById(R.id.message_paopao_txt);
        messagePaoPaoText.setOnClickListener(this::scrollSessionToUnread);

        moreButton = findViewById(R.id.more_btn);
        moreButton.setOnClickListener(this::showMorePopup);
        avatarView = findViewById(R.id.ivTitleName);

        // With tabs enabled the title-bar avatar is hidden. Its listeners are still attached: a
        // click toggles the sliding menu, and a long press scrolls the current tab to its top.
        if (isTabLayoutEnabled()) {
            avatarView.setVisibility(View.GONE);
        }
        titleText = findViewById(R.id.tv_main_title);
        titleLayout = findViewById(R.id.main_title_layout);
        loadingView = findViewById(R.id.circle_progress);
        bonchatLinkIcon = findViewById(R.id.bonchat_link_icon);
        loadingView.setVisibility(View.GONE);
        searchImage = findViewById(R.id.iv_search);
        akeyFloatButton = findViewById(R.id.aukey_online_img);
        titleBar = findViewById(R.id.rl_title_bar);

        searchImage.setOnClickListener(this::onSearchIconClick);
        avatarView.setOnClickListener(this::toggleSlidingMenu);
        avatarView.setOnLongClickListener(this::scrollCurrentTabToHead);
        // The long-press mode switch on the title is attached only if plain mode is supported when
        // this runs. A later change of that flag does not add or remove it.
        if (AccountManager2.getInstance().isSupportPlainMode()) {
            titleLayout.setOnLongClickListener(this::onSecModeLongClick);
        }

        akeyFloatButton.setOnClickListener(this::onFloatButtonClick);

        // The tab views above must be bound first, because setupTabs changes the visibility of the
        // news and app tab layouts.
        refreshTabs();

        fcmTipsLayout = findViewById(R.id.fcm_tips);
        fcmTipText = findViewById(R.id.fcm_tip_text);
        // Both close flags persist in MMKV across launches. The banner starts hidden; only the FCM
        // registration callbacks make it visible.
        hadCloseFcmTips = AccountManager2.getInstance().getMMKV().getBoolean("had_close_fcm_tips", false);
        hadCloseAutoTips = AccountManager2.getInstance().getMMKV().getBoolean("had_close_auto_tips", false);
        fcmTipsLayout.setVisibility(View.GONE);
        findViewById(R.id.fcm_tip_close_button).setOnClickListener(this::onFcmTipCloseClick);
        findViewById(R.id.fcm_tips_btn).setOnClickListener(this::onFcmTipsButtonClick);
    }

    /**
     * Does nothing while dlpIconView is null; otherwise DLPManger sets the icon for the given
     * state.
     */
    private void updateDlpIcon(boolean dlpEnabled) {
        ImageView icon = dlpIconView;
        if (icon != null) {
            DLPManger.setUserDLPIcon(icon, dlpEnabled);
        }
    }

    private boolean isDlpEnabled() {
        return AccountManager2.getInstance().isSupportDLP();
    }

    /**
     * Gives the placeholder the title bar colour of the current mode, then reapplies the window
     * flags, which also depend on the mode.
     */
    private void refreshStatusBarStyle() {
        ensureFakeStatusBar();
        if (AKeyManager.isSecurity()) {
            fakeStatusBar.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
        } else {
            fakeStatusBar.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
        }
        setupStatusBar();
    }

    /**
     * The banner shows either the FCM tip or the auto-start tip. Comparing its text with the FCM
     * tip decides which persisted flag the close sets, so dismissing one message leaves the other
     * free to appear later.
     */
    private void onFcmTipCloseClick(View view) {
        if (ResourceUtils.getString(activityContext2, R.string.fire_base_tips).equals(fcmTipText.getText().toString())) {
            AccountManager2.getInstance().getMMKV().putBoolean("had_close_fcm_tips", true);
        } else {
            AccountManager2.getInstance().getMMKV().putBoolean("had_close_auto_tips", true);
        }
        fcmTipsLayout.setVisibility(View.GONE);
    }

    private void onFcmTipsButtonClick(View view) {
        openFcmGuide();
    }

    /**
     * Opens the FCM guide in a browser. A stored language of exactly "zh-CN" picks the Chinese
     * page; any other value, including empty, picks the English one.
     */
    private void openFcmGuide() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        String url = "zh-CN".equals(AccountManager2.getInstance().getLanguage()) ? "https://docs.example/fcm-guide/cn/fcm-guide-cn.html" : "https://docs.example/fcm-guide/en/fcm-guide-en.html";
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    /**
     * Logs the action with the source "long", then asks the base activity to toggle secure mode.
     * Returning true consumes the long press so no click follows.
     */
    private boolean onSecModeLongClick(View v) {
        AkeyChatUtils.logNormalAppAction(AKeyManager.isSecurity(), "", AppAction.APP_ACTION_62, "long", 0L);
        getIBaseActivity().openOrCloseSecMode(secModeCallback);
        return true;
    }

    /**
     * A tag of "auto" marks a click made by autoSecMode. That click is not logged, and the tag is
     * cleared so the next real click is logged with the source "float". Both paths end in the same
     * toggle.
     */
    private void onFloatButtonClick(View view) {
        Object tag = akeyFloatButton.getTag();
        boolean auto = tag != null && "auto".equals((String) tag);
        if (!auto) {
            AkeyChatUtils.logNormalAppAction(AKeyManager.isSecurity(), "", AppAction.APP_ACTION_62, "float", 0L);
        } else {
            akeyFloatButton.setTag("");
        }

        getIBaseActivity().openOrCloseSecMode(secModeCallback);
    }

    /**
     * Timer callback scheduled by initView. Does nothing if secure mode is already on. Otherwise,
     * for a user whose passcode switch is off, it tags the float button and clicks it, so the
     * automatic switch follows exactly the path of a manual one.
     */
    private void autoSecMode(Long aLong) throws Exception {
        if (AKeyManager.isSecurity()) {
            return;
        }
        User userMe = UserManager.getInstance().getUserMe();
        if (userMe != null && !userMe.getPasscodeSwitch()) {
            akeyFloatButton.setTag("auto");
            akeyFloatButton.performClick();
        }
    }

    /**
     * Safe to call before the popup exists; dismissing an already closed PopupWindow has no
     * effect.
     */
    private void dismissMorePopup() {
        PopupWindow window = moreWindow;
        if (window != null) {
            window.dismiss();
        }
    }

    /**
     * Rebuilds the pager from scratch. The order is session, contacts, optional news, then Me; an
     * open workspace is inserted at index 2 and pushes the later tabs right. Example with news and
     * workspace on: [session, contacts, workspace, news, mine]. With news off and workspace on:
     * [session, contacts, workspace, mine].
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupTabs(boolean reloadLater, boolean keepPosition) {
        // Deferred rebuild. After 2 s, back on the main thread, the tabs are rebuilt with
        // keepPosition, so the index the user was on is selected again.
        if (reloadLater) {
            Observable.timer(2L, TimeUnit.SECONDS, Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ApiObserver<Long>() {
                        @Override
                        public void onNext(Long aLong) {
                            setupTabs(false, true);
                        }
                    });
            return;
        }

        // Clears the old list and listeners and removes every attached fragment first. Otherwise
        // fragments from an earlier build or a restored state would remain in the manager beside
        // the new ones.
        removeOldFragments();

        final ArrayList<Fragment> fragments = new ArrayList<>();

        Fragment sf = new SessionFragment();
        fragments.add(sf);
        Log.debug("SessionFragment", "addFragmentTab " + sf.hashCode());

        fragments.add(new ContactFragment());

        boolean isSupportNews = AccountManager2.getInstance().isSupportNews();

        // Stays 0, so a rebuild without keepPosition always lands on the session tab.
        int preselectFragment = 0;

        if (isSupportNews) {
            fragments.add(new ArticleListFragment());
            newsTabLayout.setVisibility(View.VISIBLE);
        } else {
            newsTabLayout.setVisibility(View.GONE);
        }
        if (isTabLayoutEnabled()) {
            fragments.add(new MineFragment());
        }

        if (AccountManager2.getInstance().isWorkspaceOpen()) {
            // Index 2 is the slot right after contacts. This relies on session and contacts always
            // being added first, and it is the index the workspace-removal handler assumes.
            fragments.add(2, new WorkspaceFragment());

            refreshWorkspaceTitle();
            ViewGroup topNaviGroup = findViewById(R.id.main_navigator_bottom_bar);
            appTabLayout.setVisibility(View.VISIBLE);
        } else {
            appTabLayout.setVisibility(View.GONE);
        }

        viewPager = findViewById(R.id.fragment_container);
        // A limit of 10 exceeds the five tabs this method can add, so no tab fragment is torn down
        // when the user switches tabs.
        viewPager.setOffscreenPageLimit(10);
        // Swiping is off, so pages change only through selectTab, which keeps the title bar in
        // step.
        viewPager.setSwipe(false);
        FragmentListAdapter adapter = new FragmentListAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(adapter);
        // A listener from an earlier build holds the old fragment list and would map indexes
        // wrongly, so it is removed before one for this list is added.
        viewPager.clearOnPageChangeListeners();
        viewPager.addOnPageChangeListener(new TabPageChangeListener(fragments));
        // With keepPosition the old index is used, raised to 0 if it is still -1 from before any
        // selection.
        if (adapter.getCount() > 0) {
            selectTab(keepPosition ? Math.max(currentTabIndex, 0) : preselectFragment);
        }
    }

    /**
     * Puts the account's workspace name on the tab. appTab is cast to TextView, so the tab_app
     * view in the layout must be a TextView.
     */
    private void refreshWorkspaceTitle() {
        String title = AccountManager2.getInstance().getWorkspaceName(this);
        ((TextView) appTab).setText(title);
    }

    /**
     * On a device that is not the master, the master-device entry is hidden and any open device
     * activity is finished; on the master it is shown.
     */
    private void updateMasterDeviceView() {
        if (!AccountManager2.getInstance().isMasterDevice()) {
            masterDeviceView.setVisibility(View.GONE);
            AKApplication.finishDeviceActivity();
        } else {
            masterDeviceView.setVisibility(View.VISIBLE);
        }
    }

    private void hideTitleBarView() {
        titleBar.setVisibility(View.GONE);
    }

    private void showTitleBar() {
        titleBar.setVisibility(View.VISIBLE);
    }

    private void onSearchIconClick(View view) {
        AkeyChatUtils.startSearchActivity(this, "global_search", false);
    }

    private void onSearchBarClick(View view) {
        AkeyChatUtils.startSearchActivity(this, "global_search", false);
    }

    /**
     * Acts only when the session fragment exists and is the page on screen. A tap on the badge
     * from another tab does nothing; when the fragment is missing, indexOf returns -1, which never
     * equals a page index.
     */
    private void scrollSessionToUnread(View view) {
        SessionFragment frag = getSessionFragment();
        int currentPosition = viewPager.getCurrentItem();

        FragmentListAdapter adapter = getTabAdapter();
        if (adapter != null) {
            int fragPosition = adapter.getFragmentList().indexOf(frag);

            boolean needScroll = frag != null && (fragPosition == currentPosition);
            if (needScroll) {
                frag.scrollToFirstUnRead();
            }
        }
    }

    /**
     * Long-press handler. It checks currentTabIndex against the adapter's bounds (it is -1 before
     * any selection), then scrolls the session, news or contacts list to its top. Other tab types
     * are left alone. It always returns true, consuming the press.
     */
    private boolean scrollCurrentTabToHead(View view) {
        FragmentListAdapter adapter = getTabAdapter();
        if (adapter != null) {
            if (currentTabIndex >= 0 && currentTabIndex < adapter.getCount()) {
                Fragment currentFragment = adapter.getItem(currentTabIndex);
                if (currentFragment instanceof SessionFragment) {
                    ((SessionFragment) currentFragment).scrollToHead();
                } else if (currentFragment instanceof ArticleListFragment) {
                    ((ArticleListFragment) currentFragment).scrollToHead();
                } else if (currentFragment instanceof ContactFragment) {
                    ((ContactFragment) currentFragment).scrollToHead();
                }
            }
        }
        return true;
    }

    // 检查通知权限
    private void checkNotificationPermission() {
        // When notifications are allowed nothing happens. Otherwise the stored time of the last
        // prompt is compared with now by calendar day.
        boolean isChecked = getIBaseActivity().isAllowSendNotification();
        if (!isChecked) {
            // 每天最多提示一次
            long currentTime = DateUtils.getRightTime();
            // A stored default of 0 is never the same day as now, so the first check on a fresh
            // install shows the dialog.
            long lastCheckTime = AccountManager2.getInstance().getMMKV().getLong("checkNotificationPermission_time", 0L);
            boolean result = DateUtils.isTheSameDay(currentTime, lastCheckTime);
            if (result) return;
            // The time is saved before the dialog shows, so dismissing with cancel still uses up
            // today's prompt.
            AccountManager2.getInstance().getMMKV().putLong("checkNotificationPermission_time", currentTime);
            getIBaseActivity().showAlertDialog(ResourceUtils.getString(activityContext2, R.string.check_notify_hint)
                    , ResourceUtils.getString(activityContext2, R.string.go_setting)
                    , ResourceUtils.getString(activityContext2, R.string.cancel), this::openMessageNoticeSettings, this::closeNoticeDialog);
        }
    }

    private void openMessageNoticeSettings(View view) {
        getIBaseActivity().dismissAlertDialog();
        startActivity(new Intent(MainActivity.this, MessageNoticeSettingActivity.class));
    }

    private void closeNoticeDialog(View view) {
        getIBaseActivity().dismissAlertDialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled. A user must also be available, from the cached currentUser or
        // from UserManager, or the method returns before the request code is examined.
        if (Activity.RESULT_OK == resultCode) {
            User user = null;
            if (currentUser != null) {
                user = currentUser.clone();
            } else if (null != UserManager.getInstance().getUserMe()) {
                user = UserManager.getInstance().getUserMe().clone();
            }
            if (null == user) return;
            switch (requestCode) {
                case QR_REQUEST_CODE:
                    // The passcode returned by the scan screen is verified in order to open secure
                    // mode; onSecModeVerified reacts to the outcome status.
                    final String qrPass = data.getStringExtra("passcode");
                    AKeyManager.getInstance().verifySecurityCode(getIBaseActivity(), "akey.passcode.secmode", qrPass, Akeychat.SecurityOperate.OpenSafeMode, this::onSecModeVerified);
                    break;
                case MODIFY_ASIMID_CODE:
                    // The Me page shows the new id, then sharing starts if the modify screen asked
                    // for it.
                    refreshMineInfo();
                    if (data != null && data.getExtras().getBoolean("share_asim_id")) {
                        new ShareAsimIdHelper(this, activityContext2).startShare(true, data.getExtras().getString("modify_asim_id"));
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Outcome of verifying the passcode. Status 3 handles the pending purpose intent and shows the
     * running toast; 2 shows the network-failure toast; 1 and 4 show the passcode-failure toast;
     * any other status is ignored.
     */
    private void onSecModeVerified(int status) {
        switch (status) {
            case 2:
                getIBaseActivity().showToast(ResourceUtils.getString(activityContext2, R.string.security_switch_fail_for_net_err));
                break;
            case 3:
                handleIntentAction();
                getIBaseActivity().showToast(ResourceUtils.getString(activityContext2, R.string.sec_mode_running));
                break;
            case 1:
            case 4:
                getIBaseActivity().showToast(ResourceUtils.getString(activityContext2, R.string.setup_passcode_failed));
                break;
            default:
                break;
        }
    }

    /**
     * Callback of the secure-mode toggle. Ignored when plain mode is unsupported. Status 3 handles
     * the pending purpose intent; any other status shows the network-failure toast. This is how a
     * share refused outside secure mode gets carried out once the switch succeeds.
     */
    private void onSecModeSwitched(int status) {
        if (!AccountManager2.getInstance().isSupportPlainMode()) {
            return;
        }
        if (status != 3) {
            getIBaseActivity().showToast(ResourceUtils.getString(activityContext2, R.string.security_switch_fail_for_net_err));
        } else {
            handleIntentAction();
        }
    }

    /**
     * Maps a tab view to its page by counting fragments until the first one of the wanted class.
     * Example with [session, contacts, workspace, mine]: a Me tap counts 0, 1, 2 and selects 3.
     * setupTabs hides the news and app tabs when their fragments are absent.
     */
    @Override
    public void onClick(View view) {
        FragmentListAdapter adapter = getTabAdapter();
        if (adapter == null) {
            Log.w(TAG, "adapter is null do not response for click");
            return;
        }
        ArrayList<Fragment> fragments = adapter.getFragmentList();
        int i = 0;
        if (view == messageTabLayout || view.getId() == R.id.tab_message) {
            // 消息
            Iterator<Fragment> iterator = fragments.iterator();
            while (iterator.hasNext() && !(iterator.next() instanceof SessionFragment)) {
                i++;
            }
            selectTab(i);
        } else if (view == contactsTabLayout || view.getId() == R.id.tab_contacts) {
            // 联系人
            Iterator<Fragment> iterator = fragments.iterator();
            while (iterator.hasNext() && !(iterator.next() instanceof ContactFragment)) {
                i++;
            }
            selectTab(i);
        } else if (view == newsTabLayout || view.getId() == R.id.tab_news) {
            // 新闻
            Iterator<Fragment> iterator = fragments.iterator();
            while (iterator.hasNext() && !(iterator.next() instanceof ArticleListFragment)) {
                i++;
            }
            selectTab(i);
        } else if (view == appTabLayout) {
            Iterator<Fragment> iterator = fragments.iterator();
            while (iterator.hasNext() && !(iterator.next() instanceof WorkspaceFragment)) {
                i++;
            }
            selectTab(i);
        } else if (view == fortuneTabLayout || view.getId() == R.id.tab_fortune) {
            Iterator<Fragment> iterator = fragments.iterator();
            while (iterator.hasNext() && !(iterator.next() instanceof FortuneFragment)) {
                i++;
            }
            selectTab(i);
        } else if (view == mallTabLayout || view.getId() == R.id.tab_mall) {
            Iterator<Fragment> iterator = fragments.iterator();
            while (iterator.hasNext() && !(iterator.next() instanceof PointsMallFragment)) {
                i++;
            }
            selectTab(i);
        } else if (view == mineTabLayout || view.getId() == R.id.tab_mine) {
            Iterator<Fragment> iterator = fragments.iterator();
            while (iterator.hasNext() && !(iterator.next() instanceof MineFragment)) {
                i++;
            }
            selectTab(i);
        }
    }

    /**
     * Marks exactly the given view as selected and clears every other tab view. All listed views
     * must already be bound, because each receives a setSelected call.
     */
    private void setTabSelected(View view) {
        View[] tabs;
        if (isTabLayoutEnabled()) {
            tabs = new View[]{messageTab, fortuneTab, mallTab, contactsTab, newsTab, appTab, tabMeView, mineTab};
        } else {
            tabs = new View[]{messageTab, fortuneTab, mallTab, contactsTab, newsTab, appTab, tabMeView};
        }
        for (View tab : new ArrayList<>(Arrays.asList(tabs))) {
            if (tab == view) {
                view.setSelected(true);
            } else {
                tab.setSelected(false);
            }
        }
    }

    // 真正执行切换tab的method
    @Override
    public void doChange(int before, int after) {

        // Restyles the title bar for the fragment at index after: tab highlight, title text, more
        // button, top-right text and search icon. before is not read. The title bar is shown
        // first, because the new-contact and mall branches hide it again.
        showTitleBar();

        final FragmentListAdapter adapter = getTabAdapter();
        // With no adapter willBeShown is null. No branch matches, so only the title bar and
        // spinner resets take effect.
        final Fragment willBeShown = adapter != null ? adapter.getItem(after) : null;

        loadingView.setVisibility(View.GONE);
        if (willBeShown instanceof SessionFragment) {

            setTabSelected(messageTab);
            titleText.setGravity(Gravity.CENTER);
            titleText.setText(ResourceUtils.getString(this, R.string.session_title));
            moreButton.setVisibility(View.VISIBLE);
            topRightText.setVisibility(View.GONE);
            hideSearchIcon();
            // The session title follows the login status: 1 shows the connecting text with the
            // spinner, 2 the pulling text with the spinner, anything else the plain title.
            // ConnectingEvent and PullingEvent later update the same title while this tab stays
            // current.
            int connectStatus = AccountManager2.getInstance().getLoginStatus();
            if (connectStatus == 1) {
                loadingView.setVisibility(View.VISIBLE);
                titleText.setText(ResourceUtils.getString(activityContext2, R.string.connecting));
            } else if (connectStatus == 2) {
                loadingView.setVisibility(View.VISIBLE);
                titleText.setText(ResourceUtils.getString(activityContext2, R.string.pulling));
            } else {
                loadingView.setVisibility(View.GONE);
                titleText.setText(ResourceUtils.getString(this, R.string.session_title));
            }
        } else if (willBeShown instanceof ContactFragment) {
            setTabSelected(contactsTab);
            titleText.setGravity(Gravity.CENTER);
            titleText.setText(ResourceUtils.getString(this, R.string.navi_contacts));
            moreButton.setVisibility(View.VISIBLE);
            topRightText.setVisibility(View.GONE);
            hideSearchIcon();
            // 刷新联系人表格
            if (firstPageSelected) {
                ((ContactFragment) willBeShown).refreshContact(new RefreshContactsEvent(0));
                firstPageSelected = false;
            }
        } else if (willBeShown instanceof NewContactFragment) {
            // The new-contact screen draws its own header, so the title bar is hidden and only the
            // contacts tab is highlighted.
            setTabSelected(contactsTab);
            hideTitleBarView();
            hideSearchIcon();
        } else if (willBeShown instanceof MineFragment) {
            // 我的页面
            setTabSelected(mineTab);
            // The Me page keeps its search icon visibility from the previous tab, since this
            // branch does not call hideSearchIcon.
            titleText.setGravity(Gravity.CENTER);
            titleText.setText(ResourceUtils.getString(this, R.string.text_slide_menu_my));
            moreButton.setVisibility(View.VISIBLE);
            topRightText.setVisibility(View.GONE);
        } else if (willBeShown instanceof ArticleListFragment) {
            setTabSelected(newsTab);
            hideSearchIcon();
            titleText.setGravity(Gravity.CENTER);
            titleText.setText(ResourceUtils.getString(this, R.string.news));
            moreButton.setVisibility(View.VISIBLE);
            topRightText.setVisibility(View.GONE);
        } else if (willBeShown instanceof WorkspaceFragment) {
            setTabSelected(appTab);
            hideSearchIcon();
            titleText.setGravity(Gravity.CENTER);
            String title = AccountManager2.getInstance().getWorkspaceName(this);
            titleText.setText(title);
            moreButton.setVisibility(View.VISIBLE);
            topRightText.setVisibility(View.GONE);
        } else if (willBeShown instanceof FortuneFragment) {
            setTabSelected(fortuneTab);
            hideSearchIcon();
            titleText.setGravity(Gravity.CENTER);
            titleText.setText(ResourceUtils.getString(this, R.string.my_fortune));
            // INVISIBLE rather than GONE keeps the more button's space, so the title does not
            // shift. The top-right text opens the points detail screen through openFortuneDetail.
            moreButton.setVisibility(View.INVISIBLE);
            topRightText.setText(ResourceUtils.getString(this, R.string.points_details));
            topRightText.setVisibility(View.VISIBLE);
        } else if (willBeShown instanceof PointsMallFragment) {
            setTabSelected(mallTab);
            hideSearchIcon();
            titleText.setGravity(Gravity.CENTER);
            titleText.setText(ResourceUtils.getString(this, R.string.points_mall));
            moreButton.setVisibility(View.VISIBLE);
            topRightText.setVisibility(View.GONE);
            // The mall page is shown without the app's title bar.
            hideTitleBarView();
        }
    }

    private void hideSearchIcon() {
        searchImage.setVisibility(View.INVISIBLE);
    }

    /**
     * The boxtalk flavor encodes its discovery id in the QR code; other flavors encode the
     * enterprise's discovery server address.
     */
    private void startEnterpriseQrCode(EnterpriseInfo ei, View view) {
        final String name;
        if (FlavorConfig.isFlavor("boxtalk")) {
            name = AccountManager2.getInstance().getDiscoveryId();
        } else {
            name = ei.discoverServerIP;
        }
        Log.i("testname", "name is " + name);
        AkeyChatUtils.startQRCodeActivity(MainActivity.this, "server", name, null);
    }

    /**
     * Clears the box-request flag of the Me badge, then recomputes visibility from all three
     * flags, so the badge stays visible if another flag is still set.
     */
    private void hideMinePopTwoBadge() {
        updatePaoPaoText.setTag(R.id.mine_pop_two, Boolean.FALSE);
        updateMineBadge();
    }

    /**
     * A null role leaves the entry as it was; otherwise the role's group-send permission decides
     * visibility.
     */
    private void updateGroupSendVisibility(Role role) {
        if (role != null) {
            if (role.isAllow_group_send()) {
                broadcastMessageView.setVisibility(View.VISIBLE);
            } else {
                broadcastMessageView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Empties the adapter list, drops pager listeners and removes each fragment the manager holds.
     * Each removal is committed at once with state loss allowed, so this also works after the
     * state has been saved. Returns true whenever the manager returned a list, even an empty one.
     */
    private boolean removeOldFragments() {
        if (getTabAdapter() != null && getTabAdapter().getFragmentList() != null) {
            getTabAdapter().getFragmentList().clear();
        }
        if (viewPager != null) {
            viewPager.clearOnPageChangeListeners();
        }
        List<Fragment> old = getSupportFragmentManager().getFragments();
        if (old != null) {
            for (Fragment f : old) {
                Log.w(TAG, "we will remove old fragment:" + f + ",code:" + f.hashCode());
                getSupportFragmentManager().beginTransaction().remove(f).commitNowAllowingStateLoss();
            }
            Log.i(TAG, "this for check whether fragment count is 0");
            return true;
        } else {
            Log.w(TAG, "there is nothing old fragment");
            return false;
        }
    }

    private void showSecModeStopToast(boolean hadServiceRunning) {
        if (hadServiceRunning) {
            getIBaseActivity().showToast(R.string.sec_mode_stop);
        }
    }

    /**
     * Decides the FCM opt-out and the auto-start tip from the device. The push type either selects
     * a system property to read, sets a fixed ROM flag, or marks the device as unknown. The locale
     * is read with getprop; a value starting "zh" and ending "cn" counts as China. The return
     * value is the locally computed opt-out only.
     */
    public boolean getSystemProperty() {
        AccountManager2 accountManager = AccountManager2.getInstance();
        String pushType = AKApplication.getRealPushType();
        String KEY_CURRENT_FALG = "";
        String flags = null;
        boolean isUnknown = false;
        switch (pushType) {
            case "huawei":
                flags = "hw";
                break;
            case "xiaomi":
                KEY_CURRENT_FALG = "ro.miui.ui.version.name";
                break;
            case "oppo":
                if (Build.BRAND.toLowerCase().contains("oneplus")) {
                    KEY_CURRENT_FALG = "ro.build.version.oplusrom";
                } else {
                    KEY_CURRENT_FALG = "ro.build.version.opporom";
                }
                break;
            case "vivo":
                KEY_CURRENT_FALG = "ro.vivo.os.version";
                break;
            case "meizu":
                flags = "flyme";
                break;
            default:
                isUnknown = true;
                break;
        }
        Log.i(TAG, "KEY_CURRENT_FALG is " + KEY_CURRENT_FALG);
        boolean dontUseFcm = false;
        BufferedReader br = null;
        try {
            // Runs getprop as a child process and reads one line. No value gives a null location,
            // which skips every branch below that sets a flag.
            Process p = Runtime.getRuntime().exec("getprop ro.product.locale");
            br = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            String location = br.readLine();
            br.close();
            p.destroy();
            // Only when a property key was chosen. For push types with a fixed flag, flags keeps
            // that preset value; for an unknown type it stays null.
            if (KEY_CURRENT_FALG.length() > 0) {
                p = Runtime.getRuntime().exec("getprop " + KEY_CURRENT_FALG);
                br = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
                flags = br.readLine();
                p.destroy();
            }
            boolean isChina = false;
            if (location != null) {
                location = location.toLowerCase();
                Log.i(TAG, "rom is " + flags + ",location is " + location + "," + isUnknown);
                // Example: "zh-CN" lower-cases to "zh-cn", which starts with zh and ends with cn,
                // so it counts; "en-us" and "zh-tw" do not.
                isChina = location.startsWith("zh") && location.endsWith("cn");
            }
            // Outside China the auto-start tip is turned off when no ROM flag was found, or when
            // the push type is anything but the one type compared here. It stays on only for that
            // type with a flag.
            if (location != null && !isChina) {
                if (TextUtils.isEmpty(flags)) {
                    accountManager.showAutoStartTip = false;
                } else if (!"vivo".equals(AKApplication.getPushType())) {
                    accountManager.showAutoStartTip = false;
                }
            } else {
                // In China a known ROM with a flag sets the manager's opt-out. An unknown push
                // type sets only the returned value. Example: unknown type with locale zh-cn
                // returns true while the manager flag is untouched.
                if (location != null && !TextUtils.isEmpty(flags) && !isUnknown) {
                    accountManager.dontUseFcm = true;
                }
                if (location != null && isUnknown) {
                    dontUseFcm = true;
                }
            }
            br.close();
        } catch (IOException e) {
            Log.e(TAG, "Unable to read sysprop " + KEY_CURRENT_FALG, e);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    Log.e(TAG, "Exception while closing InputStream", e);
                }
            }
        }
        // Callers that ignore the result see only the manager-level opt-out set above.
        return dontUseFcm;
    }

    /**
     * Registers for FCM unless an opt-out applies. Otherwise it builds one dialog shared by all
     * result paths, sets the banner to the FCM tip, and starts registration; the callbacks choose
     * which banner and one-time dialog to show.
     */
    public void registerForGooglePush() {
        // Opt-out together with an already working push means FCM is not needed.
        if (AccountManager2.getInstance().dontUseFcm && AccountManager2.getInstance().isSuccessForPush()) {
            Log.i(TAG, "dontUseFcm is true,drop fcm");
            return;
        }
        AKCDiscoverInstance cr = AKCDiscoverInstance.Companion.queryDiscoverInstanceBy(AKCDiscoverManager.Companion.getInstance().getLastServerSearchKey());
        // With the opt-out set, a missing discovery record is treated like a server located in cn,
        // and both skip FCM.
        if (AccountManager2.getInstance().dontUseFcm && (cr == null || "cn".equalsIgnoreCase(cr.getLocation()))) {
            Log.i(TAG, "phone is cn,ip is cn,drop registerForGooglePush");
            return;
        }

        // The dialog's negative button only closes it; the positive button opens the FCM guide and
        // then closes it.
        final AKeyDialog dialog = new AKeyDialog(MainActivity.this);
        dialog.setNegativeButton(ResourceUtils.getString(activityContext2, R.string.cancel), view -> dismissFcmDialog(dialog, view));
        dialog.setPositiveButton(ResourceUtils.getString(activityContext2, R.string.know_detail), view -> openFcmGuideAndDismiss(dialog, view));
        Log.i(TAG, "google " + AccountManager2.getInstance().isSuccessForPush());

        // The banner defaults to the FCM tip text. onFcmTipCloseClick compares against this exact
        // string to decide which close flag to persist.
        fcmTipText.setText(ResourceUtils.getString(activityContext2, R.string.fire_base_tips));

        // The Kotlin function objects adapt the registrar callbacks to the two handlers below.
        // Dialogs are shown through runOnUiThread because a callback may arrive on another thread.
        Function1<Pair, String> suc = pair -> onFcmRegisterResult(dialog, pair);
        Function1<String, String> failed = s -> onFcmRegisterFailed(dialog, s);
        PushRegistrar.getInstance().registerFcm(new FcmCallback() {
            @Override
            public void onComplete(boolean success, String token) {
                suc.invoke(new Pair<>(success, token));
            }

            @Override
            public void onFailed() {
                failed.invoke("");
            }
        });
    }

    private static void dismissFcmDialog(AKeyDialog dialog, View view) {
        dialog.dismiss();
    }

    private void openFcmGuideAndDismiss(AKeyDialog dialog, View view) {
        openFcmGuide();
        dialog.dismiss();
    }

    /**
     * Handles three outcomes, each with its own persisted one-time dialog flag: failure, success
     * with a token, and success with an empty token. Failure and an empty token show the FCM
     * banner unless it was closed, plus the FCM dialog at most once ever. A token is passed to the
     * push manager and recorded in MMKV.
     */
    private String onFcmRegisterResult(AKeyDialog dialog, Pair result) {
        if (!(Boolean) result.getFirst()) {
            Log.i(TAG, "registerForGooglePush failed,reason is " + (String) result.getSecond());
            if (!hadCloseFcmTips) {
                fcmTipsLayout.setVisibility(View.VISIBLE);
            }
            // Each flag is set before showing, so the dialog appears once per install even if the
            // user never presses a button.
            if (!AccountManager2.getInstance().getMMKV().getBoolean("had_close_fcm_dialog_two", false)) {
                AccountManager2.getInstance().fcmDialogShown = true;
                AccountManager2.getInstance().getMMKV().putBoolean("had_close_fcm_dialog_two", true);
                dialog.setTip(ResourceUtils.getString(activityContext2, R.string.tips_for_fcm));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.show();
                    }
                });
            }
            return "";
        }
        String token = (String) result.getSecond();
        Log.i(TAG, "google register success");
        if (!TextUtils.isEmpty(token)) {
            // When getSystemProperty left the auto-start tip on, the banner switches to the
            // auto-start text, shown unless closed. The matching dialog shows at most once ever.
            if (AccountManager2.getInstance().showAutoStartTip) {
                fcmTipText.setText(ResourceUtils.getString(activityContext2, R.string.fire_base_tip_one));
                if (!hadCloseAutoTips) {
                    AccountManager2.getInstance().fcmDialogShown = true;
                    fcmTipsLayout.setVisibility(View.VISIBLE);
                }
                if (!AccountManager2.getInstance().getMMKV().getBoolean("had_close_fcm_dialog_one", false)) {
                    AccountManager2.getInstance().getMMKV().putBoolean("had_close_fcm_dialog_one", true);
                    AccountManager2.getInstance().fcmDialogShown = true;
                    dialog.setTip(ResourceUtils.getString(activityContext2, R.string.tips_for_auto));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.show();
                        }
                    });
                }
            }
            // The registration is recorded both in memory and in MMKV before the token is handed
            // to the push manager.
            AccountManager2.getInstance().fcmPushRegistered = true;
            AccountManager2.getInstance().getMMKV().putBoolean("is_fcm_push", true);
            AKPushManager.Companion.getInstance().registerSuccess(token, "fcm");
            // Notification channels exist only from API 26. Creating a channel whose id already
            // exists does not add a second one, so this runs on every successful registration.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = ResourceUtils.getString(activityContext2, R.string.fire_base_channel_id);
                NotificationChannel channel = new NotificationChannel(channelId, "Google push", NotificationManager.IMPORTANCE_HIGH);
                NotificationManager notificationManager = getSystemService(NotificationManager.class);
                notificationManager.createNotificationChannel(channel);
            }
        } else {
            if (!hadCloseFcmTips) {
                fcmTipsLayout.setVisibility(View.VISIBLE);
            }
            if (!AccountManager2.getInstance().getMMKV().getBoolean("had_close_fcm_dialog_three", false)) {
                AccountManager2.getInstance().getMMKV().putBoolean("had_close_fcm_dialog_three", true);
                AccountManager2.getInstance().fcmDialogShown = true;
                dialog.setTip(ResourceUtils.getString(activityContext2, R.string.tips_for_fcm));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.show();
                    }
                });
            }
        }
        return "";
    }

    /**
     * Failure callback of FCM registration: shows the banner unless closed, plus a one-time dialog
     * under a fourth flag. It returns its argument for the Kotlin function type.
     */
    private String onFcmRegisterFailed(AKeyDialog dialog, String s) {
        if (!hadCloseFcmTips) {
            fcmTipsLayout.setVisibility(View.VISIBLE);
        }
        if (!AccountManager2.getInstance().getMMKV().getBoolean("had_close_fcm_dialog_four", false)) {
            AccountManager2.getInstance().getMMKV().putBoolean("had_close_fcm_dialog_four", true);
            AccountManager2.getInstance().fcmDialogShown = true;
            dialog.setTip(ResourceUtils.getString(activityContext2, R.string.tips_for_fcm));
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog.show();
                }
            });
        }
        return s;
    }

    /**
     * Deletes a desktop login for the given JID on an io thread and reports the outcome as a toast
     * event. Calls made while one is in flight are dropped. A "success" string leads to another
     * query of online sessions; anything else shows the failure toast.
     */
    public void deleteDesktopSessions(String userJid) {
        if (isLoading) {
            Log.w(TAG, "is loading.");
            return;
        }

        isLoading = true;
        if (desktopSessionsObserver != null) {
            desktopSessionsObserver.dispose();
        }

        desktopSessionsObserver = new ApiObserver<String>() {
            @Override
            public void onComplete() {
                Log.i(TAG, "onCompleted");
                isLoading = false;
            }

            @Override
            public void onNext(String stringObserver) {
                Log.i(TAG, "onNext");
                isLoading = false;
                if ("success".equals(stringObserver)) {
                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.delete_success));
                    queryOnlineDesktopSessions();
                } else {
                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.delete_failed));
                }
            }

            @Override
            public void onError(Throwable throwable) {
                throwable.printStackTrace();
                isLoading = false;
            }
        };

        Observable.<String>create(emitter -> deleteSessionsOnSubscribe(userJid, emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(desktopSessionsObserver);
    }

    /**
     * Blocking call made on the io scheduler; the result string is emitted once and the stream
     * completed.
     */
    private static void deleteSessionsOnSubscribe(String userJid, ObservableEmitter<String> emitter) throws Exception {
        emitter.onNext(DesktopSessionManager.getInstance().deleteDesktopSessions(userJid));
        emitter.onComplete();
    }

    public void queryOnlineDesktopSessions() {

    }

    @Override
    public void showBindDialog(String bindId) {
    }

    /**
     * Shows the update dialog only when the cached update bean has a non-zero upgrade value and
     * the account manager does not ask to hide it.
     */
    @Override
    public void showUpgradeHintDialog(String versionName) {
        UpdateBean ub = UpdateManager.Companion.getInstance().getUpdateBeanLiveData().getValue();
        boolean needShow = !(ub == null || 0 == ub.getUpgrade()) && !AccountManager2.getInstance().needHideUpdatePop(ub);
        if (needShow) {
            updateDialog.init();
        }
    }

    @Override
    public boolean isLoginSuccessViewVisible() {
        return true;
    }

    /**
     * Result code 1001 offers the phone settings, 1004 a new search via a restart of check-login,
     * and 62 account recovery. Any other code shows the reusable result dialog. Dismissing that
     * dialog runs the exit task, and confirming runs deleteAccountAndRestart.
     */
    @Override
    public void showLoginResultDialog(String content, int resultCode) {
        if (resultCode == 1001) {
            getIBaseActivity().showAlertDialog(content, ResourceUtils.getString(activityContext2, R.string.go_setting), ResourceUtils.getString(activityContext2, R.string.cancel),
                    this::gotoPhoneSettings, this::closeAlertDialog);
        } else if (1004 == resultCode) {
            getIBaseActivity().showAlertDialog(content, ResourceUtils.getString(activityContext2, R.string.search_again), ResourceUtils.getString(activityContext2, R.string.cancel), this::restartForCertifyError, this::closeCertifyErrorDialog);
        } else if (62 == resultCode) {
            getIBaseActivity().showAlertDialog(content, ResourceUtils.getString(activityContext2, R.string.recover_account), ResourceUtils.getString(activityContext2, R.string.cancel), this::logOutAndRestart, this::recoverAccountDialog);
        } else {
            // The dialog is built only once, so its listeners are set on the first call; later
            // calls only replace the title and message.
            if (loginResultDialog == null) {
                loginResultDialog = new AKeyDialog(MainActivity.this);
                loginResultDialog.setCanceledOnTouchOutside(false);
                loginResultDialog.setOnDismissListener(this::restartAppOnDismiss);
                loginResultDialog.setPositiveButton(ResourceUtils.getString(activityContext2, R.string.ensure), view -> deleteAccountAndRestart(resultCode, view));
            }
            loginResultDialog.setTitle(AKApplication.getAppName());
            loginResultDialog.setMessage(content);
            loginResultDialog.show();
            // Every activity except this one is finished, leaving the main screen under the
            // dialog.
            AKApplication.finishOtherActivityExceptMain();
        }
    }

    /**
     * Shares the loginResultDialog field with showLoginResultDialog; whichever method builds it
     * first sets its button and dismiss listener. With no detail string the description becomes
     * the tip; otherwise the description is the title and the detail the message.
     */
    @Override
    public void showLoginResultDialogHasDetailErrorInfo(AKLoginException ex, int resultCode) {
        if (loginResultDialog == null) {
            loginResultDialog = new AKeyDialog(MainActivity.this);
            loginResultDialog.setCanceledOnTouchOutside(false);
            loginResultDialog.setOnDismissListener(this::restartAppOnCancel);
            loginResultDialog.setPositiveButton(ResourceUtils.getString(activityContext2, R.string.know), this::restartOnLoginError);
        }
        if (TextUtils.isEmpty(AKLoginException.getStr(ex))) {
            loginResultDialog.setTip(ex.des);
        } else {
            loginResultDialog.setTitle(ex.des);
            loginResultDialog.setMessage(AKLoginException.getStr(ex));
        }
        loginResultDialog.show();
        AKApplication.finishOtherActivityExceptMain();
    }

    /**
     * Runs the exit task and asks it to restart; the same constructor arguments are used by most
     * other login-error restarts here.
     */
    private void restartOnLoginError(View view) {
        ExitMixinTask et = new ExitMixinTask(MainActivity.this, 8, false, true, true);
        et.setNeedRestart(true);
        et.start();
    }

    @Override
    public void showVerifyDialog(String errMsg, boolean modified, String sessionId) {
    }

    @Override
    public void showToast(String errMsg) {
        getIBaseActivity().showToast(errMsg);
    }

    @Override
    public void dismissLoginResultDialog() {
        if (loginResultDialog != null) {
            loginResultDialog.dismiss();
        }
    }

    @Override
    public void showReportView(AKLoginException ex) {

    }

    private void gotoPhoneSettings(View view) {
        AkeyChatUtils.gotoPhoneSetting();
        getIBaseActivity().dismissAlertDialog();
    }

    private void closeAlertDialog(View view) {
        getIBaseActivity().dismissAlertDialog();
    }

    /**
     * The restart request travels as a SubjectHolder event with a fixed subject string; the dialog
     * closes right after posting.
     */
    private void restartForCertifyError(View view) {
        EventBusUtils.sendEvent(new SubjectHolder("restart-check-login-for-XMPP_CERTIFY_ERROR"));
        getIBaseActivity().dismissAlertDialog();
    }

    private void closeCertifyErrorDialog(View view) {
        getIBaseActivity().dismissAlertDialog();
    }

    /**
     * The recovery flag is set before the event is posted, so it is already in place when the
     * restart runs.
     */
    private void logOutAndRestart(View view) {
        AccountManager2.getInstance().logOutForRecover = true;
        EventBusUtils.sendEvent(new SubjectHolder("restart-check-login-for-log-out"));
        getIBaseActivity().dismissAlertDialog();
    }

    /**
     * Differs from restartOnLoginError only in the fourth constructor argument, false.
     */
    private void recoverAccountDialog(View view) {
        getIBaseActivity().dismissAlertDialog();
        ExitMixinTask et = new ExitMixinTask(MainActivity.this, 8, false, false, true);
        et.setNeedRestart(true);
        et.start();
    }

    /**
     * Only result code 28 deletes the current account's stored data before restarting; every other
     * code just restarts.
     */
    private void deleteAccountAndRestart(int resultCode, View view) {
        if (resultCode == 28) {
            // 删除账号数据
            AccountManager2.getInstance().deleteAccount(AccountManager2.getInstance().currentAccount);
        }

        ExitMixinTask et = new ExitMixinTask(MainActivity.this, 8, false, true, true);
        et.setNeedRestart(true);
        et.start();
    }

    /**
     * Starts the exit task without setNeedRestart, unlike the button handlers.
     */
    private void restartAppOnDismiss(DialogInterface dialog) {
        new ExitMixinTask(MainActivity.this, 8, false, true, true).start();
    }

    private void restartAppOnCancel(DialogInterface dialog) {
        new ExitMixinTask(MainActivity.this, 8, false, true, true).start();
    }

    /**
     * Sticky, so a table event posted before this activity registered is still delivered once
     * registration happens. It is removed after handling so later registrations do not receive it
     * again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEventMainThread(TransformTableEvent event) {
        checkTransFormDialog();
        EventBus.getDefault().removeStickyEvent(event);
    }

    /**
     * Schedules a rebuild in 2 s that keeps the current tab index.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(OldFlag event) {
        setupTabs(true, false);
    }

    /**
     * Delivered on a background thread because it makes a blocking server call. A null response
     * puts the event's user back as the local me and reports failure. In either case the
     * info-update event is sent afterwards.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(UserRank event) {
        User user = event.user;
        User userMe = UserManager.getInstance().getUserMe();
        if (user != null && userMe != null) {
            Akeychat.UserPublicSetResponse response = UserManager.getInstance().updateUserPublicInfo(userMe, event.type, null);
            if (response == null) {
                UserManager.getInstance().setUserMe(user);
                EventBusUtils.sendEvent(new PublicSetResult(false, event.type, null));
            } else {
                EventBusUtils.sendEvent(new PublicSetResult(true, event.type, response));
            }
            try {
                EventBusUtils.sendEvent(new InfoUpdateEvent("update.info"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.w(TAG, "a user is null,old:" + user + ",new :" + userMe);
        }
    }

    /**
     * On success stores the server's version code on me, maps the thumbnail to the full avatar in
     * the image cache, saves me and the sync version, then refreshes the Me view. A missing user
     * aborts before any change.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PublicSetResult event) {
        if (event == null) {
            return;
        }

        int code = event.code;
        if (event.success) {
            User user = UserManager.getInstance().getUserMe();
            if (user == null) {
                Log.w(TAG, "user is null cancel");
                return;
            }
            user.setVersionCode(event.response.getVersioncode());
            GlideImageManager.getInstance().addIntoMap(user.getHeadImgThumb(), user.getHeadImg());
            UserManager.getInstance().setUserMe(user);
            SyncManager.getSingleton().updateSyncInfo("my_public_info", user.getVersionCode());
            refreshMineInfo();
        } else {
            // Failure code 1 refers to the avatar; every other code gets the generic
            // profile-update failure toast.
            if (code == 1) {
                // 更新头像出错
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(ResourceUtils.getString(activityContext2, R.string.update_avatar_fail)));
            } else {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(ResourceUtils.getString(activityContext2, R.string.update_user_me_fail)));
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AkeyStatusEvent event) {
        refreshSecurityUi();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UserHolder evt) {
        refreshMineInfo();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LoginResultEvent evt) {
        loginPresenter.handleLoginResult(evt);
    }

    /**
     * Sticky result converted to a LoginResultEvent so the presenter handles both event types the
     * same way. It is removed afterwards so it is not delivered twice.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEventMainThread(CodeResult evt) {
        LoginResultEvent loginResultEvent = new LoginResultEvent(evt.getCode(), evt.getStr());
        loginPresenter.handleLoginResult(loginResultEvent);
        EventBus.getDefault().removeStickyEvent(evt);
    }

    /**
     * Modal warning that a tap outside cannot dismiss. Confirming saves the event's server and
     * restarts through the exit task.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ServerEvent evt) {
        Log.d(TAG, "dev enterprise type is forbidden");
        final AKeyDialog adialog = new AKeyDialog(MainActivity.this);
        adialog.setCanceledOnTouchOutside(false);
        adialog.setMessage(ResourceUtils.getString(activityContext2, R.string.forbidden_enterprise));
        adialog.setTitle(ResourceUtils.getString(activityContext2, R.string.warning));
        adialog.setPositiveButton(ResourceUtils.getString(activityContext2, R.string.cfm_btn), view -> applyEnterpriseServer(evt, view));
        adialog.show();
    }

    private void applyEnterpriseServer(ServerEvent evt, View view) {
        Server server = evt.getServer();
        AccountManager2.getInstance().setAndSaveServerInfo(server);
        new ExitMixinTask(MainActivity.this, 8, false, true, true).start();
    }

    /**
     * Ignored unless the entry carries an organization and is at staff level. The organization id
     * must parse as a long for the department update.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(OrganizationEntry orgEntry) {
        if (orgEntry.organization == null) {
            Log.w(TAG, "illegal org bean");
            return;
        }
        if (orgEntry.level != OrganizationEntry.typeStaff) {
            Log.w(TAG, "not my event");
            return;
        }
        User me = UserManager.getInstance().getUserMe(); // my department, group and duty as the server took them
        me.setmDepartment(Long.parseLong(orgEntry.organization.mId));
        me.setDetailOrgName(orgEntry.organization.mDepartment);
        me.setmGroup(orgEntry.organization.mGroup);
        me.setDuty(orgEntry.code);
        // The group list is replaced by a single entry built from the same department, department
        // name and duty.
        me.setNewGroup(java.util.Collections.singletonList(new ak.im.module.OrgDepBean(me.getmDepartment(), orgEntry.organization.mDepartment, orgEntry.code)));
        UserManager.getInstance().setUserMe(me);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DesktopSessionsEvent event) {
        queryOnlineDesktopSessions();
    }

    /**
     * Rebuilds only when the workspace flag and the tab list disagree. Adding rebuilds and lands
     * on index 0. On removal, tabs after index 2 shift left: [session, contacts, workspace, news,
     * mine] on mine at 4 becomes [session, contacts, news, mine] with mine reselected at 3. From
     * the workspace itself at 2 it moves to contacts at 1.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(WorkspaceChangedEvent event) {
        final boolean supportWorkspace = AccountManager2.getInstance().isWorkspaceOpen();
        FragmentListAdapter adapter = getTabAdapter();
        // 判断是否有工作空间
        if (adapter == null) {
            Log.i(TAG, "WorkspaceChangedEvent failed,adapter is null");
            return;
        }
        ArrayList<Fragment> fragments = adapter.getFragmentList();
        if (fragments == null) {
            return;
        }
        boolean find = false;
        for (Fragment fragment : fragments) {
            if (fragment instanceof WorkspaceFragment) {
                find = true;
            }
        }
        if (supportWorkspace) {
            if (!find) {
                refreshTabs();
            }
        } else {
            if (!find) return;

            // Captured before refreshTabs, which resets the selection to 0.
            final int oldIndex = currentTabIndex;
            refreshTabs();
            appTabLayout.setVisibility(View.GONE);
            if (oldIndex >= 1) {
                selectTab(oldIndex >= 2 ? oldIndex - 1 : oldIndex);
            }
        }
        // Runs after any rebuild, so a newly added workspace fragment also receives the event.
        handleWorkspaceChangedEvent(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MineRefreshEvent event) {
        refreshMineInfo();
    }

    /**
     * Returns true, so every branch in this class that runs only when tabs are disabled is
     * skipped.
     */
    private boolean isTabLayoutEnabled() {
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(NoopEvent event) {
    }

    /**
     * Hides the CA entry of the sliding menu; it is skipped while that view was never bound.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MenuCaEvent event) {
        if (menuCaItemView == null) {
            Log.w(TAG, "Slide Menu CA Item mMenuCA is null");
            return;
        }
        hideMenuCaItem();
    }

    private void hideMenuCaItem() {
        menuCaItemView.setVisibility(View.GONE);
    }

    public void handleLicenseChangedForSessionFragment(BotSupportChangedEvent evt) {
        SessionFragment sf = getSessionFragment();
        if (sf != null) {
            sf.handleLicenseChanged(evt);
        }
    }

    public void handleWorkspaceChangedEvent(WorkspaceChangedEvent evt) {
        WorkspaceFragment workspaceFragment = getWorkspaceFragment();
        if (workspaceFragment != null) {
            workspaceFragment.handleWorkspaceChangedEvent(evt);
        }
    }

    private void handleOutsideIntent(Intent intent) {
        if (intent != null) {
            Log.i(TAG, "handle other intent:" + intent);
            AkeyChatUtils.handleOutsideIntent(intent, this);
        } else {
            Log.i(TAG, "outside action is null");
        }
    }

    /**
     * Re-runs the workspace and news checks as if those events had arrived, then lets the session
     * fragment handle the licence change and refreshes the contacts header.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BotSupportChangedEvent evt) {
        onEventMainThread(new WorkspaceChangedEvent());
        onEventMainThread(new NewsSupportEvent());
        handleLicenseChangedForSessionFragment(evt);
        ContactFragment contactFragment = getContactFragment();
        if (contactFragment != null) {
            contactFragment.refreshHead();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ShowContactsEvent scEvent) {
        ContactFragment contactFragment = getContactFragment();
        if (contactFragment != null) {
            contactFragment.showContactsView();
        }
    }

    /**
     * Carries out purposeIntent. Without a login it hands the intent to the launcher and finishes.
     * Send requires secure mode; view opens the browser handler; the share action checks the
     * calling app first; a voip_group purpose joins a call that still has members. Anything else
     * checks pending audio/video pushes and VoIP messages.
     */
    public void handleIntentAction() {
        final boolean appHadLogin = AKApplication.isAppHadLogin();
        if (purposeIntent == null) {
            // With no intent, the launcher is started only when there is neither a login nor a
            // connection; with either, there is nothing to do.
            if (!appHadLogin && XMPPConnectionManager.Companion.getInstance().getConnection() == null) {
                AkeyChatUtils.startLauncherActivityIntent(purposeIntent, this);
                finish();
                return;
            }
            Log.w(TAG, "main intent is null1");
            return;
        }

        String action = purposeIntent.getAction();
        // Without a login the intent goes to the launcher twice: inside an event and as the start
        // argument.
        if (!appHadLogin) {
            ActivityIntentEvent ie = new ActivityIntentEvent();
            ie.intent = purposeIntent;
            ie.activityClass = AKeyLauncherActivity.class;
            EventBusUtils.sendEvent(ie);
            AkeyChatUtils.startLauncherActivityIntent(purposeIntent, MainActivity.this);
            finish();
            return;
        }
        Log.i(TAG, "action is:" + action);
        if (Intent.ACTION_SEND.equals(action)) {
            // Sharing is refused outside secure mode. purposeIntent is kept, so a later successful
            // switch calls this method again and the share goes through.
            if (!AKeyManager.isSecurity()) {
                getIBaseActivity().showToast(ResourceUtils.getString(activityContext2, R.string.before_share_you_should_open_sec_mode));
                return;
            }
            handleOutsideIntent(purposeIntent);
            purposeIntent = null;
        } else if (Intent.ACTION_VIEW.equals(action)) {
            // Passes true unless the lock mode is 3.
            boolean isNotForceMode = AccountManager2.getInstance().getLockMode() != 3;
            AkeyChatUtils.handleBrowserOpenEvent(purposeIntent, isNotForceMode, MainActivity.this);
            purposeIntent = null;
        } else if ("me.akey.boxtalk.ak_share_action".equals(action)) {
            String extraData = AkeyChatUtils.parseOuterActionData(purposeIntent);
            JSONObject result = null;
            try {
                // Extra data that is not valid JSON leaves result null, and the share is dropped
                // without a message.
                result = JSON.parseObject(extraData);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (result != null) {
                final String appId = result.getString("ak_share_app_id");
                MessageManager.getInstance().queryThirdAppInfo(appId)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new ApiObserver<ThirdAppInfo>() {
                            // Makes the share run only once, even if the query emits more than one
                            // value.
                            boolean handled;

                            @Override
                            public void onNext(ThirdAppInfo appInfo) {
                                Log.i(TAG, "check app info:" + appInfo);
                                if (handled) {
                                    Log.w(TAG, "ignore this");
                                    return;
                                }
                                AkeyChatUtils.handleAKShareIntent(purposeIntent, MainActivity.this);
                                handled = true;
                            }
                        });
            }
        } else if ("voip_group".equals(purposeIntent.getStringExtra("purpose"))) {
            final String caller = purposeIntent.getStringExtra("caller");
            final String callStr = purposeIntent.getStringExtra("callStr");
            final String pp = purposeIntent.getStringExtra("callPurpose");
            final int type = purposeIntent.getIntExtra("type", -1);
            // Members are queried on io; the call screen starts only if the conference still lists
            // members.
            VoIpManager.getInstance().queryMCUMember(callStr).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ApiObserver<ArrayList<String>>() {
                        @Override
                        public void onNext(@NonNull ArrayList<String> ss) {
                            // An empty member list shows the conference-gone toast instead of
                            // opening the call.
                            if (ss.size() > 0) {
                                Log.i(TAG, "queryMCUMember is " + ss);
                                VoIpManager.getInstance().startCallActivity(caller, callStr, pp, type);
                            } else {
                                showToast(ResourceUtils.getString(getBaseContext(), R.string.voip_conf_gone));
                                Log.i(TAG, "queryMCUMember is empty");
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                            Log.i(TAG, "queryMCUMember failed,e is " + e.getMessage());
                        }
                    });
        } else {
            Log.i(TAG, "no voip_group");
            IntentManager.getSingleton().checkAVPushIntent();
            // Pending VoIP messages are checked only when no call screen is on top.
            if (!(AKApplication.getTopActivity() instanceof CallActivity)) {
                MessageManager.getInstance().chechkCurrentVoipMessage(this);
            }
        }
    }

    /**
     * Rebuilds only when the news flag and the tab list disagree. Adding: [session, contacts,
     * mine] on mine at 2 becomes [session, contacts, news, mine]; news sits at 2, so 2 becomes 3
     * and mine stays shown. Removing: the old index is kept only if still in range, otherwise the
     * last tab is chosen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(NewsSupportEvent evt) {
        final boolean newsEnabled = AccountManager2.getInstance().isSupportNews();
        final FragmentListAdapter adapter = getTabAdapter();
        if (adapter == null) {
            Log.w(TAG, "adapter is null in support news event");
            return;
        }

        final ArrayList<Fragment> fragList = adapter.getFragmentList();
        if (fragList == null) {
            Log.w(TAG, "adapter is null in support news event");
            return;
        }

        boolean hasNews = false;
        for (Fragment fragment : fragList) {
            if (fragment instanceof ArticleListFragment) {
                hasNews = true;
            }
        }

        if (newsEnabled) {
            if (!hasNews) {
                // Captured before refreshTabs, which resets the selection to 0; an old index of 0
                // needs no correction.
                int oldIndex = currentTabIndex;
                refreshTabs();
                if (oldIndex >= 1) {
                    // refreshTabs has just bound the pager, so the adapter is present here.
                    final ArrayList<Fragment> newList = getTabAdapter().getFragmentList();
                    int newsIndex = 0;
                    while (newsIndex < newList.size() && !(newList.get(newsIndex) instanceof ArticleListFragment)) {
                        newsIndex++;
                    }
                    selectTab(oldIndex >= newsIndex ? oldIndex + 1 : oldIndex);
                }
            }
        } else {
            // Example: [session, contacts, news, mine] on mine at 3 becomes [session, contacts,
            // mine] and 3 is past the end, so the last index 2 is selected. An old index still in
            // range keeps refreshTabs' choice of 0.
            if (!hasNews) return;
            int oldIndex = currentTabIndex;
            refreshTabs();
            // 切换位置超出了视图数量时 选中最后一个
            FragmentListAdapter adapter1 = getTabAdapter();
            if (adapter1 == null) {
                Log.w(TAG, "adapter is null in support news event");
                return;
            }
            final ArrayList<Fragment> fragList1 = adapter1.getFragmentList();
            if (fragList1 == null) {
                Log.w(TAG, "adapter is null in support news event");
                return;
            }
            if (oldIndex >= fragList1.size()) {
                selectTab(fragList1.size() - 1);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ProfileChangedEvent pcEvent) {
        refreshMineInfo();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RefreshEvent event) {
        refreshMineInfo();
    }

    /**
     * Delivered on a background thread. The index of the first ContactFragment is found there,
     * defaulting to 0 when none exists, and the switch is posted to the UI thread because
     * selectTab touches views.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventMainThread(SwitchToMainEvent scEvent) {
        Log.i(TAG, "OpenContactsFragmentEvent");
        FragmentListAdapter adapter = getTabAdapter();
        if (adapter == null) {
            Log.w(TAG, "OpenContactsFragmentEvent adapter is null do not response for OpenContactsFragmentEvent");
            return;
        }
        final ArrayList<Fragment> fragments = adapter.getFragmentList();
        Log.i(TAG, "OpenContactsFragmentEvent " + fragments.size());
        int index = 0;
        for (int i = 0; i < fragments.size(); i++) {
            if (fragments.get(i) instanceof ContactFragment) {
                Log.i(TAG, "OpenContactsFragmentEvent " + i);
                index = i;
                break;
            }
        }

        Log.i(TAG, "OpenContactsFragmentEvent " + index);
        final int fIndex = index;
        runOnUiThread(() -> openContactsTab(fIndex));
    }

    /**
     * A positive count sets the box-request badge and its number; zero or less clears that flag.
     * The Me page refreshes its request entry either way.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CountEvent event) {
        if (event.getCount() > 0) {
            setMineBadge(event.getCount());
        } else {
            hideMinePopTwoBadge();
        }
        MineFragment mineFragment = getMineFragment();
        if (mineFragment != null) {
            mineFragment.showReqFromOtherBox();
        }
    }

    /**
     * Uses dynamicTabButton, which is bound only by setupJwmxButtons in the jwmx flavor.
     */
    private void updateJwmxUnread(Intent intent) {
        final int fcUnread = intent.getIntExtra("fc_unreadmsg", 0);
        Log.i(TAG, "jwmx updateJWMXTimeLine unRead " + fcUnread);
        dynamicTabButton.setBadgeNumber(fcUnread);
    }

    /**
     * Updates the jwmx message badge when it exists and always broadcasts the current total.
     */
    private void broadcastUnreadCount() {
        if (messageTabButton != null) {
            messageTabButton.setBadgeNumber(unreadMsgCount);
        }
        Intent dccIntent = new Intent(IntentActions.ACTION_UNREAD_CHANGED);
        dccIntent.putExtra("unreadmsg", unreadMsgCount);
        sendBroadcast(dccIntent);
        Log.i(TAG, "jwmx updateJWMXUnReadMessages unreadMsgNum " + unreadMsgCount);
    }

    /**
     * Registers once for all actions the receiver handles. Maximum priority places it first among
     * ordered-broadcast receivers.
     */
    private void registerActionReceiver() {
        if (!receiverRegistered) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            intentFilter.addAction(ActionConstants.aukeyStatusUpdateAction);
            intentFilter.addAction(ActionConstants.abkeyStatusUpdateAction);
            intentFilter.addAction(Intent.ACTION_SCREEN_ON);
            intentFilter.addAction(IntentActions.ACTION_REQUEST_UNREAD);
            intentFilter.addAction(IntentActions.ACTION_TIMELINE_UPDATE);
            intentFilter.setPriority(Integer.MAX_VALUE);
            AkeyChatUtils.registerNewReceiver(this, actionReceiver, intentFilter);
            receiverRegistered = true;
        }
    }

    private void unregisterActionReceiver() {
        if (receiverRegistered) {
            unregisterReceiver(actionReceiver);
            receiverRegistered = false;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RefreshNoticeEvent event) {
        refreshSessionFragment("refresh-notice");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ArrayPayload event) {
        refreshSessionFragment("single-session-remote-destroy-" + event.name);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SessionRefreshEvent event) {
        refreshSessionFragment(event.reason);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(NamedDuration event) {
        refreshSessionFragment("burn after all read");
    }

    /**
     * Once the session sync finishes, the pulling or connecting text and the spinner are cleared,
     * but only while the session tab is current.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SessionSyncFinishEvent event) {
        refreshSessionFragment("session-sync-finish");
        if (currentTabIndex == 0 && titleText != null) {
            titleText.setText(ResourceUtils.getString(activityContext2, R.string.session_title));
            loadingView.setVisibility(View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ArrayHolder event) {
        refreshSessionFragment("bulk remote DestroyEvent finish");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SessionChangedEvent event) {
        refreshSessionFragment("session-changed:" + event.getWith());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GlobalRefreshEvent event) {
        final String label = event.label;
        final String type = event.value;
        refreshSessionFragment("global-refresh-event,with:" + label + ",type" + type);
    }

    /**
     * The Me page also refreshes its feedback section when that fragment exists.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FeedbackMasterChangedEvent event) {
        refreshSessionFragment("ChangeFeedbackMasterEvent");
        if (getMineFragment() != null) {
            getMineFragment().refreshFeedbackUi();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FeedbackSupportChangedEvent event) {
        refreshSessionFragment("ChangeSupportFeedbackEvent");
    }

    private void refreshFeedbackPop() {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SetAllMessageReadEvent event) {
        SessionFragment sessionFrag = getSessionFragment();
        if (sessionFrag != null) {
            sessionFrag.handleSetAllMessageEvent(event);
        }
    }

    /**
     * A complaint notification whose content type is "handled" delays the session refresh by 2 s.
     * The delayed refresh runs on error too and is disposed with the activity. Any other message
     * refreshes at once.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ChatMessageFlags event) {
        Log.debug(TAG, "feedbackpop RefreshMessageEvent");
        IMMessage msg = event.message;
        if (msg != null && "friendsandmucrooms_notification.complain".equals(msg.getType())) {
            NotificationBean notificationBean = event.message.getNotificationBean();
            if (notificationBean != null && "handled".equals(notificationBean.getContent_type())) {
                Observable.timer(2L, TimeUnit.SECONDS, Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .as(this.bindAutoDispose()).subscribe(new ApiObserver<Long>() {
                    @Override
                    public void onError(Throwable e) {
                        refreshSessionFragment("receive-msg");
                    }

                    @Override
                    public void onNext(Long aLong) {
                        refreshSessionFragment("receive-msg");
                    }
                });
                return;
            }
        }
        refreshSessionFragment("receive-msg");
        IMMessage message = event.message;
        if (message != null && "feedback".equals(message.getChatType())) {
            refreshFeedbackPop();
        }
    }

    /**
     * Refreshes the session list with the reason "prepare", the same as PrepareEvent.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ComeHolder event) {
        Log.debug(TAG, "feedbackpop PullFeedbackSessionFinishEvent " + event.getCome());
        refreshFeedbackPop();
        refreshSessionFragment("prepare");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PrepareEvent event) {
        refreshSessionFragment("prepare");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(KeyValue evt) {
        refreshSessionFragment("group-remote-destroy-" + evt.key + "-" + evt.value);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SupportCustomServiceChangeEvent event) {
        refreshSessionFragment("custrom-service-changed");
    }

    /**
     * The following handlers only forward to the session or contacts fragment and do nothing when
     * it is absent.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(NetChangeEvent evt) {
        SessionFragment sf = getSessionFragment();
        if (sf != null) {
            sf.handleNetChangeEvent(evt);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SatelliteConnectEvent evt) {
        SessionFragment sf = getSessionFragment();
        if (sf != null) {
            sf.handleSatelliteDeviceConnectStateEvent("satellite-connect");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SatelliteDisconnectEvent evt) {
        SessionFragment sf = getSessionFragment();
        if (sf != null) {
            sf.handleSatelliteDeviceConnectStateEvent("satellite-disconnect");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ComposedGroupAvatarEvent evt) {
        SessionFragment sf = getSessionFragment();
        if (sf != null) {
            sf.handleGroupAvatarComposeCompleteEvent(evt);
        }
        ContactFragment cf = getContactFragment();
        if (cf != null) {
            cf.handleComposedGroupAvatarEvent(evt);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(TextWithFlag evt) {
        SessionFragment sf = getSessionFragment();
        if (sf != null) {
            sf.handleSessionDeleteEvent(evt);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AKChannelEvent event) {
        SessionFragment sf = getSessionFragment();
        if (sf != null) {
            sf.handleChannelEvent(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AKBotEvent event) {
        SessionFragment sf = getSessionFragment();
        if (sf != null) {
            sf.handleBotEvent(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ShowOrHideCustomerBotEvent evt) {
        SessionFragment sf = getSessionFragment();
        if (sf != null) {
            sf.prepareSessionData("ShowOrHideCustomerBotEvent");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupInfoChangedEvent evt) {
        ContactFragment cf = getContactFragment();
        if (cf != null) {
            cf.handleGroupInfoChanged(evt);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupRefreshEvent evt) {
        ContactFragment cf = getContactFragment();
        if (cf != null) {
            cf.handleGroupRefreshEvent(evt);
        }
    }

    /**
     * A contacts refresh is handled as a fresh group refresh event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ContactsRefreshEvent evt) {
        ContactFragment cf = getContactFragment();
        if (cf != null) {
            cf.handleGroupRefreshEvent(new GroupRefreshEvent());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UserStatus evt) {
        Log.i(TAG, "UserInfoChangedEvent");
        ContactFragment cf = getContactFragment();
        if (cf != null) {
            cf.handleUserInfoChangedEvent(evt);
        }
        SessionFragment sf = getSessionFragment();
        if (sf != null) {
            sf.onUserInfoChangedEvent();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AddUserResultEvent evt) {
        Log.i(TAG, "AddUserResultEvent");
        ContactFragment cf = getContactFragment();
        if (cf != null) {
            cf.handleAddUserEvent(evt);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UserWrapper evt) {
        Log.i(TAG, "UserDeletedEvent");
        ContactFragment cf = getContactFragment();
        if (cf != null) {
            cf.handleUserDeleteEvent(evt);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FriendSyncFinishEvent evt) {
        Log.i(TAG, "SyncFriendsFinishEvent");
        ContactFragment cf = getContactFragment();
        if (cf != null) {
            cf.handleFriendSyncFinishEvent(evt);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RefreshContactsEvent evt) {
        Log.i(TAG, "RefreshContactsEvent");
        ContactFragment cf = getContactFragment();
        if (cf != null) {
            cf.refreshContact(evt);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SecurityChangedEvent event) {
        LazyBaseFragment wsf = getWorkspaceFragment();
        if (wsf != null) {
            wsf.handleSecurityChangedEvent(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SupportFlag sfEvt) {
        WorkspaceFragment wsf = getWorkspaceFragment();
        if (wsf != null) {
            wsf.handleWorkflowChangedEvent(sfEvt);
        }
    }

    /**
     * Shows the unread total on the message badge and records it for broadcasting. The legacy
     * format caps at "99+": 150 gives "99+", 42 gives "42". A count of zero or less hides the
     * badge but is still stored and broadcast.
     */
    public void setMessagePaoPao(int unreadMessageNum) {
        if (messagePaoPaoText == null) {
            // Called before the badge view is bound: a stack trace is logged and the count is
            // neither stored nor broadcast.
            Exception e = new Exception("check-your-code-pls");
            e.printStackTrace();
            return;
        }
        if (unreadMessageNum > 0) {
            Log.d(TAG, "total unread message " + unreadMessageNum);
            String szUnReadNum;
            if (!AkeyChatUtils.useOldLoadMsg()) {
                szUnReadNum = AKTools.getUnreadNum(unreadMessageNum);
            } else {
                if (unreadMessageNum > 99) {
                    szUnReadNum = "99+";
                } else {
                    szUnReadNum = unreadMessageNum + StringUtils.getEmptyStr();
                }
            }
            messagePaoPaoText.setText(szUnReadNum);
            messagePaoPaoText.setVisibility(View.VISIBLE);
        } else {
            messagePaoPaoText.setVisibility(View.GONE);
        }

        unreadMsgCount = unreadMessageNum;
        broadcastUnreadCount();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BoxInfoRefreshEvent event) {
        checkBoxInfo();
    }

    /**
     * FCM registration is attempted for every push type except the one compared here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PushRegisterEvent event) {
        if (!"huawei".equals(AKApplication.getPushType())) {
            registerForGooglePush();
        }
    }

    /**
     * Only the box master fetches box info. The badge reads the static request counter on
     * AccountManager2, not the returned bean; a positive counter sets the badge and shows the
     * request entry.
     */
    private void checkBoxInfo() {
        AccountManager2 accountManager = AccountManager2.getInstance();
        if (!accountManager.isMasterForBox()) {
            Log.i(TAG, "is not box master");
            return;
        }
        accountManager.getBoxInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver<BoxInfoBean>() {
                    @Override
                    public void onError(Throwable e) {
                        Log.i(TAG, "getBoxInfo failed,error is " + e.getMessage());
                    }

                    @Override
                    public void onNext(@NonNull BoxInfoBean boxInfoBean) {
                        if (AccountManager2.boxRequestCount > 0) {
                            setMineBadge(AccountManager2.boxRequestCount);
                            final MineFragment mineFragment = getMineFragment();
                            if (mineFragment != null) {
                                mineFragment.showReqFromOtherBox();
                            }
                        }
                    }
                });
    }

    /**
     * updateMineBadge clears the text, so the number must be written after it.
     */
    private void setMineBadge(int size) {
        updatePaoPaoText.setTag(R.id.mine_pop_two, Boolean.TRUE);
        updateMineBadge();
        updatePaoPaoText.setText(String.valueOf(size));
    }

    /**
     * The Me badge shows when any of three boolean view tags is TRUE: mine_pop_one is set by the
     * update check, mine_pop_two by box requests. A missing tag counts as false. The text is
     * cleared so that a flag without a count shows only a dot.
     */
    private void updateMineBadge() {
        Object obj = updatePaoPaoText.getTag(R.id.mine_pop_one);
        Object obj2 = updatePaoPaoText.getTag(R.id.mine_pop_two);
        Object obj3 = updatePaoPaoText.getTag(R.id.mine_pop_three);
        boolean s1 = obj != null && (Boolean) obj;
        boolean s2 = obj2 != null && (Boolean) obj2;
        boolean s3 = obj3 != null && (Boolean) obj3;
        boolean needV = s1 || s2 || s3;
        updatePaoPaoText.setVisibility(needV ? View.VISIBLE : View.GONE);
        updatePaoPaoText.setText("");
    }

    /**
     * Changes the title only while the session tab is current and the title view is bound.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PullingEvent event) {
        if (currentTabIndex == 0 && titleText != null) {
            titleText.setText(ResourceUtils.getString(activityContext2, R.string.pulling));
        }
    }

    /**
     * Shows the spinner and the connecting text only while the session tab is current.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ConnectingEvent event) {
        if (currentTabIndex == 0 && titleText != null) {
            loadingView.setVisibility(View.VISIBLE);
            titleText.setText(ResourceUtils.getString(activityContext2, R.string.connecting));
        }
    }

    private void openContactsTab(int tab) {
        selectTab(tab);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FraudTipEvent event) {
        SessionFragment sf = getSessionFragment();
        if (sf != null) {
            sf.onSystemFraudTipEvent(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FindBoxFailedEvent event) {
        SessionFragment sf = getSessionFragment();
        if (sf != null) {
            sf.onFindBoxFailedEvent(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DesktopStatusEvent event) {
        SessionFragment sf = getSessionFragment();
        if (sf != null) {
            sf.onRefreshDeskTopStatusEvent(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RoleChangedEvent event) {
        MineFragment mf = getMineFragment();
        if (mf != null) {
            mf.onRoleChangedEvent();
        }
    }

    /**
     * Sticky and removed first, so each post is handled once. It acts only on API 33 and later,
     * and only once per install: the MMKV key defaults to true and is set to false before the
     * dialog shows.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEventMainThread(AudioPermissionEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!AccountManager2.getInstance().getMMKV().getBoolean("android.permission.READ_MEDIA_AUDIO", true)) {
                return;
            }
            AccountManager2.getInstance().getMMKV().putBoolean("android.permission.READ_MEDIA_AUDIO", false);
            audioPermissionDialog = new AKeyDialog(MainActivity.this);
            audioPermissionDialog.setTip(ResourceUtils.getString(activityContext2, R.string.request_audio_permission_main));
            audioPermissionDialog.setPositiveButton(ResourceUtils.getString(activityContext2, R.string.go_apply), this::requestAudioPermission);
            audioPermissionDialog.setNegativeButton(ResourceUtils.getString(activityContext2, R.string.dont_need), this::dismissAudioDialog);
            audioPermissionDialog.show();
        }
    }

    /**
     * The permission result arrives on an io thread; a grant starts a data backup. The dialog is
     * closed right after the request is made, without waiting for the result.
     */
    private void requestAudioPermission(View view) {
        AkeyChatUtils.handlePermissionDenied(getIBaseActivity(), "", "android.permission.READ_MEDIA_AUDIO", false);
        getIBaseActivity().getRxPermissions().request("android.permission.READ_MEDIA_AUDIO")
                .observeOn(Schedulers.io())
                .as(this.bindAutoDispose())
                .subscribe(new ApiObserver<Boolean>() {
                    @Override
                    public void onNext(Boolean aBoolean) {
                        Log.debug(TAG, "RequestAudioEvent thread:" + Thread.currentThread().getName());
                        if (aBoolean) {
                            AccountManager2.getInstance().backupData();
                        }
                    }
                });

        audioPermissionDialog.dismiss();
    }

    private void dismissAudioDialog(View view) {
        audioPermissionDialog.dismiss();
    }

    /**
     * Clears the version flag of the Me badge, recomputes its visibility, and hides the version
     * entry on the Me page.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(HideVersionHintEvent event) {
        updatePaoPaoText.setTag(R.id.mine_pop_one, Boolean.FALSE);
        updateMineBadge();
        MineFragment mineFragment = getMineFragment();
        if (mineFragment != null) {
            mineFragment.hideVersion();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SupportHolder event) {
        updateDlpIcon(event.getSupport());
    }

    /**
     * The flag is inverted: an enabled event turns sliding off, a disabled one turns it back on.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EnabledHolder event) {
        if (slidingMenu == null) {
            Log.w(TAG, "menu is null");
            return;
        }
        if (event.enabled) {
            slidingMenu.setSlidingEnabled(false);
        } else {
            slidingMenu.setSlidingEnabled(true);
        }
    }

    /**
     * Only when forwardResume is configured. The stored forward table is parsed on io. If messages
     * are still pending the user is asked to continue; continuing recovers tasks starting from the
     * last key. Cancel, nothing pending, or a parse error clears the stored table.
     */
    public void checkTransFormDialog() {
        if (!AKCAppConfiguration.INSTANCE.forwardResume()) {
            return;
        }
        String allStr = AccountManager2.getInstance().getMMKV().getString(AccountManager2.getInstance().transFormTableKey(), "");
        Log.i(TAG, "devt all is " + allStr);
        Observable.just(allStr).map(MainActivity::parseTransformTable)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver<Pair<Boolean, JSONObject>>() {

                    private void recoverTransform(JSONObject oldTable, View view) {
                        getIBaseActivity().dismissAlertDialog();
                        // Starts at the last task's index; the observer receives the index, table
                        // and task list for the steps that follow.
                        recoverSingleTransform(oldTable, new ArrayList<>(oldTable.keySet()), oldTable.keySet().size() - 1);
                    }

                    private void discardTransform(View view) {
                        AccountManager2.getInstance().getMMKV().putString(AccountManager2.getInstance().transFormTableKey(), "");
                        getIBaseActivity().dismissAlertDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        Log.e(TAG, "checkTransFormDialog failed ,e is " + e.getMessage());
                        AkeyChatUtils.logException(e);
                        // A table that fails to parse is discarded so the prompt does not return
                        // on every launch.
                        AccountManager2.getInstance().getMMKV().putString(AccountManager2.getInstance().transFormTableKey(), "");
                    }

                    @Override
                    public void onNext(Pair<Boolean, JSONObject> booleanJSONObjectPair) {
                        if (booleanJSONObjectPair.getFirst()) {
                            final JSONObject old = booleanJSONObjectPair.getSecond();
                            getIBaseActivity().showAlertDialog(ResourceUtils.getString(activityContext2, R.string.recovery_transform_hint),
                                    ResourceUtils.getString(activityContext2, R.string.continue_btn)
                                    , ResourceUtils.getString(activityContext2, R.string.cancel)
                                    , view -> recoverTransform(old, view)
                                    , this::discardTransform, false
                            );
                        } else {
                            Log.i(TAG, "max transForm msgs is zero");
                            AccountManager2.getInstance().getMMKV().putString(AccountManager2.getInstance().transFormTableKey(), "");
                        }
                    }
                });
    }

    /**
     * Cleans the stored transform table, saves it back and reports whether any message is still pending.
     */
    private static Pair<Boolean, JSONObject> parseTransformTable(String all) throws Exception {
        // The table maps task → peer → entries. Each peer holds an "index" array and message
        // entries of the form [id, sent flag]. Deletions and insertions are collected first and
        // applied after the loops, because removing keys from a map while iterating its key set
        // would throw ConcurrentModificationException.
        JSONObject allJson = JSON.parseObject(all);
        List<String[]> needDelete = new ArrayList<>();
        List<String[]> needInsert = new ArrayList<>();
        final Set<String> tasks = allJson.keySet();
        for (String task : tasks) {
            JSONObject oneTask = (JSONObject) allJson.get(task);
            JSONObject one = null;
            for (String transId : oneTask.keySet()) {
                JSONObject oneFriend = (JSONObject) oneTask.get(transId);
                // Finds the peer whose index is 0. A task without one is skipped entirely.
                int index = Integer.parseInt(((JSONArray) oneFriend.get("index")).getString(0));
                if (index == 0) {
                    one = oneFriend;
                    break;
                }
            }
            if (one == null) continue;
            for (String friend : one.keySet()) {
                String oldFri = ((JSONArray) one.get(friend)).getString(0);
                // An entry of the index-0 peer with an empty first value has nothing to match and
                // is skipped.
                if (TextUtils.isEmpty(oldFri)) continue;
                for (String strangeFri : oneTask.keySet()) {
                    JSONObject strangeFriMsg = (JSONObject) oneTask.get(strangeFri);
                    for (String msg : strangeFriMsg.keySet()) {
                        if (msg.equals("index")) continue;
                        // match this old msg id
                        if (msg.equals(oldFri)) {
                            JSONArray strangeJson = (JSONArray) strangeFriMsg.get(msg);
                            // The flag is stored as a string. A false flag still counts as sent
                            // when the stored message with that unique id has a sequence number of
                            // 0 or less.
                            boolean send = Boolean.parseBoolean(strangeJson.getString(1));
                            if (!send) {
                                ChatMessage message = MessageManager.getInstance().getOneMessageByUniqueId(oldFri);
                                if (message != null && message.getmSeqNO() <= 0L) {
                                    send = true;
                                }
                            }
                            // Every matching entry is scheduled for removal. Only sent ones also
                            // have their id and a "true" flag written into the same peer's entry
                            // under the index-0 key.
                            needDelete.add(new String[]{task, strangeFri, msg});
                            if (send) {
                                needInsert.add(new String[]{task, strangeFri, friend, strangeJson.getString(0)});
                            }
                        }
                    }
                }
            }
        }

        for (String[] temp : needDelete) {
            ((JSONObject) ((JSONObject) allJson.get(temp[0])).get(temp[1])).remove(temp[2]);
        }

        for (String[] temp : needInsert) {
            ((JSONArray) ((JSONObject) ((JSONObject) allJson.get(temp[0])).get(temp[1])).get(temp[2])).set(0, temp[3]);
            ((JSONArray) ((JSONObject) ((JSONObject) allJson.get(temp[0])).get(temp[1])).get(temp[2])).set(1, "true");
        }
        // The cleaned table is saved and handed to MessageManager here, on the io thread, before
        // the user sees the prompt.
        all = JSON.toJSONString(allJson);
        Log.i(TAG, "devt after all is " + all);
        MessageManager.getInstance().saveTransformTable(all);
        MessageManager.getInstance().setTransFormTable(allJson);

        boolean hasPendingMsg = false;

        // Pending means an entry not flagged "true" whose old id is empty or has no stored message
        // with a positive sequence number. Example: ["m1","false"] with m1 at seq 12 is skipped;
        // ["m2","false"] with m2 missing is pending.
        for (String task : tasks) {
            JSONObject tt = (JSONObject) allJson.get(task);
            for (String transId : tt.keySet()) {
                JSONObject one = (JSONObject) tt.get(transId);
                for (String msg : one.keySet()) {
                    if (msg.equals("index")) continue;
                    JSONArray array = (JSONArray) one.get(msg);
                    String old = array.getString(0);
                    if (Boolean.parseBoolean(array.getString(1))) continue;
                    ChatMessage message = MessageManager.getInstance().getOneMessageByUniqueId(old);
                    if (!TextUtils.isEmpty(old) && message != null && message.getmSeqNO() > 0L) {
                        continue;
                    }
                    hasPendingMsg = true;
                    break;
                }
            }
            if (hasPendingMsg) break;
        }
        return new Pair<>(hasPendingMsg, allJson);
    }

    /**
     * Schedules recovery of the task at the given index. An index outside the list, or a value
     * that is not a JSON object, leaves task null; recovery then ends after the log line.
     */
    final void recoverSingleTransform(JSONObject oldTable, ArrayList<String> tasks, int index) {
        String errorMsg = "";
        String taskName = "";
        JSONObject task;
        try {
            taskName = tasks.get(index);
            task = (JSONObject) oldTable.get(tasks.get(index));
        } catch (Exception e) {
            errorMsg = ",error is " + e.getMessage();
            e.printStackTrace();
            task = null;
        }

        Log.i(TAG, "devt dealSingleRecoveryTransformTask start" + errorMsg);
        if (task != null) {
            Observable.just(new Pair<>(taskName, task))
                    .map(pair -> buildTransformResult(index, pair))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new TransformRecoveryObserver(this, index, oldTable, tasks));
        }
    }

    /**
     * For one task, collects the old messages of the index-0 peer and resolves each peer name to
     * me, a contact or a group, keyed by its index. Returns {old messages, peers in index order,
     * task name}, or a one-element array holding null when either list is empty.
     */
    private Object[] buildTransformResult(int index, Pair<String, JSONObject> pp) throws Exception {
        final String task = pp.getFirst();
        final JSONObject oneTask = pp.getSecond();
        Log.i(TAG, "devt index:" + index + "," + oneTask.toJSONString() + ",task name is " + task);
        final HashMap<Integer, Object> peers = new HashMap<>();
        ArrayList<Object> resolved = new ArrayList<>();
        HashMap<Long, ChatMessage> resolvedFinish = new HashMap<>();
        ArrayList<ChatMessage> oldMsgs = MessageManager.getInstance().getOldTransFormMsgs();
        ArrayList<ChatMessage> oldEleMsg = new ArrayList<>();
        // The manager's list is emptied here and refilled by appendSortedMessages in ascending old
        // sequence order.
        oldMsgs.clear();
        // 1 when the current user appears among the peers, else 0. The peer whose index equals
        // this value is treated as the resent one.
        int friendContainMyself = oneTask.containsKey(AccountManager2.getInstance().getUsername()) ? 1 : 0;
        for (String name : oneTask.keySet()) {
            Log.debug(TAG, "devt for name is " + name);
            JSONObject oneFriend = (JSONObject) oneTask.get(name);

            boolean miYun = AccountManager2.getInstance().getUsername().equals(name);
            final Integer friendIndex = Integer.valueOf(((JSONArray) oneFriend.get("index")).getString(0));
            final boolean isResent = friendIndex.intValue() == friendContainMyself;

            Log.debug(TAG, "devt firstOne:" + isResent + ",index:" + friendIndex + ",isMiyun " + miYun
                    + ",contains miyun:" + (friendContainMyself != 0));
            boolean needTransform = false;

            for (String s : oneFriend.keySet()) {
                if (s.equals("index")) continue;
                String newId = ((JSONArray) oneFriend.get(s)).getString(0);

                ChatMessage oldMsg = MessageManager.getInstance().getOneMessageByUniqueId(s);
                if (oldMsg != null) {
                    ChatMessage newMsg = MessageManager.getInstance().getOneMessageByUniqueId(newId);
                    Log.debug(TAG, "devt old " + s + ",new " + newId + ",oldmsg " + oldMsg.getmSeqNO()
                            + "new " + (newMsg == null ? "null" : (Object) newMsg.getmSeqNO()));
                    if (friendIndex.intValue() == 0) {
                        oldEleMsg.add(oldMsg);
                    }

                    // the new message has already been sent
                    if (newMsg != null && newMsg.getmSeqNO() > 0L) {
                        // The resent peer maps the old sequence number to the new message when
                        // that message already has a positive sequence number.
                        if (isResent) {
                            resolvedFinish.put(oldMsg.getmSeqNO(), newMsg);
                        }
                    } else {
                        // Otherwise an unsent new copy is deleted, the entry needs transforming,
                        // and for the resent peer the old message is kept under its own sequence
                        // number.
                        if (newMsg != null) {
                            MessageManager.getInstance().delMessageByUniqueId(newId);
                            needTransform = true;
                        }
                        if (newMsg == null) {
                            needTransform = true;
                        }
                        if (isResent) {
                            resolvedFinish.put(oldMsg.getmSeqNO(), oldMsg);
                        }
                    }
                }
            }
            Log.i(TAG, "devt needTransform " + needTransform);
            User me = UserManager.getInstance().getUserMe();

            // A name matching neither me, a contact nor a group only logs, so its index is absent
            // from peers.
            if (me.getName().equals(name)) {
                peers.put(friendIndex, me);
            } else if (UserManager.getInstance().getContacterByUserName(name) != null) {
                peers.put(friendIndex, UserManager.getInstance().getContacterByUserName(name));
            } else if (GroupManager.getInstance().getGroupBySimpleName(name) != null) {
                peers.put(friendIndex, GroupManager.getInstance().getGroupBySimpleName(name));
            } else {
                Log.i(TAG, "cant find the name " + name);
            }
        }

        appendSortedMessages(resolvedFinish, oldMsgs);
        // Reads indexes 0 to n-1. A gap yields null, because HashMap.get returns null for a
        // missing key. Example: indexes {0, 2} give [peer0, null].
        for (int i = 0; i < peers.keySet().size(); i++) {
            resolved.add(peers.get(Integer.valueOf(i)));
        }
        if (oldEleMsg.size() > 0 && resolved.size() > 0) {
            return new Object[]{oldEleMsg, resolved, task};
        }
        Log.debug(TAG, "devt some error " + oldEleMsg.size() + ",peers size :" + resolved.size());
        return new Object[1];
    }

    private static int compareLongs(Long a, Long b) {
        return (int) (a - b);
    }

    /**
     * Sorts the keys ascending and appends the matching messages to ordered in that order, so
     * earlier messages come first.
     */
    private void appendSortedMessages(HashMap<Long, ChatMessage> messages, List<ChatMessage> ordered) {
        Log.debug(TAG, "devt keyset " + messages.keySet().size());
        List<Long> orderedKeys = new ArrayList<>(messages.keySet());
        Log.debug(TAG, "devt longs " + orderedKeys.size());
        Collections.sort(orderedKeys, MainActivity::compareLongs);
        for (int i = 0; i < orderedKeys.size(); i++) {
            Log.debug(TAG, "devt old seq " + orderedKeys.get(i) + ",uniq:" + messages.get(orderedKeys.get(i)).getUniqueId()
                    + ",seq " + messages.get(orderedKeys.get(i)).getmSeqNO());
            ordered.add(messages.get(orderedKeys.get(i)));
        }
    }

    /**
     * Runs on an io thread 15 ms after onCreate. For every push type but the one excluded, it runs
     * the getprop checks off the main thread, then posts FCM registration to the main thread. A
     * failed download is logged and not rethrown.
     */
    private void downloadLoginAndPush(AccountManager2 accountManager2, Long aLong) throws Exception {
        if (!"huawei".equals(AKApplication.getPushType())) {
            Log.i(TAG, "start get fcm token");
            getSystemProperty();
            runOnUiThread(this::registerForGooglePush); // it builds its dialog and sets the tip: the main thread's work
        }
        try {
            accountManager2.downLoadSeaweedLogin();
        } catch (Exception e) {
            Log.i(TAG, "downLoadSeaweedLogin failed ,reason is " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * No animation. doChange runs before the index is stored, so inside it currentTabIndex still
     * holds the previous tab.
     */
    private void selectTab(int index) {
        viewPager.setCurrentItem(index, false);
        doChange(currentTabIndex, index);
        currentTabIndex = index;
    }

    /**
     * Full rebuild that lands on index 0.
     */
    private void refreshTabs() {
        setupTabs(false, false);
    }

    /**
     * LiveData observer of the update bean. A pending upgrade that is not hidden sets the version
     * flag of the badge and shows the dialog once per UpdateManager lifetime, tracked by
     * hasShownAuto; otherwise the flag is cleared. The badge is recomputed in both cases.
     */
    private void onUpdateBeanChanged(UpdateBean bean) {
        if (bean != null && bean.getUpgrade() != 0 && !AccountManager2.getInstance().needHideUpdatePop(bean)) {
            hasNewVersion = true;
            updatePaoPaoText.setTag(R.id.mine_pop_one, Boolean.TRUE);
            UpdateManager.Companion companion = UpdateManager.Companion;
            if (!companion.getInstance().getHasShownAuto()) {
                updateDialog.init();
                companion.getInstance().setHasShownAuto(true);
            }
        } else {
            updatePaoPaoText.setTag(R.id.mine_pop_one, Boolean.FALSE);
        }
        updateMineBadge();
    }

    /**
     * Releases what onCreate set up. Each step is guarded, because onCreate may have returned
     * before creating these objects, for example when no login existed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (moreWindow != null) {
            moreWindow.dismiss();
        }
        unregisterActionReceiver();
        if (loginPresenter != null) {
            loginPresenter.destroy();
        }
        // Cleared and nulled so that static readers find no instance after destruction.
        if (instanceRef != null) instanceRef.clear();
        instanceRef = null;

        if (audioPermissionDialog != null && audioPermissionDialog.isShowing()) {
            audioPermissionDialog.dismiss();
        }

        if (viewPager != null) viewPager.clearOnPageChangeListeners();
        EventBusUtils.unregister(this);
    }

    /**
     * Records the call so that the rest of onCreate and onResume can stop once finish has been
     * requested.
     */
    @Override
    public void finish() {
        finishing = true;
        super.finish();
    }

    /**
     * The context and static reference are set before super.onCreate. Without a login it forwards
     * the wrapped purpose intent to the launcher and finishes. Otherwise: window and layout setup,
     * intent handling, then views, EventBus, push and update checks, in that order.
     */
    @SuppressLint("CheckResult")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        activityContext2 = this;
        launchIntent = getIntent();
        instanceRef = new WeakReference<>(this);
        Log.i(TAG, "before " + AutoSizeUtils2.getScreenInfo(this));
        super.onCreate(savedInstanceState);
        Log.i(TAG, "after " + AutoSizeUtils2.getScreenInfo(this));
        if (!AKApplication.isAppHadLogin()) {
            purposeIntent = launchIntent.getParcelableExtra("enter_main_activity_purpose_key");
            AkeyChatUtils.startLauncherActivityIntent(purposeIntent, this);
            finish();
            return;
        }
        if (MeizuUtils.isMeizuFlymeOS()) {
            getIBaseActivity().translucentStatusBar();
        }
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays. It is skipped
        // for debug builds and for servers that AKCAppConfiguration marks as secure.
        if (!AKApplication.isAppDebug() && !AKCAppConfiguration.INSTANCE.isSecure(AccountManager2.getInstance().getServerId())) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.activity_main);
        ak.im.sdk.manager.WorkflowManager.getInstance().loadWorkflowDefinitions();
        beepSearchText = findViewById(R.id.beepSearch);
        beepSearchBonchatView = findViewById(R.id.beepSearch_bonchat);
        try {
            Drawable searchIcon = getDrawable(R.drawable.ic_search_unse);
            searchIcon.setBounds(0, 0, searchIcon.getMinimumWidth(), searchIcon.getMinimumHeight());
            beepSearchText.setCompoundDrawables(searchIcon, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        beepSearchText.setVisibility(View.VISIBLE);
        beepSearchText.setOnClickListener(this::onSearchBarClick);
        setupStatusBar();
        // The launcher may wrap the real intent in this extra; without it, the launch intent
        // itself is handled.
        purposeIntent = launchIntent.getParcelableExtra("enter_main_activity_purpose_key");
        Log.i(TAG, "check start intent:" + launchIntent + ",purpose:" + purposeIntent);
        if (purposeIntent == null) {
            purposeIntent = launchIntent;
        }
        // handleIntentAction may call finish. The finishing flag then stops the rest of setup.
        handleIntentAction();
        if (finishing) {
            Log.i(TAG, "we will finish main activity so return");
            return;
        }

        if (!AKApplication.isAppHadLogin()) {
            removeOldFragments();
            Log.w(TAG, "is not login do not here");
            return;
        }

        AkeyChatUtils.checkTimeDiff(System.currentTimeMillis() - AKApplication.appInitTime, "from application init"
                + " and main activity create start");
        mainCreateTime = System.currentTimeMillis();
        // initView runs before EventBus registration, so a sticky event delivered during
        // registration already finds the tabs and views in place.
        registerActionReceiver();
        initView();
        EventBus.getDefault().register(this);
        IntentManager.getSingleton().handleChatIntent();
        AKeyManager.getInstance().startNowLock(this);
        AccountManager2 accountManager2 = AccountManager2.getInstance();
        // Push registration and the login download start on io after 15 ms, off the main thread.
        Observable.timer(15L, TimeUnit.MILLISECONDS, Schedulers.io())
                .subscribe(c -> downloadLoginAndPush(accountManager2, c));
        saveFlutterCalculatorName();
        // Observed with this activity as lifecycle owner, so updates stop when it is destroyed.
        UpdateManager.Companion.getInstance().getUpdateBeanLiveData().observe(this, this::onUpdateBeanChanged);
        Log.i(TAG, "current patch is " + getSharedPreferences("hotFixTime", MODE_PRIVATE).getInt("hotFixPatch", 0));
        checkBoxInfo();
        refreshSecurityUi();
        AKApplication.initRootPath();
        AKApplication.setFirstLogin(false);
        checkNotificationPermission();
        AkeyChatUtils.checkReportAfterLogin(getIBaseActivity(), false);

        Log.debug(TAG, "supportFeedback " + AccountManager2.getInstance().supportNormalFeedback());
        Log.debug(TAG, "server version is " + AccountManager2.getInstance().getServerVersion());
    }

    /**
     * Inflated once, the first time the popup opens. The arrow points up at the more button:
     * right-aligned, or left-aligned in RTL. Its x offset is half the button width, plus the
     * button's left edge in RTL.
     */
    private void createMorePopupView() {
        morePopupView = getLayoutInflater().inflate(R.layout.more_popup_win_layout, null, false);
        final View popLayout = morePopupView.findViewById(R.id.popup_body_view);

        ArrowBackgroundDrawable bg = new ArrowBackgroundDrawable(getResources().getColor(R.color.white_ee),
                ArrowBackgroundDrawable.ARROW_TOP,
                ResourceUtils.isRtl(this) ? ArrowBackgroundDrawable.ALIGN_LEFT : ArrowBackgroundDrawable.ALIGN_RIGHT,
                moreButton.getWidth() / 2 + (ResourceUtils.isRtl(this) ? moreButton.getLeft() : 0),
                30, 30);

        popLayout.setBackground(bg);

        morePopupView.findViewById(R.id.group_chat).setOnClickListener(this::openCreateGroup);
        morePopupView.findViewById(R.id.scan).setOnClickListener(this::onScanClick);
        morePopupView.findViewById(R.id.add_friend).setOnClickListener(this::openAddUser);
        View vc = morePopupView.findViewById(R.id.video_call);
        // The video call entry is hidden when video MCU is unsupported; its listener is attached
        // either way.
        if (!VoIpManager.getInstance().isSupportVideoMcu()) {
            vc.setVisibility(View.GONE);
        }
        vc.setOnClickListener(this::startVideoCall);

        morePopupView.findViewById(R.id.akey_team).setVisibility(View.GONE);
        morePopupView.findViewById(R.id.popu_line1).setVisibility(View.GONE);

        LinearLayout layoutBuyEnterprise = morePopupView.findViewById(R.id.ll_buy_enterprise);
        morePopupView.findViewById(R.id.view_line_fourth);
        // Opens a web page on click, at most once every 2 s, and the subscription is disposed with
        // the activity.
        bindWebLink(layoutBuyEnterprise, "https://shop.example/app/top");

        // A tap on the popup body also closes it after the usual delay.
        popLayout.setOnClickListener(this::dismissPopupAfterClick);
    }

    private void bindWebLink(View webAccessView, String url) {
        RxView.clicks(webAccessView).throttleFirst(2L, TimeUnit.SECONDS)
                .as(bindAutoDispose())
                .subscribe(c -> openWebPage(url, c));
    }

    private void openWebPage(String url, Object c) throws Exception {
        AkeyChatUtils.startWebActivity(url, this);
    }

    private void dismissPopupAfterClick(View c) {
        dismissPopupDelayed();
    }

    /**
     * In off-server mode a dialog is shown instead and the popup stays open.
     */
    private void openAddUser(View paramView) {
        if (AccountManager2.getInstance().isOffServerModel()) {
            AkeyChatUtils.showServerOffDialog(this);
            return;
        }
        activityContext2.startActivity(new Intent(this, AddUserActivity.class));
        dismissPopupDelayed();
    }

    private void openCreateGroup(View paramView) {
        if (AccountManager2.getInstance().isOffServerModel()) {
            AkeyChatUtils.showServerOffDialog(this);
            return;
        }
        Intent intent = new Intent();
        intent.setClass(activityContext2, UserListActivity.class);
        intent.putExtra("purpose", "create_group");
        // 标记成员是从更多菜单中选取来建群的
        intent.putExtra("select_a_group_from_more", true);
        startActivity(intent);
        dismissPopupDelayed();
    }

    /**
     * Opens the scanner if the camera permission is held. Otherwise it requests the permission
     * only when handlePermissionDenied reports that asking now is allowed. A denial stores false
     * under the permission name in MMKV.
     */
    private void onScanClick(View paramView) {
        boolean showHintNow = AkeyChatUtils.handlePermissionDenied(getIBaseActivity(), ResourceUtils.getString(activityContext2,
                R.string.boxtalk_request_camera, AKApplication.getAppName()), "android.permission.CAMERA", true);
        if (AkeyChatUtils.judgeThePermission("android.permission.CAMERA")) {
            AkeyChatUtils.startQRCodeScanActivity(getIBaseActivity(), "scan_from_main_activity");
            dismissPopupDelayed();
        } else if (showHintNow) {
            getIBaseActivity().getRxPermissions()
                    .request("android.permission.CAMERA")
                    .as(this.bindAutoDispose())
                    .subscribe(this::onCameraPermissionResult);
        }
    }

    private void onCameraPermissionResult(Boolean granted) throws Exception {
        if (granted) {
            AkeyChatUtils.startQRCodeScanActivity(getIBaseActivity(), "scan_from_main_activity");
            dismissPopupDelayed();
        } else {
            AccountManager2.getInstance().getMMKV().putBoolean("android.permission.CAMERA", false);
        }
    }

    private void startVideoCall(View paramView) {
        AkeyChatUtils.prepareAVCall(this, null, true, false);
        dismissPopupDelayed();
    }

    /**
     * Closes the popup 200 ms after a choice instead of immediately.
     */
    private void dismissPopupDelayed() {
        handler.postDelayed(this::dismissMorePopup, 200L);
    }

    /**
     * Toggles the popup: a showing window is dismissed. Otherwise the group-chat entry shows when
     * no role is found or the role allows group creation; if not, it is hidden and the add-friend
     * row shrinks to wrap its content. The window opens at the top end, 20 px from the edge, at
     * the search bar's top.
     */
    public void popupMoreWindow() {
        if (moreWindow == null) {
            createMorePopupView();

            moreWindow = new PopupWindow(morePopupView, ViewGroup.LayoutParams.WRAP_CONTENT
                    , ViewGroup.LayoutParams.WRAP_CONTENT, true);

            moreWindow.setTouchable(true);
            moreWindow.setOutsideTouchable(true);
            moreWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));

            moreWindow.setOnDismissListener(MainActivity::onPopupDismissed);
        } else if (moreWindow.isShowing()) {
            moreWindow.dismiss();
            return;
        }

        Role role = RoleManager.getInstance().getRoleByIdFromDam(UserManager.getInstance().getUserMe().getUser_role_id());
        if (role == null) {
            moreWindow.getContentView().findViewById(R.id.group_chat).setVisibility(View.VISIBLE);
        } else if (role.isAllow_create_group()) {
            moreWindow.getContentView().findViewById(R.id.group_chat).setVisibility(View.VISIBLE);
        } else {
            moreWindow.getContentView().findViewById(R.id.group_chat).setVisibility(View.GONE);
            LinearLayout linearLayout = moreWindow.getContentView().findViewById(R.id.add_friend);
            ViewGroup.LayoutParams layoutParams = linearLayout.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            linearLayout.setLayoutParams(layoutParams);
        }

        int yPos = beepSearchText.getTop();
        moreWindow.showAtLocation(getWindow().getDecorView(), Gravity.TOP | Gravity.END, 20, yPos);
        moreWindow.setAnimationStyle(0);
    }

    private static void onPopupDismissed() {
    }

    /**
     * Does nothing before initLoginSuccessView has bound titleText. The float button is hidden
     * when the key is detached or there is no working key; otherwise its image shows the mode. The
     * title widgets then take secure or plain drawables and colours, and the status bar follows.
     */
    protected void refreshSecurityUi() {
        if (titleText == null) {
            Log.w(TAG, "view is empty--search");
            return;
        }

        boolean isOnSecurityStatus = AKeyManager.isSecurity();
        if ("detached".equals(AKeyManager.getInstance().getAKeyStatus())) {
            akeyFloatButton.setVisibility(View.GONE);
        } else {
            if (AKeyManager.getInstance().getWorkingAKey() == null) {
                Log.w(TAG, "working key is null");
                akeyFloatButton.setVisibility(View.GONE);
            } else if (isOnSecurityStatus) {
                akeyFloatButton.setBackgroundResource(R.drawable.main_akey_security);
            } else {
                akeyFloatButton.setBackgroundResource(R.drawable.main_akey);
            }
            // Applied in both attached cases, including right after the button was hidden for a
            // missing working key.
            AKeyManager.showSecModeSwitch(akeyFloatButton);
        }
        if (isOnSecurityStatus) {
            moreButton.setBackgroundResource(R.drawable.sec_title_selector);
            avatarView.setBackgroundResource(R.drawable.sec_title_selector);
            titleText.setBackgroundResource(R.drawable.sec_title_unpress);
            titleLayout.setBackgroundResource(R.drawable.sec_title_unpress);
            titleText.setTextColor(ContextCompat.getColor(this, R.color.sec_title_txt_color));
            searchImage.setBackgroundResource(R.drawable.sec_title_selector);
            topRightText.setTextColor(ContextCompat.getColor(this, R.color.sec_title_txt_color));
            topRightText.setBackgroundResource(R.drawable.sec_title_selector);
            searchImage.setImageResource(R.drawable.ic_search);
            avatarView.setImageResource(R.drawable.ic_menu);
            moreButton.setImageResource(R.drawable.ic_main_plus);
        } else {
            avatarView.setBackgroundResource(R.drawable.unsec_title_selector);
            moreButton.setBackgroundResource(R.drawable.unsec_title_selector);
            titleText.setTextColor(ContextCompat.getColor(this, R.color.unsec_title_txt_color));
            topRightText.setBackgroundResource(R.drawable.unsec_title_selector);
            topRightText.setTextColor(ContextCompat.getColor(this, R.color.unsec_title_txt_color));
            titleText.setBackgroundResource(R.drawable.unsec_title_unpress);
            titleLayout.setBackgroundResource(R.drawable.unsec_title_unpress);
            searchImage.setBackgroundResource(R.drawable.unsec_title_selector);
            searchImage.setImageResource(R.drawable.ic_search_unse);
            avatarView.setImageResource(R.drawable.ic_menu_unse);
            moreButton.setImageResource(R.drawable.main_more_btn_vs);
        }
        refreshStatusBarStyle();
    }

    /**
     * Refreshes the sliding-menu profile and is skipped when no menu exists. It falls back from
     * the cached me to the local database copy; if both are null it requests a load through
     * LoadUserMeEvent and stops.
     */
    public void refreshMyInfoView() {
        if (slidingMenu == null) {
            Log.w(TAG, "menu is null,give up refresh my info view");
            return;
        }

        broadcastMessageView = myInfoView.findViewById(R.id.tv_broadcast_message);
        findViewById(R.id.tvVipSatellite).setVisibility(View.GONE);
        findViewById(R.id.tvCheckMyPosition).setVisibility(View.GONE);
        currentUser = UserManager.getInstance().getUserMe();
        if (currentUser == null) {
            Log.w(TAG, "getUserMe is null so need not update my info.");
            currentUser = UserManager.getInstance().getLocalUserMe(AccountManager2.getInstance().getUsername());
            if (currentUser == null) {
                Log.w(TAG, " dbUser is null so need not update my info.");
                EventBusUtils.sendEvent(new LoadUserMeEvent());
                return;
            }
        }
        Log.i(TAG, "check my binding id:" + currentUser.getBindingID());
        refreshAkeyIdView();

        //nickname
        if (currentUser.getNickName() == null) {
            // A null nickname hides the view; any other value is shown in white.
            nickNameText.setVisibility(View.GONE);
        } else {
            String nickname = currentUser.getNickName();
            if (nickNameText != null) {
                nickNameText.setText(nickname);
            } else {
                Log.w(TAG, "my nick name txt is null ,so pls check your code");
            }
            nickNameText.setTextColor(getResources().getColor(R.color.white));
        }

        //gender setting
        if (currentUser.getGender() != null) {
            // The male icon and background are the default. Only an exact match of the Female enum
            // name switches to the female ones.
            int res = R.drawable.ic_male_white;
            if (currentUser.getGender().equals(Akeychat.Sex.Female.toString())) {
                res = R.drawable.ic_female_white;
                findViewById(R.id.rl_bg).setBackgroundResource(R.drawable.bg_menu_female);
            } else {
                findViewById(R.id.rl_bg).setBackgroundResource(R.drawable.bg_menu_male);
            }
            genderImage.setImageResource(res);
        }
        //enterpriseName
        EnterpriseInfo ei = EnterpriseManager.getInstance().getCurrentEnterpriseInfo();
        if (ei != null && !StringUtils.isEmptyString(ei.enterpriseName)) {
            enterpriseNameText.setText(ei.enterpriseName);
            enterpriseNameText.setOnClickListener(v -> startEnterpriseQrCode(ei, v));
        }

        Role role = RoleManager.getInstance().getRoleByIdFromDam(currentUser.getUser_role_id());

        TextView shareInviteCodeView = findViewById(R.id.tv_share_invite_code);
        // A missing role leaves the invite entry enabled; otherwise the role's invitation
        // permission enables or greys it.
        if (role != null) {
            if (role.isShare_invitation_code()) {
                shareInviteCodeView.setEnabled(true);
                shareInviteCodeView.setTextColor(getResources().getColor(R.color.slide_menu_light_txt_color));
            } else {
                shareInviteCodeView.setEnabled(false);
                shareInviteCodeView.setTextColor(getResources().getColor(R.color.grey));
            }
        } else {
            shareInviteCodeView.setTextColor(getResources().getColor(R.color.slide_menu_light_txt_color));
            shareInviteCodeView.setEnabled(true);
        }
        if (!isTabLayoutEnabled()) {
            shareInviteCodeView.setVisibility(View.VISIBLE);
        }
        shareInviteCodeView.setOnClickListener(this::openInviteCodeActivity);
        updateGroupSendVisibility(role);
        updateMasterDeviceView();
        // The enterprise layout is hidden even after its name is set above.
        enterpriseLayout.setVisibility(View.GONE);
        GlideImageManager.getInstance().displayUserAvatar(currentUser, avatarImage);
        updateDlpIcon(isDlpEnabled());
    }

    private void openInviteCodeActivity(View view) {
        Intent intent = new Intent();
        intent.setClass(activityContext2, InviteCodeActivity.class);
        startActivity(intent);
    }

    /**
     * Shows the user's id, or the "not set" text when the id is empty or null.
     */
    private void refreshAkeyIdView() {
        User user = currentUser;
        if (user != null) {
            akeyIdValue = user.getAkeyId();
            if (!TextUtils.isEmpty(akeyIdValue)) {
                if (akeyIdValue.length() > 0) {
                    akeyIdText.setText(akeyIdValue);
                }
            } else {
                akeyIdText.setText(ResourceUtils.getString(activityContext2, R.string.asimid_not_set));
            }
        }
    }

    /**
     * Only a user with no id set may open the modify screen. The result comes back through
     * MODIFY_ASIMID_CODE in onActivityResult.
     */
    private void onAkeyIdClick(View view) {
        final User user = UserManager.getInstance().getUserMe();
        String asimId;
        if (user != null) {
            asimId = user.getAkeyId();
        } else {
            Log.e(TAG, "click my AK id but me is null");
            asimId = null;
        }

        if (user != null && (asimId == null || asimId.length() <= 0)) {
            Intent modifyIntent = new Intent(activityContext2, ModifyAsimIdActivity.class);
            modifyIntent.putExtra("user_jid", user.getJID());
            startActivityForResult(modifyIntent, MODIFY_ASIMID_CODE);
        }
    }

    /**
     * Refreshes the Me tab, since tabs are enabled; the sliding-menu branch applies only when they
     * are off.
     */
    private void refreshMineInfo() {
        if (!isTabLayoutEnabled()) {
            refreshMyInfoView();
            return;
        }
        MineFragment mineFragment = getMineFragment();
        if (mineFragment != null) {
            mineFragment.refreshMyInfoView();
        }
    }

    private void toggleSlidingMenu(View v) {
        if (slidingMenu != null) {
            slidingMenu.toggle(true);
        } else {
            Log.w(TAG, "menu is null");
        }
    }

    private void showMorePopup(View paramView) {
        popupMoreWindow();
    }

    private void openFortuneDetail(View paramView) {
        startActivity(new Intent(this, FortuneDetailActivity.class));
    }

    /**
     * Skipped before login and while finishing. If the system language differs from the stored one
     * and no language was chosen manually, a non-cancelable notice shows; after 2 s the app
     * relaunches and kills its process. The daily statistics post runs at most once per calendar
     * day.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!AKApplication.isAppHadLogin()) {
            Log.w(TAG, "is not login");
            return;
        }
        if (finishing) {
            Log.i(TAG, "we will finish main activity so return");
            return;
        }

        final String cLanguage = AkeyChatUtils.getLan();
        final String oldLanguage = AccountManager2.getInstance().getLanguage();
        Log.i(TAG, "language is " + cLanguage + ",current is " + oldLanguage);
        if (!TextUtils.isEmpty(oldLanguage) && !oldLanguage.equals(cLanguage) && AccountManager2.getInstance().getChooseLan() == 0) {
            final AKeyDialog dialog = new AKeyDialog(this);
            ResourceUtils.getString(activityContext2, R.string.quit_hint);
            dialog.setTip(ResourceUtils.getString(activityContext2, R.string.quit_hint));
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            Observable.timer(2L, TimeUnit.SECONDS, Schedulers.io())
                    .subscribe(new ApiObserver<Long>() {
                        @Override
                        public void onError(Throwable e) {
                            super.onError(e);
                        }

                        @Override
                        public void onNext(Long aLong) {
                            Log.d("dev", "restart");
                            Intent i = activityContext2.getPackageManager()
                                    .getLaunchIntentForPackage(activityContext2.getPackageName());
                            if (i != null) {
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                activityContext2.startActivity(i);
                            } else {
                                Log.e(TAG, "restart failed");
                            }
                            BadgeManager.getSingleton().clearBadge(activityContext2);
                            // The relaunch is started first, then this process is killed, so the
                            // new activity starts in a fresh process.
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    });
        }
        if (firstResume) {
            firstResume = false;
        } else {
            refreshSecurityUi();
        }

        if (loginPresenter != null) {
            loginPresenter.checkLoginStatusAndHintIfNecessary();
        }
        // The last report time is compared by calendar day; it is updated before posting, so a
        // failed post is not retried the same day.
        long currentTimeInMilliSecs = DateUtils.getRightTime();
        DailyReportManager.Companion reportManager = DailyReportManager.Companion;
        if (!DateUtils.isTheSameDay(currentTimeInMilliSecs, reportManager.getInstance().getReportTime())) {
            Log.d(TAG, "today may not count report, we start report");
            reportManager.getInstance().setReportTime(DateUtils.getRightTime());
            reportManager.getInstance().postStatistics();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Back with the menu closed (or no menu) moves the task to the background instead of
     * finishing, unless a call is active. If auto close is on and secure mode is running, the
     * close task runs as well. Back with the menu open closes it.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && (slidingMenu == null || !slidingMenu.isMenuShowing())) {
            Log.i("TAG", "key code back");
            if (NoticeManager.getInstance().getmCurrentCallUser() != null) {
                Log.w(TAG, "there is a user is callling.");
                return true;
            }
            moveTaskToBack(true);
            overridePendingTransition(0, 0);
            if (AccountManager2.getInstance().isSecurityAutoClose() && AKeyManager.isSecurity()) {
                new SecModeCloseTask(activityContext2, this::showSecModeStopToast, false).exec();
            }
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (slidingMenu != null) {
                slidingMenu.toggle();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(OldFlag event, boolean unused) {
    }

    /**
     * Creates the login presenter, binds views and tabs, and shows the mode switch. On a first
     * login outside secure mode without auto close, it schedules autoSecMode after 300 ms on the
     * main thread. A user with the passcode switch on gets the lock started. The jwmx flavor swaps
     * in its own tab bar.
     */
    @SuppressLint("CheckResult")
    private void initView() {
        if (!AKApplication.isAppHadLogin()) {
            Log.w(TAG, "is not login do not here");
            return;
        }
        long timer = System.currentTimeMillis();

        loginPresenter = new LoginPresenterImpl(this);

        initLoginSuccessView();

        AKeyManager.showSecModeSwitch(akeyFloatButton);
        AKeyManager.getInstance().noWorkAKeySendScanMessage();

        boolean autoClose = AccountManager2.getInstance().isSecurityAutoClose();
        boolean hadInSec = AKeyManager.isSecurity();
        boolean isLogin = AKApplication.isAppHadLogin();

        Log.i(TAG, "check flag value,is-auto-close:" + autoClose + ",is-security-mode:" + hadInSec + ",is login :" + isLogin);

        if (akeyFloatButton != null && !hadInSec && !autoClose && isLogin && AKApplication.isFirstLogin()) {
            Observable.timer(300L, TimeUnit.MILLISECONDS, Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::autoSecMode);
        }
        Log.i(TAG, "enter main inter face,time diff:" + (System.currentTimeMillis() - mainCreateTime));

        User me = UserManager.getInstance().getUserMe();
        if (me != null && me.getPasscodeSwitch()) {
            AKeyManager.getInstance().startNowLock();
        }

        setupJwmxTabs();

        Log.i(TAG, "check init view time diff:" + (System.currentTimeMillis() - timer));
    }

    /**
     * Only the jwmx flavor replaces the normal tab bar and applies the launch intent's tab extras.
     */
    private void setupJwmxTabs() {
        if (!FlavorConfig.isFlavor("jwmx")) {
            return;
        }

        setupJwmxButtons();
        handleJwmxIntent();
    }

    /**
     * Selects the start index extra first; page 2 or 3 then overrides it. Page 2 selects index 0
     * and checks the message button; page 3 selects index 2 and checks the contact button; any
     * other page keeps the start index. The unread extra sets the dynamic badge.
     */
    private void handleJwmxIntent() {
        if (launchIntent != null) {
            selectTab(launchIntent.getIntExtra(START_INDEX_EXTRA_KEY, 0));
            int page = launchIntent.getIntExtra("page", 1);
            if (page == 2) {
                selectTab(0);
                messageTabButton.setChecked(true);
            } else if (page == 3) {
                selectTab(2);
                contactTabButton.setChecked(true);
            }
            int unread = launchIntent.getIntExtra("unreadmsg", 0);
            dynamicTabButton.setBadgeNumber(unread);
        }
    }

    /**
     * Writes the user's JID under a "flutter."-prefixed key in FlutterSharedPreferences, the file
     * and prefix used by Flutter's shared_preferences plugin.
     */
    private void saveFlutterCalculatorName() {
        getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE)
                .edit()
                .putString("flutter.axt_calculator_name", UserManager.getMyStrJid())
                .apply();
    }

    /**
     * Hides the normal tab layout, shows the jwmx one, and binds its five buttons. The message and
     * contact buttons select pager indexes 0 and 2; the other three open the external app.
     */
    private void setupJwmxButtons() {
        findViewById(R.id.tab_layout_normal).setVisibility(View.GONE);
        findViewById(R.id.layout_tab_jwmx).setVisibility(View.VISIBLE);
        firstTabButton = findViewById(R.id.top_rg_a);
        firstTabButton.setOnClickListener(this::openJwmxHome);

        messageTabButton = findViewById(R.id.xinyuan_tab_msg);
        messageTabButton.setOnClickListener(this::selectMessageTab);

        contactTabButton = findViewById(R.id.xinyuan_tab_ct);
        contactTabButton.setOnClickListener(this::selectContactTab);

        dynamicTabButton = findViewById(R.id.top_rg_e);
        dynamicTabButton.setOnClickListener(this::openJwmxDynamic);

        mineTabButton = findViewById(R.id.top_rg_f);
        mineTabButton.setOnClickListener(this::openJwmxMine);
    }

    private void selectMessageTab(View view) {
        selectTab(0);
    }

    private void selectContactTab(View view) {
        selectTab(2);
    }

    /**
     * The home, dynamic and mine buttons all send ACTION_OPEN with a jumpType and the unread
     * total. They show a toast instead when the target app is missing.
     */
    private void openJwmxHome(View paramView) {
        if (!HiBoardUtils.hiBoardInstalled()) {
            showToast(ResourceUtils.getString(activityContext2, R.string.jwmx_not_installed));
            return;
        }
        Intent intent = new Intent(IntentActions.ACTION_OPEN);
        intent.putExtra("jumpType", "home");
        intent.putExtra("unreadmsg", unreadMsgCount);
        startActivity(intent);
    }

    private void openJwmxDynamic(View paramView) {
        if (!HiBoardUtils.hiBoardInstalled()) {
            showToast(ResourceUtils.getString(activityContext2, R.string.jwmx_not_installed));
            return;
        }
        Intent intent = new Intent(IntentActions.ACTION_OPEN);
        intent.putExtra("jumpType", "dynamic");
        intent.putExtra("unreadmsg", unreadMsgCount);
        startActivity(intent);
    }

    private void openJwmxMine(View paramView) {
        if (!HiBoardUtils.hiBoardInstalled()) {
            showToast(ResourceUtils.getString(activityContext2, R.string.jwmx_not_installed));
            return;
        }
        Intent intent = new Intent(IntentActions.ACTION_OPEN);
        intent.putExtra("jumpType", "mine");
        intent.putExtra("unreadmsg", unreadMsgCount);
        startActivity(intent);
    }

    /**
     * 刷新session表格，reason 说明是从哪里触发的刷新
     *
     * @param reason reason
     */
    final void refreshSessionFragment(final String reason) {
        // When no session fragment exists the refresh is only logged, not queued for later.
        SessionFragment sf = getSessionFragment();
        if (sf != null) {
            sf.prepareSessionData(reason);
        } else {
            Log.w(TAG, "sf is null:" + reason);
        }
    }
}
