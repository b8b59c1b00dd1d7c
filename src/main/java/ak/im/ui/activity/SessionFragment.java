/*
 * Shows the chat session list on the main screen and keeps it in step with messages, contacts,
 * network state and app events. prepareSessionData loads recent sessions on an io thread through
 * loadRecentContacts. On the main thread it then stores them in sessionData, drops rows the user
 * may not see with removeHiddenSessions, and moves the self session to the top while summing
 * unread counts. The result is copied into sessionList, which backs the SessionAdapter. Loads run
 * only while isVisibleToUser is true, which onResume sets and onPause clears, and each new load
 * disposes the one still in flight. A long press opens an options dialog to stick, mark read,
 * delete locally or delete remotely, and header bars show network errors, desktop client status
 * and a configurable system notice.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import ak.event.FindBoxFailedEvent;
import ak.im.module.AKBot;
import ak.im.module.AKChannel;
import ak.im.module.AKSessionBean;
import ak.im.module.AppAction;
import ak.im.module.ChatHisBean;
import ak.im.module.ChatMessage;
import ak.im.module.Group;
import ak.im.module.Role;
import ak.im.module.SystemFraudTipData;
import ak.im.module.User;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.BotManager;
import ak.im.sdk.manager.ChannelManager;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.NoticeManager;
import ak.im.sdk.manager.RoleManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.WorkflowManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.ui.view.RecyclerViewItemDecoration;
import ak.im.ui.view.SessionAdapter;
import ak.im.uitls.AKCAppConfiguration;
import ak.im.uitls.AKCCheckPoint;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.DateUtils;
import ak.im.utils.EventBusUtils;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.im.utils.StringUtils;
import ak.view.AKeyDialog;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ak.im.res.BroadcastHelper;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.asim.protobuf.Akeychat;
import com.baoyz.widget.PullRefreshLayout;

import app.config.FlavorConfig;

import ak.im.event.AKBotEvent;
import ak.im.event.AKChannelEvent;
import ak.im.event.BotSupportChangedEvent;
import ak.im.event.ComposedGroupAvatarEvent;
import ak.im.event.DesktopStatusEvent;
import ak.im.event.FraudTipEvent;
import ak.im.event.KeyHolder;
import ak.im.event.NetChangeEvent;
import ak.im.event.SenderHolder;
import ak.im.event.SetAllMessageReadEvent;
import ak.im.event.TextWithFlag;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import ak.im.res.ActionConstants;
import ak.im.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import ak.im.net.ApiObserver;

/**
 * Fragment holding the session list. onCreate takes the host's IBaseActivity, onCreateView builds
 * the views and the adapter from cached data, and onResume registers the broadcast receiver and
 * starts a fresh load. onPause undoes the receiver and blocks further refreshes. The public
 * handle* and on*Event methods are entry points for app events and each ends in a full reload, a
 * single-row change or a header update.
 */
public class SessionFragment extends BaseFragment {

    private final String TAG = "SessionFragment";
    private RecyclerView recyclerView = null;
    private PullRefreshLayout refreshLayout;
    private SessionAdapter sessionAdapter = null;
    /**
     * Rows shown by the adapter. After onCreateView creates this list and hands it to the
     * SessionAdapter constructor, other methods clear and refill it in place instead of assigning
     * a new list.
     */
    private List<ChatHisBean> sessionList = null;
    private Context context;
    private View rootView;
    private SessionActionReceiver sessionReceiver = null;
    /**
     * Gate for loading and UI refresh: prepareSessionData and refreshSessionList do nothing while
     * it is false. onResume sets it and onPause clears it, so loads happen only between those two
     * calls.
     */
    private boolean isVisibleToUser = true;
    /**
     * Sum of the unread counts of all rows, pushed to MainActivity as the message badge.
     * moveSelfSessionToTop adds to it, onNext resets it to zero first, and
     * handleSessionDeleteEvent subtracts the count of a removed row.
     */
    private int totalUnreadCount = 0;
    /**
     * Options dialog from the latest long press. The button handlers and several event handlers
     * dismiss it, so they expect it to have been created by showSessionOptionsDialog.
     */
    private AKeyDialog dialog;
    /**
     * Holds each unsent message looked up in removeSessionRemotely while its remote destroy intent
     * is built.
     */
    private ChatMessage tempMessage;
    private TextView netErrorHintText;// 网络错误时顶部的提示文本
    /**
     * Latest loaded session list, filtered by removeHiddenSessions and reordered by
     * moveSelfSessionToTop before refreshSessionList copies it into sessionList.
     */
    private List<ChatHisBean> sessionData; // tempsessiondata;
    private IBaseActivity baseActivity;

    /**
     * Observer of the load in flight. Each prepareSessionData call replaces it after disposing the
     * old one, and onStop disposes it.
     */
    private ApiObserver<List<ChatHisBean>> sessionSubscriber;
    private View systemNotifyView;
    private View desktopAlertView;
    private TextView desktopHintText;
    View netErrorView;
    // 用于过滤一秒内的重复点击
    long lastClickTime;

    /**
     * A request to show the notice is turned into GONE when the user has closed it or when no
     * notice was ever shown, a flag onCreateView sets only when a title exists. A request to hide
     * always goes through.
     */
    private void updateSystemNotifyVisibility(int visibility){
        if (visibility==View.VISIBLE
                &&(AccountManager2.getInstance().isHadClosedSysTemNotify()||!AccountManager2.getInstance().isHadSysTemNotify()))
            systemNotifyView.setVisibility(View.GONE);
        else
            systemNotifyView.setVisibility(visibility);
    }

    /**
     * Ends the previous load before a new one starts. For a pull-refresh the spinner is stopped
     * here too, because the old observer will no longer report.
     */
    private void disposeSubscriber(ApiObserver subscribe, String from) {
        if ("pull-refresh".equals(from)) refreshLayout.setRefreshing(false);
        if (subscribe == null || subscribe.isDisposed()) Log.i(TAG, "go to subscribe:" + from);
        else {
            Log.i(TAG, "subscriber exited,so unsubscribe:" + from);
            // onComplete is called first so the old load logs its end, then dispose cancels it.
            subscribe.onComplete();
            subscribe.dispose();
        }
    }

    /**
     * Synchronized on the fragment, which serialises calls to this method only. sessionData is
     * assigned on the main thread in onNext.
     */
    private synchronized void removeHiddenSessions() {
        // Indices are collected during the scan and removed afterwards, so the loop index stays
        // valid while the list is read. They are added in ascending order, which the removal loop
        // at the end depends on.
        List<Integer> tobeRemoved = new ArrayList<>();
        if (null == sessionData) {
            Log.w(TAG, "mTempSessionData is null,return some error.");
            return;
        }
        // Read once, so every row in this pass is judged by the same security state.
        boolean is_security = AKeyManager.isSecurity();
        for (int i = 0; i < sessionData.size(); i++) {
            ChatHisBean sbean = sessionData.get(i);
            // A null row is always removed and skips every other check.
            if (sbean == null) {
                tobeRemoved.add(i);
                continue;
            }
            String with_type = sbean.getChatType();
            String with = sbean.getWith();
            // simple_name is the part before the first '@'. For a value without '@' it is the
            // whole string.
            String[] with_arr = with.split("@");
            String simple_name = with_arr[0];
            // These two kinds skip every check below, so they are never removed here.
            if (AkeyChatUtils.isAKeyAssistant(simple_name) || "feedback".equals(with_type)) continue;
            // Outside security mode, group, single, approval_notice and session_type_notification
            // rows are dropped outright. Channel and bot rows, and any other type, go on to the
            // checks below, which run in both modes.
            if (!is_security && "group".equals(with_type)) {
                tobeRemoved.add(i);
                continue;
            } else if (!is_security && "single".equals(with_type)) {
                tobeRemoved.add(i);
                continue;
            }else if (!is_security && "approval_notice".equals(with_type)) {
                tobeRemoved.add(i);
                continue;
            }else if (!is_security && "session_type_notification".equals(with_type)) {
                tobeRemoved.add(i);
                continue;
            }
            // A group row stays only if GroupManager still knows the group.
            if ("group".equals(with_type)) {
                if (!GroupManager.getInstance().isGroupExist(simple_name)) {
                    Log.w(TAG, "group :" + with + " doesn't exist so we need to hide its session.");
                    tobeRemoved.add(i);
                }
            } else if ("single".equals(with_type)) {
                // The notice_service single row is always hidden. Any other single row stays only
                // if it is a contact or the user's own account.
                if ("notice_service".equals(simple_name)) {
                    Log.w(TAG, "hide NOTICE_SERVICE" + with);
                    tobeRemoved.add(i);
                } else if (!UserManager.getInstance().contactersContainsKey(with)
                        && !UserManager.getInstance().isUserMebyJID(simple_name)) {
                    Log.w(TAG, "hide his session:" + with);
                    tobeRemoved.add(i);
                }
            } else if ("channel".equals(with_type)) {
                // A channel row needs both a followed channel and channel support for the account.
                // Losing either one hides it, for example after unfollowing.
                if (!(ChannelManager.getSingleton().isFollowChannel(simple_name)
                        && AccountManager2.isSupportChannel())) {
                    Log.w(TAG, "hide channel session:" + with);
                    tobeRemoved.add(i);
                }
            } else if ("bot".equals(with_type)) {
                // Bot rows follow the same rule as channels: the bot must be followed and bots
                // must be supported.
                if (!(BotManager.getSingleton().isFollowBot(simple_name)
                        && AccountManager2.isSupportBot())) {
                    Log.w(TAG, "hide bot session:" + with);
                    tobeRemoved.add(i);
                }
            }else if ("approval_notice".equals(with_type)) {
                // Approval notices stay hidden until the workflow manager reports a successful
                // load.
                if (!WorkflowManager.Companion.getInstance().getLoadSuccess()){
                    Log.w(TAG, "hide Approval notification  session:" + with);
                    tobeRemoved.add(i);
                }
            }
        }
        // Each earlier removal shifts later rows left by one, so the k-th stored index is reduced
        // by k. Example: indices [1,3,4] remove position 1, then 3-1=2, then 4-2=2.
        for (int k = 0; k < tobeRemoved.size(); k++) {
            sessionData.remove(tobeRemoved.get(k) - k);
        }
    }

    /**
     * Deletes a session locally, asking for confirmation first for most types. The off-server
     * check has already run in onDeleteButtonClick.
     */
    private void deleteSessionWithConfirm(final ChatHisBean sessionItem, final String with_type) {
        // && binds tighter than ||. The first clause is a single chat that is neither the
        // assistant nor from notice_service, and each other type listed qualifies on its own. All
        // of these get a confirm prompt whose OK runs confirmDeleteSession.
        if ("single".equals(with_type) && !AkeyChatUtils.isAKeyAssistant(sessionItem.getWith())
                && !"notice_service".equals(sessionItem.getFrom())
                || "channel".equals(with_type) || "bot".equals(with_type)
                || "group".equals(with_type) || "approval_notice".equals(with_type)
                || "session_type_notification".equals(with_type)) {
            baseActivity.showTIPAlertDialog(
                    ResourceUtils.getString(context, R.string.dialog_delete_local_msg),
                    v -> confirmDeleteSession(sessionItem, with_type, v));
            dialog.dismiss();
        } else if ("single".equals(with_type) && "notice_service".equals(sessionItem.getFrom())) {
            Log.i(TAG, "delete all notice");
            clearAllNotices();
            dialog.dismiss();
        } else {
            AKApplication.setsCurrentChatUser(null);
            NoticeManager.getInstance().delNoticeByWith(sessionItem.getWith());
            if ("single".equals(with_type))
                NoticeManager.getInstance().clearIMMessageNotify(UserManager.getInstance().getUserIncontacters(sessionItem.getWith()));
            else
                NoticeManager.getInstance().clearIMMessageNotify(sessionItem.getWith());
            MessageManager.getInstance().deleteSessionMessage(sessionItem.getWith());// 删除和该人的所有会话
            dialog.dismiss();
        }

    }

    /**
     * Sums up feedback sessions into two account flags. Example: unread counts [0,2,0] with
     * timestamps [5,9,7] set had-unread to true and last time to 9. An empty or null map leaves
     * the previous flags unchanged.
     */
    private void updateFeedbackState() {
        final AccountManager2 cm = AccountManager2.getInstance();
        if (cm.canDealFeedback()) {
            ConcurrentHashMap<String, AKSessionBean> feedbackmap = SessionManager.getInstance().getFeedbackSessionMap();
            if (feedbackmap != null && feedbackmap.size() > 0) {
                Collection<AKSessionBean> vs = feedbackmap.values();
                long is_feed_back_has_unread = 0;
                long lastmax = 0;
                for (AKSessionBean se : vs) {
                    // Once one session has unread messages the flag stays at 1 for the rest of the
                    // loop.
                    if (is_feed_back_has_unread == 0)
                        is_feed_back_has_unread = se.getUnread() > 0 ? 1 : 0;
                    long tms = se.getFeedbackSession().getTimestamp();
                    lastmax = Math.max(tms, lastmax);
                    Log.debug(TAG, "feedbackPopAndTime session " + tms + ",lastmax " + lastmax);
                }
                cm.setFeedbackMapHadUnRead(is_feed_back_has_unread > 0);
                cm.setFeedbackMapLastTime(lastmax);
            }
        }
    }

    /**
     * Shows the desktop bar only when at least one desktop client is known. The hint text depends
     * on whether push is closed while a desktop is active and whether any client is online.
     */
    private void refreshDesktopStatus() {
        if (desktopAlertView == null) {
            return;
        }
        if (AccountManager2.getInstance().getDesktopStatusInfos().size() == 0) {
            desktopAlertView.setVisibility(View.GONE);
            return;
        }
        boolean isOnline = false;
        for (Akeychat.DesktopStatusInfo desktopStatusInfo : AccountManager2.getInstance().getDesktopStatusInfos()) {
            // A device status number of 0 counts as online, and one online device is enough.
            if (desktopStatusInfo.getDeviceStatus().getNumber() == 0) {
                isOnline = true;
                break;
            }
        }

        desktopAlertView.setVisibility(View.VISIBLE);
        desktopAlertView.setOnClickListener(this::openDesktopList);
        String desktopHint;
        // Three hints: push closed with a desktop online, push closed with none online, and push
        // left on.
        if (AccountManager2.getInstance().isClosePushWhenDesktopActive()) {
            if (isOnline) {
                desktopHint = ResourceUtils.getString(context, R.string.desktop_hint_11);
            } else {
                desktopHint = ResourceUtils.getString(context, R.string.desktop_hint_12);
            }
        } else {
            desktopHint = ResourceUtils.getString(context, R.string.desktop_hint_13);
        }
        desktopHintText.setText(desktopHint);
    }

    /**
     * OK handler of the local delete prompt. SessionManager removes the session, then the prompt
     * is dismissed.
     */
    private void confirmDeleteSession(ChatHisBean ssb, String with_type, View x) {
        SessionManager.getInstance().deleteSession(ssb.getWith(), with_type, baseActivity, false);
        baseActivity.dismissAlertDialog();
    }

    /**
     * Runs on the main thread 15 seconds after handleNetChangeEvent saw a bad connection, and
     * checks again before showing anything. A short drop that recovers in time therefore never
     * shows the error bar.
     */
    private void checkNetworkDelayed(Long notu) throws Exception {
        Log.i(TAG, "check current thread:" + Thread.currentThread().getName());
        if (XMPPConnectionManager.Companion.getInstance().isEffective()) {
            // The connection recovered, so the error bar goes and the normal error text is
            // restored in case it said the box was offline. The notice and desktop bars come back.
            netErrorView.setVisibility(View.GONE);
            netErrorHintText.setText(ResourceUtils.getString(context, R.string.net_error_hint));
            updateSystemNotifyVisibility(View.VISIBLE);
            refreshDesktopStatus();
            Log.w(TAG, "we delay it and it's good");
        } else {
            if (!AKApplication.isRunInBackground) {
                // The final state hides the system notice and the desktop bar, so only the error
                // bar shows. Nothing is shown while the app is in the background.
                updateSystemNotifyVisibility(View.VISIBLE);
                netErrorView.setVisibility(View.VISIBLE);
                updateSystemNotifyVisibility(View.GONE);
                desktopAlertView.setVisibility(View.GONE);
                Log.w(TAG, "we show net error hint bar");
            } else {
                Log.w(TAG, "run bg do not display it");
            }
        }
    }

    private void openDesktopList(View x) {
        startActivity(new Intent(getActivity(), DeskTopListActivity.class));
    }

    private void onPullRefresh() {
        this.prepareSessionData("pull-refresh");
    }

    /**
     * Tapping the error bar opens the help page whose address AccountManager2 supplies.
     */
    private void openNetErrorWeb(View x) {
        AkeyChatUtils.startWebActivity(AccountManager2.getInstance().NetErrorHintWeb(), getActivity());
    }

    /**
     * Records the close in AccountManager2, so updateSystemNotifyVisibility keeps the notice
     * hidden from then on.
     */
    private void closeSystemNotify(View x) {
        AccountManager2.getInstance().setHadClosedSysTemNotify(true);
        systemNotifyView.setVisibility(View.GONE);
    }

    /**
     * Click handler of the system notice. to_report was fixed in onCreateView from the hint type,
     * and a click is logged with t=1 where showing the notice logged t=0. An action hint of 1
     * opens the URL in WebViewActivity, and anything else sends a VIEW intent. Any failure, such
     * as a missing url hint, is caught and logged.
     */
    private void onSystemNotifyClick(boolean to_report, View x) {
        //点击统计
        try {
            HashMap<String, String> messageItems = new HashMap<>();
            messageItems.put("t", "1");
            if (to_report) {
                AKCCheckPoint.aliyunLog(messageItems, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_ASM.getValue());
            }
            AKCAppConfiguration configuration = AKCAppConfiguration.INSTANCE;
            String url = configuration.getFromHint("url", false).toString();
            Object action = configuration.getFromHint("action", false);
            // Numeric hint values are read as Double. Another type makes the cast throw, which the
            // catch below handles.
            if (action != null && ((Double) action).doubleValue() == 1.0) {
                Intent intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("purpose", "ak-url");
                intent.putExtra("ak-url-k", url);
                context.startActivity(intent);
            } else {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                Uri content_url = Uri.parse(url);
                intent.setData(content_url);
                startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "title_link failed ,e is " + e.getMessage());
        }
    }

    /**
     * Debounce: a click within one second of the previous click is skipped. Every click updates
     * lastClickTime, skipped or not. Example: clicks at 0, 600 and 1300 ms; 600 is skipped, and
     * 1300 is also skipped because it is only 700 ms after 600.
     */
    private void onSessionClick(View v) {
        //one second less will skip
        long currentTime=System.currentTimeMillis();
        if(currentTime-lastClickTime<1000){
            lastClickTime=currentTime;
            return;
        }
        lastClickTime=currentTime;
        Log.i("ChatActivity", "start create chat activity,start time:" + currentTime);
        // The row's bean is read from the tag on its name view. Without a tag nothing happens.
        ChatHisBean ssb = (ChatHisBean) v.findViewById(R.id.contact_name_txt).getTag();
        if (ssb != null) {
            if ("notice_service".equals(ssb.getWith())) {
                Log.w(TAG, "deprecated");
            } else if ("feedback".equals(ssb.getChatType())) {
                // Feedback master accounts get the list of all feedback sessions. Other users open
                // the feedback chat with the feedback user directly.
                if (AccountManager2.getInstance().isFeedBackMaster()) {
                    // 后台用户进入sessionlist
                    startActivity(new Intent(getActivity(),
                            FeedSessionListActivity.class));
                } else {
                    // 移动用户直接进入IM聊天界面
                    User ui = UserManager.getInstance().loadFeedBackUser();
                    AkeyChatUtils.startFeedBackActivity(AKApplication.getTopActivity(),
                            ui.getName(), "", null);
                }
            } else {
                AkeyChatUtils.startChatActivity(getActivity(), ssb.getWith(), null,
                        ssb.getChatType(), null);
            }
        }
    }

    /**
     * Returns false, so the long click is not reported as consumed.
     */
    private boolean onSessionLongClick(View v) {
        ChatHisBean ssb = (ChatHisBean) v.findViewById(R.id.contact_name_txt).getTag();
        if (ssb != null) showSessionOptionsDialog(ssb);
        return false;
    }

    /**
     * OK handler of the remote delete confirmation.
     */
    private void confirmRemoteDelete(ChatHisBean sessionItem, String with_type, View x) {
        removeSessionRemotely(sessionItem, with_type);
        baseActivity.dismissAlertDialog();
    }

    /**
     * Handler of the remote delete button for every session type that shows it, not only groups.
     * In off-server mode it shows the server-off dialog and stops. Otherwise it asks again and
     * closes the options dialog.
     */
    private void confirmGroupDestroy(ChatHisBean sessionItem, String with_type, View x) {
        final AccountManager2 cm = AccountManager2.getInstance();
        if (cm.isOffServerModel()) {
            AkeyChatUtils.showServerOffDialog(getActivity());
            return;
        }
        baseActivity.showTIPAlertDialog(
                ResourceUtils.getString(context, R.string.dialog_group_destroy_alert),
                v -> confirmRemoteDelete(sessionItem, with_type, v));
        dialog.dismiss();
    }

    /**
     * k1 is the row's type code, compared in turn with the codes for friend (k2), channel (k3),
     * bot (k4), group (k5) and proxy feedback (k6). The call site passes 1, 2, 4, 3 and 7. A type
     * code matching none of them does nothing beyond closing the dialog.
     */
    private void stickSession(boolean last_stick_time, int k1, int k2,
                              ChatHisBean sessionItem, int k3, int k4, int k5, int k6, View x) {
        dialog.dismiss();
        long t;
        // A stick time of 0 unsticks a session that is currently stuck. The current time sticks
        // it, so the most recent stick sorts by its timestamp.
        if (last_stick_time) t = 0;
        else t = System.currentTimeMillis();
        // Friends, channels and bots are keyed by the part before '@'. Groups get the full jid.
        // Example: a group row with code 3 equals k5 and goes to stickGroupSessionAsync.
        if (k1 == k2)
            UserManager.getInstance().stickFriendSessionAsync(sessionItem.getWith().split("@")[0]
                    , t);
        else if (k1 == k3) {
            ChannelManager.getSingleton().stickChannel(sessionItem.getWith().split("@")[0], t);
        } else if (k1 == k4) {
            BotManager.getSingleton().stickBot(sessionItem.getWith().split("@")[0], t);
        } else if (k1 == k5) {
            GroupManager.getInstance().stickGroupSessionAsync(sessionItem.getWith(), t);
        } else if (k1 == k6) {
            // Feedback has no manager call here. The time is stored on the account and a
            // stick-user-event is posted so listeners can react.
            AccountManager2.getInstance().setFeedbackStickTime(t);
            EventBusUtils.sendEvent(new KeyHolder("stick-user-event"));
        }
    }

    /**
     * Destroys every message of a group the user owns. It stops in off-server mode before closing
     * the dialog.
     */
    private void destroyGroupMessages(Group theGroup, View x) {
        final AccountManager2 cm = AccountManager2.getInstance();
        if (cm.isOffServerModel()) {
            AkeyChatUtils.showServerOffDialog(getActivity());
            return;
        }
        dialog.dismiss();
        AkeyChatUtils.destroyGroupAllMsgs(baseActivity, theGroup);
    }

    /**
     * The notice_service row is marked read through NoticeManager and then reloaded. Every other
     * row goes to SessionManager, which clears unread both remotely and locally. The dialog closes
     * without waiting for either.
     */
    private void markAllRead(ChatHisBean sessionItem, String with_type, View x) {
        if ("notice_service".equals(sessionItem.getWith())) {
            //已读notice user
            NoticeManager.getInstance().setAllReadWithRX()
                    .subscribeOn(Schedulers.io())
                    .subscribe(new ApiObserver<Boolean>() {
                        @Override
                        public void onNext(Boolean aBoolean) {
                            SessionFragment.this.prepareSessionData("set all read notice");
                        }
                    });
        } else {
            SessionManager.getInstance().cleanAllUnreadMsgRemoteAndLocalByWith(sessionItem, with_type);
        }
        dialog.dismiss();
    }

    /**
     * Checks for off-server mode before any local delete path runs.
     */
    private void onDeleteButtonClick(ChatHisBean sessionItem, String with_type, View x) {
        final AccountManager2 cm = AccountManager2.getInstance();
        if (cm.isOffServerModel()) {
            AkeyChatUtils.showServerOffDialog(getActivity());
            return;
        }
        deleteSessionWithConfirm(sessionItem, with_type);
    }

    /**
     * Runs on the io thread that prepareSessionData subscribes on. Feedback flags are updated
     * first, so they are current when the session list is built.
     */
    private void loadRecentContacts(ObservableEmitter<List<ChatHisBean>> emitter) throws Exception {
        updateFeedbackState();
        // The list is only emitted here. onNext stores it in the shared field on the main thread.
        List<ChatHisBean> data = MessageManager.getInstance().getRecentContactsWithLastMsg();
        emitter.onNext(data);
        emitter.onComplete();
    }

    /**
     * OK handler of the clear-all-notices prompt. It removes friend and group notices, clears the
     * notice session, redraws the notice_service row and posts a SenderHolder event.
     */
    private void clearNoticeSessions(IBaseActivity h, View x) {
        h.dismissAlertDialog();
        NoticeManager.getInstance().delNoticeByType("friend");//del notice
        NoticeManager.getInstance().delNoticeByType("group");
        SessionManager.getInstance().clearNoticeSession();
        sessionAdapter.refreshSessionViewByWith("notice_service");
        EventBusUtils.sendEvent(new SenderHolder());
    }

    /**
     * Closes the fraud warning and opens its URL in the web activity.
     */
    private void openSystemWarningUrl(AKeyDialog dialog, String url, View x) {
        dialog.dismiss();
        AkeyChatUtils.startWebActivity(url, getActivity());
    }

    private static void dismissDialog(AKeyDialog dialog, View x) {
        dialog.dismiss();
    }

    /**
     * Builds the long-press menu for one row. Which buttons show depends on the row type, the
     * user's role, group ownership, the unread count and the flavor config. Each visible button
     * closes the dialog and runs its action.
     */
    private void showSessionOptionsDialog(ChatHisBean sessionItem) {
        String with_type = sessionItem.getChatType();
        // Feedback master accounts get no menu for feedback rows.
        if ("feedback".equals(with_type) && AccountManager2.getInstance().isFeedBackMaster()) {
            return;
        }
        View delView = LayoutInflater.from(context).inflate(R.layout.delview, null);
        TextView title = (TextView) delView.findViewById(R.id.tv_title);
        Button btn = (Button) delView.findViewById(R.id.del_btn);
        // When the user has a role that forbids deleting messages, the delete button is hidden.
        // Without a role it stays.
        if (RoleManager.getInstance().getUserMeRole() != null) {
            boolean isAllow_delete_message = RoleManager.getInstance().getUserMeRole().isAllow_delete_message();
            if (!isAllow_delete_message) {
                btn.setVisibility(View.GONE);
            }
        }
        long stick = 0;
        //获得每一个单聊和群聊的置顶时间戳
        // type codes passed to stickSession: 1 single, 2 channel, 3 group, 4 bot,
        // 5 approval notice, 6 session notification, 7 proxy feedback, 0 other
        int session_type = 0;
        boolean is_private_cloud = false, is_notice_service = false, is_group = false;
        boolean is_channel = false;
        boolean is_bot = false;
        boolean is_approval_notice = false;
        boolean is_session_notification = false;
        boolean is_proxy_feedback = false;
        User u = null;
        Group theGroup = null;
        boolean is_group_owner = false;
        boolean stickVisible = true;
        if ("single".equals(with_type)) {
            session_type = 1;
            // A single chat where both ends are the user is the private cloud session. It uses the
            // private cloud user and cannot be stuck.
            if (UserManager.getInstance().isUserMebyJID(sessionItem.getWith())
                    && UserManager.getInstance().isUserMebyJID(sessionItem.getFrom())) {
                u = UserManager.getInstance().getPrivateCloud();
                is_private_cloud = true;
                stickVisible = false;
            } else if ("notice_service".equals(sessionItem.getFrom())) {
                is_notice_service = true;
                stickVisible = false;
            } else {
                u = UserManager.getInstance().getUserIncontacters(sessionItem.getWith());
            }
            if (u != null) {
                // The assistant and the user's own account show their nickname, and other contacts
                // show their display name.
                if (AkeyChatUtils.isAKeyAssistant(sessionItem.getWith()) || UserManager.getInstance().isUserMebyJID(sessionItem.getWith()))
                    title.setText(u.getNickName());// 用户me或akey小助手，显示原名
                else
                    title.setText(u.getDisplayName());
                stick = u.getStick();
            } else {
                if (is_notice_service) {
                    title.setText(StringUtils.getStrByResId(R.string.user_notify));
                } else {
                    title.setVisibility(View.GONE);
                    Log.w(TAG, "user is null so nick name title may error");
                }
            }
        } else if ("group".equals(with_type)) {
            session_type = 3;
            is_group = true;
            String simple_name = GroupManager.getInstance().getSimpleNameByGroupname(sessionItem
                    .getWith());
            theGroup = GroupManager.getInstance().getGroupBySimpleName(simple_name);
            if (null != theGroup) {
                stick = theGroup.getStick();
                title.setText(theGroup.getNickName());
                // The title stays only for the group owner. For other members it is hidden.
                if (theGroup.isOwner(AccountManager2.getInstance().getUsername())) {
                    is_group_owner = true;
                } else title.setVisibility(View.GONE);
            }
        } else if ("channel".equals(with_type)) {
            session_type = 2;
            is_channel = true;
            AKChannel channel = ChannelManager.getSingleton().getChannelByName(sessionItem
                    .getWith().split("@")[0]);
            if (null != channel) {
                stick = channel.stickTime;
                title.setText(channel.nick);
            } else {
                title.setVisibility(View.GONE);
            }
        } else if ("bot".equals(with_type)) {
            session_type = 4;
            is_bot = true;
            AKBot bot = BotManager.getSingleton().getBotByName(sessionItem.getWith().split("@")[0]);
            if (null != bot) {
                stick = bot.stickTime;
                title.setText(bot.nick);
                // Custom bots cannot be deleted from here.
                if (bot.isCustom) btn.setVisibility(View.GONE);
            } else {
                title.setVisibility(View.GONE);
            }
        } else if ("approval_notice".equals(with_type)) {
            session_type = 5;
            is_approval_notice = true;
            title.setText(ResourceUtils.getString(getContext(),R.string.title_approval_notice));
            stickVisible = false;
        } else if ("session_type_notification".equals(with_type)) {
            session_type = 6;
            is_session_notification = true;
            title.setText(StringUtils.getStrByResId(R.string.user_notify));
            stickVisible = false;
        } else if ("feedback".equals(with_type)) {
            // Only operator feedback rows, when normal feedback is supported, become proxy
            // feedback (code 7). They can be stuck but have no delete button. Other feedback rows
            // keep code 0 and the defaults.
            if (AccountManager2.getInstance().supportNormalFeedback() && sessionItem.getWith()
                    .startsWith("operator")) {
                session_type = 7;
                is_proxy_feedback = true;
                btn.setVisibility(View.GONE);
                stickVisible = true;
                User ui = UserManager.getInstance().loadFeedBackUser();
                stick = ui.getStick();
                title.setText(ResourceUtils.getString(context, R.string.feedback_contact_name));
            }
        }
        Button allMsgsReadBtn = (Button) delView.findViewById(R.id.all_msg_read_btn);
        // The delete button says delete record for the private cloud and the assistant, and clear
        // all notices for notification rows.
        if (is_private_cloud || AkeyChatUtils.isAKeyAssistant(sessionItem.getWith())) {
            btn.setText(StringUtils.getStrByResId(R.string.delete_record));
        } else if ("session_type_notification".equals(with_type)) {
            btn.setText(StringUtils.getStrByResId(R.string.clear_all_notice));
        }
        Button remoteDelBtn = (Button) delView.findViewById(R.id.del_session_all_msg_btn);
        boolean invisible = false;
        // && binds tighter than ||, so a group row counts only when remote destroy is not allowed
        // for this user. Every other listed type hides the remote delete button outright.
        if (is_notice_service || is_channel || is_group && !GroupManager.getInstance()
                .isAllowRemoteDestroy(sessionItem.getWith(), AccountManager2.getInstance()
                        .getUsername()) || AkeyChatUtils.isAKeyAssistant(sessionItem.getWith()) ||
                UserManager.getInstance().isUserMebyJID(sessionItem.getWith())
                || is_bot || is_session_notification
                || is_proxy_feedback || is_approval_notice)
            invisible = true;
        if (invisible) remoteDelBtn.setVisibility(View.GONE);
        // Mark-all-read shows only when the row has unread messages, and never for proxy feedback.
        if (sessionItem.getUnreadCount() == 0 || is_proxy_feedback) {
            allMsgsReadBtn.setVisibility(View.GONE);
        } else {
            allMsgsReadBtn.setOnClickListener(v -> markAllRead(sessionItem, with_type, v));
        }
        dialog = new AKeyDialog(context);
        dialog.setView(delView).setViewWidth(236)
                .setCanceledOnTouchOutside(true).show();
        btn.setOnClickListener(v -> onDeleteButtonClick(sessionItem, with_type, v));
        remoteDelBtn.setOnClickListener(v -> confirmGroupDestroy(sessionItem, with_type, v));
        User me = UserManager.getInstance().getUserMe();
        if (me != null) {
            int roleId = me.getUser_role_id();
            if (roleId == 0) {
                Log.d(TAG, "user_role_id is null1");
            } else {
                Role role = RoleManager.getInstance().getRoleByIdFromDam(roleId);
                if (role != null) {
                    // The role can show the button again. It shows when the role allows remote
                    // destroy and the type did not hide it, or in any case when the user owns or
                    // manages the group. A role of id 0 or one not found in storage leaves the
                    // earlier choice.
                    if ((role.isAllow_remote_destroy() && !invisible) ||
                            (theGroup != null && theGroup.isOwnerOrManager(me.getJID()))) {
                        remoteDelBtn.setVisibility(View.VISIBLE);
                    } else {
                        remoteDelBtn.setVisibility(View.GONE);
                    }
                } else {
                    Log.d(TAG, "user_role is null");
                }
            }
        } else {
            Log.d(TAG, "user is null");
        }
        Button stick_view = (Button) delView.findViewById(R.id.btn_stick);
        if (stickVisible) {
            boolean last_stick_time = false;
            // A positive stick time means the row is stuck now, so the button offers to unstick
            // it.
            if (stick > 0) {
                last_stick_time = true;
                stick_view.setText(ResourceUtils.getString(context, R.string.cancel_stick));
            } else {
                stick_view.setText(ResourceUtils.getString(context, R.string.session_stick));
            }
            // Copies into effectively final locals, because the lambda cannot capture the mutable
            // ones.
            final boolean is_sticked = last_stick_time;
            final int type_code = session_type;
            stick_view.setOnClickListener(v -> stickSession(is_sticked, type_code, 1, sessionItem,
                    2, 4, 3, 7, v));
            Button destroy_group_all_msg_btn = (Button) delView.findViewById(R.id
                    .destroy_group_all_msg_btn);
            // Destroy-all-messages shows only to the group's owner.
            if (null != theGroup && is_group_owner) {
                destroy_group_all_msg_btn.setVisibility(View.VISIBLE);
                final Group ownedGroup = theGroup;
                destroy_group_all_msg_btn.setOnClickListener(v -> destroyGroupMessages(ownedGroup, v));
            } else destroy_group_all_msg_btn.setVisibility(View.GONE);
            // This flavor check is inside the stickVisible branch, so it applies only to rows that
            // can be stuck. It runs last and overrides the role choice above.
            if (FlavorConfig.needHideRemote()) {
                remoteDelBtn.setVisibility(View.GONE);
                destroy_group_all_msg_btn.setVisibility(View.GONE);
            }
        } else stick_view.setVisibility(View.GONE);
    }

    /**
     * Adds every row's unread count to totalUnreadCount and moves the self (private cloud) session
     * to index 0. Example: unread [2,0,5] with self at index 2 adds 7 and gives [self, row0,
     * row1]. The caller resets the total first when a fresh sum is wanted.
     */
    private void moveSelfSessionToTop() {
        if (sessionData != null && sessionData.size() > 0) {
            ChatHisBean find = null;
            int findIndex = -1;

            for (int i = 0; i < sessionData.size(); i++) {
                ChatHisBean e = sessionData.get(i);
                //计算总未读数
                int preUnRead = e.getUnreadCount();
                totalUnreadCount += preUnRead;//update paopao

                if (UserManager.getInstance().isUserMebyJID(e.getWith()) &&
                        UserManager.getInstance().isUserMebyJID(e.getFrom())) {
                    find = e;
                    findIndex = i;
                }
            }
            // If several rows match, the last one found is moved.
            if (findIndex != -1) {//置顶
                find = sessionData.get(findIndex);
                sessionData.remove(findIndex);
                sessionData.add(0, find);
            }
        }
    }

    /**
     * Copies sessionData into the adapter's list in place, then redraws and updates the badge.
     * While the fragment is not visible it does nothing.
     */
    private void refreshSessionList() {
        if (isVisibleToUser) {
            if (sessionList == null) {
                sessionList = new ArrayList<>();
            } else sessionList.clear();
            if (sessionData != null) {//可以优化
                sessionList.addAll(sessionData);
            }
            Log.debug(TAG, "refreshSession " + this.hashCode());
            try {
                // The host is cast to MainActivity for the badge. A different or missing host
                // throws, and the exception is caught and printed.
                sessionAdapter.notifyDataSetChanged();
                ((MainActivity) getActivity()).setMessagePaoPao(totalUnreadCount);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else Log.w(TAG, "fragment is invisible,give up fresh ui");
    }

    /**
     * 注册本地广播接收器
     *
     */
    private void registerSessionReceiver() {
        // Registers at most once per resume. onPause unregisters and clears the field, so the next
        // onResume registers a new receiver.
        if (null == sessionReceiver) {
            sessionReceiver = new SessionActionReceiver();
            // 定义动作
            IntentFilter sessionFilter = new IntentFilter();
            sessionFilter.addAction(ActionConstants.aukeyStatusUpdateAction);
            sessionFilter.addAction(ActionConstants.refreshMsgAction);
            sessionFilter.addAction(ActionConstants.refreshGroupInfoAction);
            // 注册动作
            AkeyChatUtils.registerNewReceiver(context, sessionReceiver, sessionFilter);
        }
    }


    /****
     * 远程删除聊天记录
     *
     * @param sessionItem
     * @param with_type
     */
    private void removeSessionRemotely(final ChatHisBean sessionItem, String with_type) {
        // Remote delete for one session. The assistant's session cannot be remotely deleted and
        // only shows a toast. Single, channel and bot chats first recall unsent messages and then
        // ask for their history to be deleted. Other types send a home-session delete. The action
        // is logged in both cases.
        boolean is_home_delete = false;
        if (AkeyChatUtils.isAKeyAssistant(sessionItem.getWith())) {//屏蔽客服会话
            String cmsg = String.format(ResourceUtils.getString(context, R.string
                            .dest_customerservice_hint),
                    UserManager.getInstance().getUserIncontacters(sessionItem.getWith()).getNickName
                            ());
            showToast(cmsg);
            if (dialog.isShowing())
                dialog.dismiss();
        } else {
            // 单聊、频道、机器人清空聊天记录
            if ("single".equals(with_type) || "channel".equals(with_type)
                    || "bot".equals(with_type)) {
                // Each message not yet fully sent gets its own remote destroy intent. Ids whose
                // message cannot be loaded are logged and skipped.
                ArrayList<String> ids = (ArrayList<String>) MessageManager.getInstance()
                        .getUniqueIdForUnSendDone(sessionItem.getWith());
                if (ids.size() > 0) {
                    for (int i = 0; i < ids.size(); i++) {
                        tempMessage = MessageManager.getInstance().getOneMessageByUniqueId(ids.get(i));
                        if (tempMessage == null) {
                            Log.w(TAG, "unsend done:" + ids.get(i) + ",error");
                            continue;
                        }
                        Intent intent = new Intent();
                        intent.setAction(ActionConstants.remoteDestroyAction);
                        intent.putExtra("immessage.remotedestroy.key.message", tempMessage);
                        dispatchIntent(intent);
                    }
                }
                Log.i(TAG, "DELETE SESSION");
                // The dialog closes and a reload starts before the delete broadcast goes out.
                Intent intent = new Intent(ActionConstants.deleteContactMsgAction);
                intent.putExtra("delete_contact_msg_key", sessionItem.getWith());
                dialog.dismiss();
                prepareSessionData("remote destroy");
                context.sendBroadcast(intent);
            } else {
                Intent intent = new Intent(ActionConstants.deleteSessionHomeAction);
                intent.putExtra("delete_session_key", sessionItem.getWith());
                dialog.dismiss();
                context.sendBroadcast(intent);
                is_home_delete = true;
                Log.i(TAG, "DELETE HOME SESSION");
            }
            AkeyChatUtils.logRemoteDestroyAction(is_home_delete, sessionItem.getWith(), AppAction.APP_ACTION_3);
        }
    }

    /*****
     * 清除所有通知消息
     *
     */
    private void clearAllNotices() {
        // Works only when the host implements ActivityHost. Otherwise nothing happens.
        FragmentActivity h = getActivity();
        if (h instanceof ActivityHost) {
            IBaseActivity pActivity = ((ActivityHost) h).getIBaseActivity();
            pActivity.showAlertDialog(
                    ResourceUtils.getString(pActivity.getContext(),R.string.clear_all_notice_hint),
                    v -> clearNoticeSessions(pActivity, v));
        }
	}

    private void showFraudWarningDialog(String url, String content, long timestamp) {
        // A local dialog separate from the options dialog field. It cannot be cancelled by
        // touching outside, so only its two buttons close it.
        AKeyDialog dialog = new AKeyDialog(getActivity());
        View view = getLayoutInflater().inflate(R.layout.system_warning_layout, null);
        ((TextView) view.findViewById(R.id.content)).setText(content);
        view.findViewById(R.id.sure).setOnClickListener(v -> openSystemWarningUrl(dialog, url, v));
        String cur_time_time;
        try {
            // The timestamp is formatted with the localized date pattern. If formatting throws,
            // the current time is shown instead.
            cur_time_time = DateUtils.getDateFormat(ResourceUtils.getString(context, R.string.
                yyyy_mm_dd_c)).format(timestamp);
        } catch (Exception e) {
            cur_time_time = DateUtils.getDateFormat(ResourceUtils.getString(context, R.string.
                yyyy_mm_dd_c)).format(System
                    .currentTimeMillis());
        }
        ((TextView) view.findViewById(R.id.time)).setText(cur_time_time);
        view.findViewById(R.id.cancel).setOnClickListener(v -> dismissDialog(dialog, v));
        dialog.setView(view).setCanceledOnTouchOutside(false).show();
        dialog.setBack();
    }

    /**
     * An action of "vadfasf" removes the bot's row at once. For other actions, a disabled bot's
     * row is removed and an enabled custom bot triggers a reload. An enabled non-custom bot or an
     * unknown bot changes nothing.
     */
    public void handleBotEvent(AKBotEvent boe) {
        if ("vadfasf".equals(boe.action)) {
            sessionAdapter.removeSession(AkeyChatUtils.getBotJid(boe.name));
        } else {
            AKBot b = BotManager.getSingleton().getBotByName(boe.name);
            if (null != b) {
                if (b.isEnable()) {
                    if (b.isCustom) prepareSessionData("ai bot update");
                } else {
                    sessionAdapter.removeSession(AkeyChatUtils.getBotJid(boe.name));
                }
            }
        }
    }

    /**
     * Only the "vadfasf" action is handled, and it removes the channel's row.
     */
    public void handleChannelEvent(AKChannelEvent boe) {
        if ("vadfasf".equals(boe.action)) {
            sessionAdapter.removeSession(AkeyChatUtils.getChannelJid(boe.name));
        }
    }

    public void handleGroupAvatarComposeCompleteEvent(ComposedGroupAvatarEvent event) {
        if (sessionAdapter != null) sessionAdapter.notifyGroupAvatarChanged(event.getG());
    }

    /**
     * Rows for features the license no longer covers are removed at once. A reload follows when
     * either feature is still supported, and removeHiddenSessions then applies the same checks.
     */
    public void handleLicenseChanged(BotSupportChangedEvent event) {
        boolean supportChannel = AccountManager2.isSupportChannel();
        boolean supportBot = AccountManager2.isSupportBot();
        if (!supportChannel) {
            sessionAdapter.removeSessionByType("channel");
        }
        if (!supportBot) {
            sessionAdapter.removeSessionByType("bot");
        }
        // 只要还支持频道或机器人就重新加载会话
        boolean refresh = supportChannel || supportBot;
        if (refresh) {
            prepareSessionData("license info changed need add bot and channel session");
        }
    }

    @SuppressLint("CheckResult")
    public void handleNetChangeEvent(NetChangeEvent event) {
        boolean is_conn_eff = XMPPConnectionManager.Companion.getInstance().isEffective();
        if (null != event)
            Log.i(TAG, "check event src:" + event.source + ",eff:" + is_conn_eff + ",resume "
                    + isResumed());
        if (is_conn_eff) {
            netErrorView.setVisibility(View.GONE);
            netErrorHintText.setText(ResourceUtils.getString(context, R.string.net_error_hint));
            updateSystemNotifyVisibility(View.VISIBLE);
            refreshDesktopStatus();
        } else {
            if (AKApplication.isRunInBackground) {
                Log.w(TAG, "app run bg do not display error net hint");
            } else {
                Observable.timer(15000, TimeUnit.MILLISECONDS, Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .as(bindAutoDispose())
                        .subscribe(this::checkNetworkDelayed);
            }
        }
    }

    /**
     * Redraws all rows and then re-checks the connection as if the network had changed.
     */
    public void handleSatelliteDeviceConnectStateEvent(String did) {
        sessionAdapter.notifyDataSetChanged();
        handleNetChangeEvent(NetChangeEvent.getInstance(did));
    }

    /**
     * Removes the deleted session's row. The user's own session and the assistant's are not simply
     * dropped: the list is reloaded and filtered so they reappear, and the assistant row shows the
     * customer-service hint text.
     */
    public void handleSessionDeleteEvent(TextWithFlag jid) {
        String with = jid.text;
        ChatHisBean u = null;
        int pos = 0;
        boolean is_akassistant = AkeyChatUtils.isAKeyAssistant(with);
        if (is_akassistant) {
            Log.w(TAG, "do not delete ak-assistant session");
            u = SessionManager.getInstance().getAKAssistantChatBean();
            if (null != u) {
                u.setContent(ResourceUtils.getString(context, R.string.custom_service_session_hint));
            }
        }
        for (ChatHisBean bean : sessionList) {
            if (bean.getWith().equals(with)) {

                // This reload reads MessageManager on the calling thread instead of going through
                // prepareSessionData.
                if (UserManager.getInstance().isUserMebyJID(bean.getWith()) || is_akassistant) {
                    sessionList.clear();
                    sessionData = MessageManager.getInstance().getRecentContactsWithLastMsg();
                    removeHiddenSessions();
                    sessionList.addAll(sessionData);
                } else sessionList.remove(pos);//不是user的话没必要refreshUI
                // The badge is lowered by the count the removed row had.
                totalUnreadCount -= bean.getUnreadCount();
                sessionAdapter.notifyDataSetChanged();
                ((MainActivity) getActivity()).setMessagePaoPao(totalUnreadCount);
                break;
            } else pos++;
        }
    }

    public void handleSetAllMessageEvent(SetAllMessageReadEvent event) {
        if (dialog != null) dialog.dismiss();
        prepareSessionData("set read");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity must implement ActivityHost, and the cast throws otherwise.
        baseActivity = ((ActivityHost) getActivity()).getIBaseActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Log.debug(TAG, "session fragment oncreate " + this.hashCode());
        // context and rootView are kept across view recreation, so the layout is inflated only
        // once per fragment instance. The lookups and listeners below run every time.
        if (null == context) {
            context = getActivity();
        }
        if (null == rootView) {
            rootView = inflater.inflate(R.layout.fragment_session, container, false);
        }
        recyclerView = (RecyclerView) rootView.findViewById(R.id.mRVApprovalNotification);
        Log.i(TAG, "check session recycler view:" + recyclerView.hashCode());
        // 初始化下拉组件
        refreshLayout = (PullRefreshLayout) rootView.findViewById(R.id.pullRefreshLayout);
        refreshLayout.setRefreshStyle(4);
        // 监听下拉刷新
        refreshLayout.setOnRefreshListener(this::onPullRefresh);
        netErrorView = rootView.findViewById(R.id.error_net_view);
        netErrorView.setOnClickListener(this::openNetErrorWeb);
        View b_line = rootView.findViewById(R.id.bottom_line);
        View t_line = rootView.findViewById(R.id.top_line);
        b_line.setVisibility(View.VISIBLE);
        t_line.setVisibility(View.GONE);
        netErrorHintText = (TextView) netErrorView.findViewById(R.id.tvNetError);
        // Shows the box-offline text when the box is offline, and the general network error text
        // otherwise.
        netErrorHintText.setText(AccountManager2.getInstance().isBoxOffLine() ? R.string.box_off_line_hint : R.string.net_error_hint);

        systemNotifyView = rootView.findViewById(R.id.system_notify_view);
        try {
            rootView.findViewById(R.id.close).setOnClickListener(this::closeSystemNotify);
            TextView content = (TextView) rootView.findViewById(R.id.content);
            content.setLinkTextColor(Color.parseColor("#FDECAF"));
            AKCAppConfiguration configuration = AKCAppConfiguration.INSTANCE;
            String title = configuration.getFromHint("title", true).toString();
            boolean to_report = false;
            Object type = configuration.getFromHint("type", false);
            // A type hint of 0 turns on reporting for both the shown event below and later clicks.
            if (type instanceof Double && ((Double) type).doubleValue() == 0.0) to_report = true;
            final boolean report_finally = to_report;
            systemNotifyView.setOnClickListener(v -> onSystemNotifyClick(report_finally, v));
            // The notice shows only when it has a title and the user has not closed it. Showing it
            // sets the flag that updateSystemNotifyVisibility checks.
            if (!TextUtils.isEmpty(title)&&!AccountManager2.getInstance().isHadClosedSysTemNotify()) {
                systemNotifyView.setVisibility(View.VISIBLE);
                AccountManager2.getInstance().setHadSysTemNotify(true);
                HashMap<String, String> messageItems = new HashMap<>();
                messageItems.put("t", "0");
                if (to_report)
                    AKCCheckPoint.aliyunLog(messageItems, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_ASM.getValue());
            }else {
                systemNotifyView.setVisibility(View.GONE);
            }
            String titleLink = configuration.getFromHint("title_link", true).toString();
            // If title_link does not occur in the title, index is -1 and setSpan throws. The catch
            // then skips setting the content text.
            int index = title.indexOf(titleLink);
            SpannableString spannableString = new SpannableString(title);
            spannableString.setSpan(new ColorClickableSpan(Color.parseColor("#4ea2fc"), null),
                    index, index + titleLink.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            content.setText(spannableString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        long start = System.currentTimeMillis();
        // The first draw uses MessageManager's cached sessions read synchronously. A full load
        // follows in onResume.
        sessionData = MessageManager.getInstance().getmChatSessionBeans();
        long diff = System.currentTimeMillis() - start;
        Log.i(TAG, "load session data got time diff:" + diff);
        removeHiddenSessions();
        sessionList = new ArrayList<>();
        if (sessionData != null && sessionData.size() > 0) {
            // The unread total is not reset here, so this adds to whatever the field already
            // holds.
            moveSelfSessionToTop();
            sessionList.clear();
            sessionList.addAll(sessionData);
        } else {
            Log.i(TAG, "chat session,session is null.");
        }
        recyclerView.setBackgroundResource(R.color.white); // 设置recyclerview的背景变色
        sessionAdapter = new SessionAdapter(context, sessionList);
        recyclerView.setAdapter(sessionAdapter);
        // 使用recyclerview必定要使用以下代码，设置它的样式
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        RecyclerViewItemDecoration.Builder b = RecyclerViewItemDecoration.Builder.newBuilder();
        b.setColor(R.color.white_bg_divider_color).setHeight(2)
                .setMarginLeft(getResources().getDimensionPixelSize(R.dimen.img_avatar_width))
                .setMarginRight(getResources().getDimensionPixelSize(R.dimen.divider_margin_right));
        recyclerView.addItemDecoration(new RecyclerViewItemDecoration(context, b.build()));
        // Row taps and long presses reach this fragment through the adapter's listeners.
        sessionAdapter.setOnClickListener(this::onSessionClick);
        sessionAdapter.setOnLongClickListener(this::onSessionLongClick);
        Log.i(TAG, "MessageFragment onCreateView isFragmentInit END");
        desktopAlertView = rootView.findViewById(R.id.desktop_alert);
        desktopHintText = rootView.findViewById(R.id.desktop_hint);
        refreshDesktopStatus();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.debug(TAG, "session fragment ondestroy");
    }

    public void onFindBoxFailedEvent(FindBoxFailedEvent bee) {
        // Shows the box-offline text on the error bar. The bar's visibility is left as it is.
        if (netErrorHintText != null) netErrorHintText.setText(ResourceUtils.getString(context,R.string.box_off_line_hint));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering and clearing the field pairs with registerSessionReceiver in onResume.
        if (sessionReceiver != null) context.unregisterReceiver(sessionReceiver);
        sessionReceiver = null;
        // From here until onResume, loads and list refreshes are ignored.
        isVisibleToUser = false;
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    public void onRefreshDeskTopStatusEvent(DesktopStatusEvent De) {
        refreshDesktopStatus();
    }

    @Override
    public void onResume() {
        super.onResume();
        registerSessionReceiver();
        isVisibleToUser = true;
        // Loads fresh data and checks the connection each time the fragment returns to the
        // foreground.
        prepareSessionData("onResume");
        handleNetChangeEvent(NetChangeEvent.getInstance("session-on-resume"));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels a load still in flight when the fragment stops.
        if (sessionSubscriber != null)
            sessionSubscriber.dispose();
    }

    public void onSystemFraudTipEvent(FraudTipEvent data) {
        SystemFraudTipData systemFraudTipData = data.getData();
        // The tip time comes in seconds and is stored in milliseconds. Example: 1200 becomes
        // 1200000.
        long time = systemFraudTipData.getTime() * 1000L;
        // A tip whose time equals the stored one was already shown and is skipped. Showing a new
        // one stores its time and logs t=0.
        boolean has_show = AccountManager2.getInstance().getWarningTipsTime() == time;
        if (!TextUtils.isEmpty(systemFraudTipData.getUrl()) && !TextUtils.isEmpty(systemFraudTipData.getTitle())
                && !has_show) {
            AccountManager2.getInstance().setWarningTipsTime(time);
            showFraudWarningDialog(systemFraudTipData.getUrl(), systemFraudTipData.getTitle(), time);
            final HashMap<String, String> messageItems = new HashMap<String, String>() {
                {
                    put("t", "0");
                }
            };
            AKCCheckPoint.aliyunLog(messageItems, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_SYSTEMALERT.getValue());
        } else {
            Log.i(TAG, "onSystemFraudTipEvent " + has_show);
        }
    }

    public void onUserInfoChangedEvent() {
        refreshSessionList();
    }

    /**
     * Public entry for every reload. from names the caller for logging and decides whether the
     * pull-refresh spinner is stopped.
     */
    public void prepareSessionData(String from) {
        Log.i(TAG, "start prepare session data,come:" + from);
        if (!isVisibleToUser) {
            Log.w(TAG, "recv refresh event,stop prepare");
            return;
        }
        disposeSubscriber(sessionSubscriber, from);
        sessionSubscriber = new ApiObserver<List<ChatHisBean>>() {
            @Override
            public void onComplete() {
                Log.i(TAG, "load session complete");
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                Log.w(TAG, "load-session-error");
                // On failure the list keeps its old rows. Only a pull-refresh spinner is stopped.
                if ("pull-refresh".equals(from)) refreshLayout.setRefreshing(false);
            }

            @Override
            public void onNext(List<ChatHisBean> chatHisBeans) {
                Log.i(TAG, "prepareSessionData size is :" + chatHisBeans.size());
                // The emitted list is stored in the sessionData field here, and the steps below
                // work on that field. Hidden rows are removed first. The unread total is then
                // rebuilt from zero, because moveSelfSessionToTop adds to it.
                sessionData = chatHisBeans;
                removeHiddenSessions();
                totalUnreadCount = 0;
                moveSelfSessionToTop();
                if ("pull-refresh".equals(from)) refreshLayout.setRefreshing(false);
                refreshSessionList();
            }
        };
        // loadRecentContacts runs on an io thread and onNext runs on the main thread. subscribeOn
        // applies to the source wherever it appears in the chain.
        Observable.create(this::loadRecentContacts)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(sessionSubscriber);
    }

    /**
     * Scrolls to the first row with unread messages. len starts at -1 and rises once per row
     * without unread, so pos equals that row's index. Example: unread [0,0,3] gives pos 2.
     */
    public void scrollToFirstUnRead() {
        if (sessionAdapter != null) {
            int pos = -1;
            int len = -1;
            for (ChatHisBean r : sessionList) {
                if (r.getUnreadCount() > 0) {
                    pos = len + 1;
                    Log.i(TAG, "check current with:" + r.getWith());
                    break;
                }
                len++;
            }
            // A first unread row at index 0, or no unread row at all (pos -1), causes no scroll.
            if (pos > 0 && pos < sessionList.size())
                recyclerView.smoothScrollToPosition(pos);
        }
    }

    /** Hands an action to the app's core, which listens for it as a broadcast. */
    private void dispatchIntent(Intent intent) {
        BroadcastHelper.get().sendBroadcast(intent);
    }

    public void scrollToHead() {
        // Does nothing if the view was never created.
        if (null != recyclerView)
            recyclerView.smoothScrollToPosition(0);
    }

    /**
     * Span that only colors its text. Underline and background are removed, and the link color is
     * set so it does not override the chosen color.
     */
    class ColorClickableSpan extends ClickableSpan {

        int color;
        View.OnClickListener clickListener;

        public ColorClickableSpan(int color, View.OnClickListener clickListener) {
            this.color = color;
            this.clickListener = clickListener;
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            super.updateDrawState(ds);
            ds.setColor(color);
            ds.bgColor = Color.TRANSPARENT;
            ds.linkColor = color;
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(@NonNull View widget) {
            // 只用于给链接文字着色，点击由外层处理
        }
    }

    /**
     * Local receiver, registered only between onResume and onPause. Each of its three actions
     * starts a full reload.
     */
    private class SessionActionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent data) {
            String action = data.getAction();
            if (action != null){
                Log.i(TAG, "action:" + action);
            }
            if (ActionConstants.aukeyStatusUpdateAction.equals(action)) {
                prepareSessionData("AKEY_STATUS_UPDATE");
            } else if (ActionConstants.refreshMsgAction.equals(action)) {
                prepareSessionData("reques-refresh-msg");
            } else if (ActionConstants.refreshGroupInfoAction.equals(action)) {
                prepareSessionData("group-info-refresh");
            }
        }
    }
}
