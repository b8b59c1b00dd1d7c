/*
 * Reacts to a newly opened XMPP connection by running the post-login pipeline, or by deferring it
 * when the app is in the background. newConnection records a login-type metric, clears per-login
 * caches and opens the per-user database before the first login. It then checks whether sync may
 * run now; if so it queries the key bundle, may upload a sign-up avatar, and calls
 * doLoadDataAndSync. That method loads local tables, runs SyncTask steps for server data, session
 * messages and feedback, then registers push and starts resend, ping and VoIP. Shared state lives
 * in AKApplication static flags and manager singletons, so the order of calls matters.
 */
package ak.im.listener;

import ak.application.AKApplication;
import ak.db.DatabaseHelper;
import ak.im.module.AKCDiscoverInstance;
import ak.im.module.ChatMessage;
import ak.im.module.IMMessage;
import ak.im.module.User;
import ak.im.receiver.KeepLiveReceiver;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.BotManager;
import ak.im.sdk.manager.ChannelManager;
import ak.im.sdk.manager.EmoticonManager;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.IntentManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.sdk.manager.SyncManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.sdk.manager.ManagerRegistry;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.NoticeManager;
import ak.im.sdk.manager.ReOperationManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.EnterpriseManager;
import ak.im.sdk.manager.RoleManager;
import ak.im.service.AKCoreService;
import ak.im.uitls.AKCAppConfiguration;
import ak.im.uitls.AKCCheckPoint;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.DateUtils;
import ak.im.utils.EventBusUtils;
import ak.im.utils.ExpressionUtils;
import ak.im.utils.FileUtil;
import ak.im.utils.Log;
import ak.im.utils.StringUtils;
import ak.push.AKPushManager;
import ak.smack.LoginResultEvent;
import ak.smack.PushStanza;

import ak.im.res.ActionConstants;
import ak.im.res.BroadcastHelper;
import ak.im.R;

import ak.im.event.BackTimeEvent;
import ak.im.event.ConnectionStepEvent;
import ak.im.event.CircleRefreshEvent;
import ak.im.event.DefaultTextHolder;
import ak.im.event.GroupRefreshEvent;
import ak.im.event.LocalDataEvent;
import ak.im.event.PullingEvent;
import ak.im.event.PushRegisterEvent;
import ak.im.event.FeedbackLoginFinishEvent;
import ak.im.event.SessionSyncFinishEvent;
import ak.im.event.TransformTableEvent;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import io.reactivex.Observable;

import io.reactivex.schedulers.Schedulers;

import io.reactivex.android.schedulers.AndroidSchedulers;

import ak.im.uitls.CheckPoint;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import io.reactivex.functions.Function;

import ak.im.listener.BaseConnectionListener;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.XMPPConnection;
import org.pjsip.pjsua2.app.VoIpManager;

import ak.im.net.ApiObserver;

import app.im.task.SyncTask;
import app.im.task.Uploader;
import ak.im.listener.UploadCallback;

public class AKConnectedListener extends BaseConnectionListener {
    /**
     * Log tag passed to every log call in this listener.
     */
    private String tag = "AKConnectedListener";
    /**
     * Kept for the life of the listener; used to open the database, initialise MessageManager and
     * send the broadcast in autoStopFrontTask.
     */
    private Context context;

    public AKConnectedListener(Context c) {
        context = c;
    }

    //前台时直接返回 true；后台时等待3秒，仍在后台则返回 false
    private boolean waitWhileInBackground() throws InterruptedException {
        // autoStopFrontTask loops while this returns true, so its loop ends only when the app is
        // in the background at the call and is still there after the 3 s sleep.
        if (!AKApplication.isInBackground) return true;
        Thread.sleep(3000);
        return !AKApplication.isInBackground;
    }

    /**
     * Runs the post-connect pipeline in a fixed order: local load, server sync, message sync,
     * feedback sync, then the feedback or normal branch. newConnection passes appHadLogin as
     * ifNewLogin, so local data loads only while the process has not yet logged in. A failed sync
     * step returns early, which skips push registration, ping, pjsip and the version bookkeeping
     * at the end.
     */
    private void doLoadDataAndSync(XMPPConnection connection,boolean ifNewLogin){
        long startTime=System.currentTimeMillis();
        final boolean appHadLogin = AKApplication.isAppHadLogin();
        // Marks the client as online before any sync starts.
        AKApplication.setBnOffLine(false);
        ExecutorService executorService = null;
        Future<?> utilFuture = null;
        // The single-thread executor runs only group loading, which overlaps with the account
        // calls below until the join.
        if(!ifNewLogin){
            executorService = Executors.newSingleThreadExecutor();
            utilFuture = loadLocalData(executorService);
            ChannelManager.getSingleton().loadArticlesFromServer();
        }
        final boolean isLoginByFeedBack = AccountManager2.getInstance().isLoginByFeedBack();
        AccountManager2.getInstance().setLoginByFeedBack(isLoginByFeedBack, true);
        AccountManager2 accountManager = AccountManager2.getInstance();
        AccountManager2.getInstance().queryMasterDevice();
        UserManager.getInstance().addPresenceListener();
        AccountManager2.getInstance().saveLoginConfig();
        AccountManager2.getInstance().backupData();
        AccountManager2.getInstance().getUserHadOpenReadStatus();
        EnterpriseManager.getInstance().initOrganizations();
        // Waits for group loading before syncing, so syncAll starts with local groups in memory.
        // Failures are only printed, and shutdown sits in finally so the worker thread ends even
        // when get() throws.
        if (utilFuture != null && executorService != null) {
            try {
                utilFuture.get();
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
            } finally {
                executorService.shutdown();
            }
        }
        Log.debug(tag, "cost all xyz time " + (System.currentTimeMillis() - startTime));
        // Returns null when no checkpoint with this name is in progress, so the metric is sent
        // only when timing was started earlier.
        final CheckPoint checkPoint = AKCCheckPoint.endCheckActionSinglePoint(
                "CHECKPOINT_AFTERSASL_BEOFORESYNC");
        if (checkPoint != null) {
            AKCCheckPoint.aliyunLog(new HashMap<String, String>() {{
                put("t", "3");
                put("tt", checkPoint.total2() + "");
                put("l", AKCDiscoverInstance.Companion.getCurrentLocation());
            }}, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_METRIC.getValue());
        }
        //同步Server端的数据
        SyncTask syncAll = new SyncTask(() -> syncAll2(ifNewLogin),"sync-all");
        syncAll.execute();
        if(!syncAll.isSuccess()){
            Log.w(tag,"sync-all-failed");
            return;
        }
        // Reached only after the server sync succeeded.
        UserManager.getInstance().checkRequestAddFriend();
        long syncAllEndTime=System.currentTimeMillis();
        Log.i(tag, "after sync-all,time diff:" + (syncAllEndTime - startTime));
        EventBusUtils.sendEvent(new GroupRefreshEvent());
        // On a reconnect, login status 2 and a PullingEvent are published while the messages sync;
        // status is reset to 0 after the message sync.
        if(appHadLogin) {
            AccountManager2.getInstance().setLoginStatus(2);
            EventBusUtils.sendEvent(new PullingEvent());
        }
        // Message sync is skipped for a feedback login. When it runs and fails, the method returns
        // before the feedback sync and push registration.
        if(!AccountManager2.getInstance().isLoginByFeedBack()){
            SyncTask syncAllMessage = new SyncTask(()->syncSessionMessages(),"sync-all-message");
            syncAllMessage.execute();
            if(!syncAllMessage.isSuccess()){
                Log.w(tag,"sync message failed");
                return;
            }
        }
        final CheckPoint sessionCheckPoint = AKCCheckPoint.endCheckActionSinglePoint(
                "CHECKPOINT_LAUNCH_TO_SESSIONSYNC_DONE");
        if (sessionCheckPoint != null) {
            AKCCheckPoint.aliyunLog(new HashMap<String, String>() {{
                put("t", "4");
                put("tt", sessionCheckPoint.total2() + "");
                put("l", AKCDiscoverInstance.Companion.getCurrentLocation());
            }}, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_METRIC.getValue());
        }
        // needFix needs an upgrade from exactly 12280 or 12289 on a non-master device. Example:
        // old 12280 with current 12300 gives true; old 12300 gives false; an absent key reads 0
        // and gives false. The result of this task is not checked, so a failure does not stop the
        // flow.
        if(AccountManager2.getInstance().supportFeedback()){
            int newVersionCode=AKApplication.getAppVersionCode();
            int oldVersionCode=AccountManager2.getInstance().getMMKV().getInt(ActionConstants.appVersionCodeKey,0);
            boolean needFix=oldVersionCode<newVersionCode&&(oldVersionCode==12280||oldVersionCode==12289)&&!AccountManager2.getInstance().isFeedBackMaster();
            SyncTask syncFeedback = new SyncTask(()-> syncFeedbackSession2(needFix),"sync-all-feedback");
            syncFeedback.execute();
        }

        long syncMsgEndTime=System.currentTimeMillis();
        Log.i(tag, "after sync-all-msg,time diff:" + (syncMsgEndTime-syncAllEndTime));
        Log.i(tag, "send session sync finish event");
        AccountManager2.getInstance().setLoginStatus(0);
        // The feedback-login path ends here. It adds the feedback user, may open the feedback
        // chat, registers push with isRelogin true and returns, skipping resend, ping, pjsip and
        // the version-code update.
        if (AccountManager2.getInstance().isLoginByFeedBack() && AccountManager2.getInstance().supportFeedback()) {
            EventBus.getDefault().post(new DefaultTextHolder("feedback"));
            AccountManager2.getInstance().setOnline(true);
            User feedbackUser=UserManager.getInstance().loadFeedBackUser();
            UserManager.getInstance().addOneUserIntoContacters(feedbackUser);

            // The pending chat intent is null-checked before its extras are read; isClick is true
            // only when its chattype extra is "feedback".
            boolean isClick=IntentManager.getSingleton().getCurrentChatIntent() != null &&
                    "feedback".equals(IntentManager.getSingleton().getCurrentChatIntent().extras.get("message.prop.chattype"));
            Log.i(tag,"doLoadDataAndSyncAndOther isFeedback "+AccountManager2.getInstance().isFeedbackModel()+",isClick:"+isClick);
            // Clearing the current chat intent before opening the activity keeps a later connect
            // from reopening the same chat.
            if((AccountManager2.getInstance().isFeedbackModel()&&(!appHadLogin))||isClick){
                IntentManager.getSingleton().setCurrentChatIntent(null);
                AkeyChatUtils.startFeedBackActivity(AKApplication.getTopActivity(),feedbackUser.getName(),"",null);
            }
            EventBusUtils.sendEvent(new FeedbackLoginFinishEvent());
            registerPushAndNotify(connection,true);
            return;
        } else {
            // A non-master device that supports feedback keeps the feedback user in contacts; in
            // every other case that user is removed.
            if(AccountManager2.getInstance().supportFeedback()&&(!AccountManager2.getInstance().isFeedBackMaster())){
                User feedbackUser=UserManager.getInstance().loadFeedBackUser();
                UserManager.getInstance().addOneUserIntoContacters(feedbackUser);
            }else{
                UserManager.getInstance().removeFeedbackUser();
            }
        }
        AccountManager2.getInstance().updateAndInitReportBean();
        EventBusUtils.sendEvent(new SessionSyncFinishEvent());
        // A sticky event is used when the core service is not running, so a subscriber that
        // registers later still receives "start_online".
        if (AKApplication.isCoreServiceRunning()) {
            EventBusUtils.sendEvent(new ConnectionStepEvent("start_online"));
        } else {
            EventBusUtils.sendEventStick(new ConnectionStepEvent("start_online"));
        }
        ActionConstants.currentUserJid = AccountManager2.getInstance().getServer().getEnterpriseId();//这里保存了当前用户的enterpriseId
        try {
            // The zero-delay timer on the io scheduler moves the share-info friend add off this
            // thread; the catch only covers errors raised while subscribing.
            Observable.timer(0, TimeUnit.MILLISECONDS, Schedulers.io()).subscribe(KF->addFriendFromShareInfo(KF));
        } catch (Exception e) {
            AkeyChatUtils.logException(e);
        }
        // Retry counter 0 is the first attempt; initPjsip makes at most one more attempt.
        initPjsip(0);
        Log.i(tag, "callback running in thread:" + Thread.currentThread().getName());

        MessageManager.getInstance().checkLocalMessage();
        // Only on the first login, each message that checkMessageList returns for the own JID is
        // deleted. With no scheduler argument, RxJava runs this timer on its computation
        // scheduler.
        if (!appHadLogin) {
        Observable.timer(0,TimeUnit.MILLISECONDS).subscribe(new ApiObserver<Long>() {
                    @Override
                    public void onNext(Long a){
                        long timeStart = System.currentTimeMillis();
                        Iterable<ChatMessage> list = MessageManager.getInstance().checkMessageList(UserManager.getInstance().getUserMe().getJID());
                        for (IMMessage msg : list) {
                            MessageManager.getInstance().delMessageByUniqueId(msg.getUniqueId());
                        }
                        Log.i(tag, "check time is " + (System.currentTimeMillis() - timeStart));
                    }
                });
        }

        // Normal path registers push with isRelogin false; PushRegisterEvent is sent only on a
        // reconnect.
        registerPush(connection);
        if(appHadLogin) {EventBusUtils.sendEvent(new PushRegisterEvent());}

        ReOperationManager.getIntance().startReOperationList();//开启重发
            EventBusUtils.sendEvent(new CircleRefreshEvent());//加载完联系人后再刷新交流圈
            // Ping starts only after sync, so keep-alive traffic does not begin before the session
            // is ready.
            XMPPConnectionManager.Companion.getInstance().startPing(30); //连接成功后再启动ping，保持心跳

        // The stored version code is read again here, before it is overwritten at the end of this
        // method.
        int oldCode=accountManager.getMMKV().getInt(ActionConstants.appVersionCodeKey,0);
        Log.i(tag,"xyzq app old version is "+oldCode);
        // Example: sharing the number is allowed, the account is not signed, the stored code 12000
        // is below the current code and the version string starts with "2.6.3"; showPhoneNumber is
        // then set to "false" and pushed with update type 16.
        if (AccountManager2.getInstance().isAllowShowNumberToFriendByUser() &&
                (accountManager.isSign()||(oldCode<AKApplication.getAppVersionCode()&&accountManager.getVersion().startsWith("2.6.3")))) {
            Log.i(tag, "update UPDATE_SHOW_PHONE_SWITCH ,reason is " + AccountManager2.getInstance()
                    .isAllowShowNumberToFriendByUser() + "," + accountManager.isSign()+","
            +accountManager.getVersion());
            User um = UserManager.getInstance().getUserMe();
            um.setShowPhoneNumber("false");
            UserManager.getInstance().updateUserPublicInfo(um, 16,
                    null);
        }
        // Storing the current version code makes this check and needFix see the new code on the
        // next connect, so each fires at most once per upgrade.
        accountManager.getMMKV().putInt(ActionConstants.appVersionCodeKey,AKApplication.getAppVersionCode());
        // Sticky, so a subscriber registered after this point still receives TransformTableEvent.
        EventBusUtils.sendEventStick(new TransformTableEvent());
    }

    /**
     * Schedules KeepLiveReceiver to fire 5 s after now and then every 5 s on the elapsed-realtime
     * clock, waking the device. On M and later the PendingIntent also carries FLAG_IMMUTABLE,
     * which newer Android releases require. Any exception is logged and not rethrown.
     */
    private void initKeepAliveAlarm() {
        try {

            AlarmManager alarmMgr = (AlarmManager) BroadcastHelper.get().getSystemService(Context.ALARM_SERVICE);
            if (null == alarmMgr) {
                Log.w(tag, "alar mgr is null");
                return;
            }
            Intent start = new Intent(BroadcastHelper.get(), KeepLiveReceiver.class);
            PendingIntent alarmIntent = PendingIntent.getBroadcast(BroadcastHelper.get(), 0, start, android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ?
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
            long triggerTime = SystemClock.elapsedRealtime() + 5 * 1000;
            // Cancels any earlier alarm for the same broadcast (request code 0, same target), so
            // repeated calls replace the alarm instead of adding another.
            alarmMgr.cancel(alarmIntent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmMgr.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, alarmIntent);
            }
            alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, 5 * 1000, alarmIntent);

        } catch (Exception e) {
            Log.e(tag, "initKeepAliveAlarm alarmMgr set error , " + e.getMessage());
        }
        Log.debug(tag, "initKeepAliveAlarm success");
    }

    /**
     * Loads local state in a fixed order: privacy, security and server config, ABKey scan,
     * friends, then sessions and strangers unless this is a feedback login, then roles and
     * emoticons. Group loading goes to the given executor, and its Future is returned for the
     * caller to join. LocalDataEvent is posted before that Future completes, so subscribers cannot
     * assume groups are loaded.
     */
    private Future<?> loadLocalData(ExecutorService executorService) {
        long loadStartTime = System.currentTimeMillis();

        //加载隐私设置
        AccountManager2.getInstance().loadPrivacyConfig();

        //加载安全设置（密码锁）
        AccountManager2.getInstance().loadSecurityConfig();

        //加载原有账号下的服务器地址
        AccountManager2.getInstance().loadServersFromDB();

        //检查ABkey 扫描状态
        if (AccountManager2.getInstance().isSupportABKey() && AccountManager2.getInstance().isScanABKey()) {
            AKeyManager.getInstance().scanABKeyTest();
        }
        //加载Contactor表数据
        UserManager.getInstance().initLocalFriends();
        long friendsLoadedTime = System.currentTimeMillis();
        Log.i(tag, "load local contacters ,time diff:" + (friendsLoadedTime - loadStartTime));
        // Runs after initLocalFriends, so the key match sees the contacts loaded from the local
        // table.
        AKeyManager.getInstance().matchASKey();
        if (!AccountManager2.getInstance().isLoginByFeedBack()) {
            //加载session表数据
            MessageManager.getInstance().initTempSessionData();
            UserManager.getInstance().initLocalStrangers();
        }
        //加载角色
        RoleManager.getInstance().initLocalRoles();
        //获取表情列表
        EmoticonManager.Companion.getInstance().initlize();
        long strangersLoadedTime = System.currentTimeMillis();
        Log.i(tag, "load local strangers ,time diff:" + (strangersLoadedTime - friendsLoadedTime));

        // The only work submitted to the executor; doLoadDataAndSync joins it before syncing.
        Future<?> future = executorService.submit(() -> {
            initLocalGroups();
        });

        long loadEndTime = System.currentTimeMillis();
        Log.i(tag, "load local data ,time diff:" + (loadEndTime - loadStartTime));

        EventBusUtils.sendEvent(new LocalDataEvent());
        // From here on isAppHadLogin is true, so later newConnection calls skip initDatabase and
        // this method.
        AKApplication.setAppHadLogin(true);
        ChannelManager.getSingleton().init();
        BotManager.getSingleton().init();
        //尝试初始化AkeyChat管理的表情。
        ExpressionUtils.initAKEmotionData();
        //加载第一阶段渲染所需要的基本数据
        AccountManager2.getInstance().loadSimpleData();

        // Message updates and per-session counts run on the io scheduler and are not awaited, so
        // they may finish after sync starts.
        Observable.timer(0, TimeUnit.MILLISECONDS,Schedulers.io()).subscribe(new ApiObserver<Long>() {
            @Override
            public void onNext(Long aLong) {
                //更新login后的本地数据
                MessageManager.getInstance().updateMessagesByLogin();
                MessageManager.getInstance().countDataBySession();
            }
        });
        return future;
    }

    /**
     * Wraps the sync in the int-returning lambda that SyncTask runs.
     */
    private static int syncAll2(boolean newLogin) {
        return SyncManager.getSingleton().syncAll(newLogin);
    }

    /**
     * Syncs sessions with true as the argument, again as a SyncTask lambda.
     */
    private static int syncSessionMessages(){
        return SessionManager.getInstance().syncSession(true);
    }

    /**
     * isBug receives needFix from doLoadDataAndSync.
     */
    private static int syncFeedbackSession2(boolean isBug){
        return SessionManager.getInstance().syncFeedbackSession(isBug);
    }

    /**
     * The Long is the timer's emitted value and is ignored; it exists so the method matches the
     * subscriber's signature.
     */
    private static void addFriendFromShareInfo(Long aLong) throws Exception {
        AkeyChatUtils.addFriendFromShareInfo();
    }


    //加载本地save过有过的group

    private void initLocalGroups() {
        // Runs on the executor thread from loadLocalData; for a feedback login it only logs the
        // elapsed time.
        long groupLoadStartTime = System.currentTimeMillis();
        boolean isLoginByFeedback = AccountManager2.getInstance().isLoginByFeedBack();
        if (!isLoginByFeedback) {
            GroupManager.getInstance().initGroupLocal();
        }
        Log.i(tag, "init local groups ,time diff:" + (System.currentTimeMillis() - groupLoadStartTime));
    }

    /**
     * SyncTask body for the key-bundle query; newConnection stops when this step fails.
     */
    private static int queryKeyBundle() {
        return AKeyManager.getInstance().queryMyKeyBundle();
    }

    /**
     * Runs on an io thread. It returns early during an active call, waits until the app stays in
     * the background, checks for a call again, then stops the foreground task if the last VoIP
     * message is absent or old enough. Example: current time 100000, timestamp 40000, threshold
     * 60000 gives a difference of 60000 ≥ 60000, so it stops. A non-numeric timestamp makes
     * parseLong throw out of this method.
     */
    private Object autoStopFrontTask(ChatMessage chatMessage, String s) throws Exception {
        if(VoIpManager.getInstance().getmCurrentCall() != null) return s;
        while (waitWhileInBackground()) {

        }
        if(VoIpManager.getInstance().getmCurrentCall() != null) return s;

        boolean isStop = chatMessage != null ?
                ((DateUtils.getRightTime() - Long.parseLong(chatMessage.getTimestamp())) >= AKCAppConfiguration.INSTANCE.stopFrontTaskTime()) :
                true;
        if (isStop) {
            Log.i(tag, "auto stop front task");
            // These flags are set before the kill broadcast; newConnection checks
            // isHadAutoCloseFrontTask so the auto-stop is not scheduled again.
            AccountManager2.getInstance().setOpenForeground(false);
            AccountManager2.getInstance().setHadStartForeground(false);
            AccountManager2.getInstance().setHadAutoCloseFrontTask(true);
            context.sendBroadcast(new Intent(AKCoreService.killSelfAction));
        }
        return s;
    }

    /**
     * 初始化数据库，在 loadData 之前进行
     */
    private void initDatabase() {
        // Must run before any manager touches the database. Every manager below gets the same
        // helper, which is built from the old and current username. On SQLiteFullException it
        // clears the do-login flag, posts LoginResultEvent 910 with the no-space message and
        // rethrows, so newConnection stops. The finally block sends the checkpoint metric even
        // when it fails.
        AKCCheckPoint.initCheckActionSinglePoint("CHECKPOINT_INITDB");
        String userName = AccountManager2.getInstance().getUsername();
        String oldUserName = AccountManager2.getInstance().getOldUsername();
        DatabaseHelper.initDBHelper(context, oldUserName, userName, 104);
        DatabaseHelper dbHelper = DatabaseHelper.getDataBaseHelper();
        try {
            UserManager.getInstance().initDbhelper(dbHelper);
            GroupManager.getInstance().initDbHelper(dbHelper);
            NoticeManager.getInstance().init(dbHelper);
            MessageManager.getInstance().init(context, dbHelper);

            SessionManager.getInstance().init(dbHelper);
            AccountManager2.getInstance().initDBHelper(dbHelper);
            ManagerRegistry.Companion.getInstance().initDbhelper(dbHelper);
        } catch (SQLiteFullException e) {
            XMPPConnectionManager.Companion.getInstance().setDoLogin(false);
            EventBusUtils.sendEvent(new LoginResultEvent(910, StringUtils.getStrByResId(R.string.sdcard_no_enough_space)));
            throw e;
        } finally {
            final CheckPoint checkPoint = AKCCheckPoint.endCheckActionSinglePoint(
                    "CHECKPOINT_INITDB");
            if (checkPoint != null) {
                AKCCheckPoint.aliyunLog(new HashMap<String, String>() {{
                    put("t", "1");
                    put("tt", checkPoint.total2() + "");
                }}, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_METRIC.getValue());
            }
        }
    }

    /**
     * 往服务器注册push信息.
     *
     * @param connection xmpp连接对象
     */
    private void registerPush(XMPPConnection connection){
        registerPushAndNotify(connection,false);
    }
    /**
     * Asks the push manager to register if needed, then sends an "add" PushStanza on this
     * connection. Any exception is printed and logged, so a push failure never interrupts login.
     */
    private void registerPushAndNotify(XMPPConnection connection,boolean isRelogin) {
        try {
            AKPushManager.PushManagerHolder.getInstance().maybeRegisterPushToServer(isRelogin);
            connection.sendStanza(new PushStanza("add"));
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(tag, "add push error");
        }
    }

    @SuppressLint("CheckResult")
    private void initPjsip(int  retry){
        Log.i(tag,"start pjsip");
        try {
            Observable.just(retry).map(new Function<Integer, Integer>() {
                @Override
                public Integer apply(Integer s) throws Exception {
                    VoIpManager.getInstance().init(BroadcastHelper.get());
                    return s;
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ApiObserver<Integer>() {
                        @Override
                        public void onError(Throwable e) {
                            Log.i(tag,"init pjsip failed ,error is "+e.getMessage());
                            if(retry==0) {
                                initPjsip(1);
                            }
                        }

                        @Override
                        public void onNext(Integer integer) {
                            Log.i(tag,"init pjsip end "+integer);
                        }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Entry point for each new connection; it chooses between the full pipeline and the background
     * deferral below.
     */
    @Override
    public void newConnection(XMPPConnection connection) {
        // The branches are checked in order and only the first match logs a login-type metric; a
        // reconnect (appHadLogin) logs none.
        AccountManager2.getInstance().setBoxOffLine(false);
        boolean appHadLogin = AKApplication.isAppHadLogin();
        try {
            if (appHadLogin) {
            } else if (AccountManager2.getInstance().isLoginByFeedBack()) {
                AKCCheckPoint.aliyunLog(new HashMap<String, String>() {{
                    put("e", "7");
                    put("res", "0");
                }}, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_LOGIN_TYPE.getValue());
            } else if (!TextUtils.isEmpty(AccountManager2.getInstance().oneKeyLoginToken) && AccountManager2.getInstance().isOneKeyLogin()) {
                AKCCheckPoint.aliyunLog(new HashMap<String, String>() {{
                    put("e", "1");
                    put("res", "0");
                }}, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_LOGIN_TYPE.getValue());
            } else if (AccountManager2.getInstance().getLoginCategory() == 1) {
                AKCCheckPoint.aliyunLog(new HashMap<String, String>() {{
                    put("e", "5");
                    put("res", "0");
                }}, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_LOGIN_TYPE.getValue());
            } else if (AccountManager2.getInstance().getLoginCategory() == 2) {
                AKCCheckPoint.aliyunLog(new HashMap<String, String>() {{
                    put("e", "6");
                    put("res", "0");
                }}, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_LOGIN_TYPE.getValue());
            } else if (AccountManager2.getInstance().getLoginCategory() == 3) {
                AKCCheckPoint.aliyunLog(new HashMap<String, String>() {{
                    put("e", "3");
                    put("res", "0");
                }}, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_LOGIN_TYPE.getValue());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Translation-log and tips caches are cleared on every connect, so nothing from the
        // previous session carries over.
        MessageManager.getInstance().getTranslateContentLogMap().clear();
        SessionManager.getInstance().clearTipsMap();
        // The one-key token is cleared after the metric read it, so the next connect is not
        // counted as a one-key login again.
        AccountManager2.getInstance().oneKeyLoginToken = "";

        // The database opens only before the first login; later connects reuse the helper.
        if (!appHadLogin) {
            initDatabase();
        }
        // Sync runs when the app is in the foreground, sync is forced, leaving is not allowed, or
        // canLeave is ignored. Example: background, not forced, canLeave true and not ignored goes
        // to the else branch and defers. Both flags are reset because this run covers any sync
        // that was dropped earlier.
        if (!AKApplication.isInBackground || AKApplication.forceSyncOnConnect || !AKCAppConfiguration.INSTANCE.canLeave() ||
                AccountManager2.getInstance().isIgnoreCanLeave()){
            AKApplication.forceSyncOnConnect = false;
            AKApplication.syncDroppedInBackground = false;
            if(AKApplication.isInBackground){
                EventBusUtils.sendEvent(new BackTimeEvent(false,AKCAppConfiguration.INSTANCE.leaveTime()));
            }
            if (AKCCheckPoint.isChecking("CHECKPOINT_LOGIN") != null) {
                AKCCheckPoint.actionPointStart("CHECKPOINT_LOGIN",
                        "per");
            }

            // The key bundle must be fetched first; on failure the method returns before license
            // loading and data sync.
            SyncTask querySyncKey = new SyncTask(()-> queryKeyBundle(),"query-key-bundle");
            querySyncKey.execute();
            if(!querySyncKey.isSuccess()){
                Log.w(tag,"query-key-bundle failed");
                return;
            }
            AccountManager2.getInstance().loadLicenseInfoFromServer();
            if (AKCCheckPoint.isChecking("CHECKPOINT_LOGIN") != null) {
                AKCCheckPoint.actionPointEnd("CHECKPOINT_LOGIN",
                        "per");
            }

            // The avatar upload for sign-up is started before the data load.
            if(AccountManager2.getInstance().isSignUp()){
                uploadAvatarBeforeSignUp(connection,appHadLogin);
            }
            doLoadDataAndSync(connection,appHadLogin);

            //登陆之进行语音电话的判定和操作。此处进行语音电话的操作。
            if (AKApplication.launchedForVoip || (appHadLogin && AKApplication.isMainActivityExist())) {
                MessageManager.getInstance().chechkCurrentVoipMessage(BroadcastHelper.get());
            }
            AccountManager2.getInstance().queryRemoteServerStatus();
            XMPPConnectionManager.Companion.setmVerifyCode("");
            AccountManager2.getInstance().uploadBlackListToServer(null);

            // Only on Android O and later, when launched for VoIP and not yet auto-closed. isStop
            // is worked out here and again inside autoStopFrontTask after the background wait.
            if (AKApplication.launchedForVoip && (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) &&
                        !AccountManager2.getInstance().isHadAutoCloseFrontTask()) {
                try {
                    ChatMessage chatMessage = MessageManager.getInstance().getLastVoipMessage();
                    boolean isStop = (chatMessage != null ? ((DateUtils.getRightTime() - Long.parseLong(chatMessage.getTimestamp())) >= AKCAppConfiguration.INSTANCE.stopFrontTaskTime()) : true);
                    if (isStop && AccountManager2.getInstance().isHadStartForeground()) {
                        Observable.just("").map(s -> autoStopFrontTask(chatMessage, s)).subscribeOn(Schedulers.io())
                                .subscribe();
                    }

                } catch (Exception e) {
                    AkeyChatUtils.logException(e);
                }
            }
        } else {
            // Deferred path: the keep-alive alarm is armed and syncDroppedInBackground records
            // that this connect skipped syncing; only push registration is refreshed.
            initKeepAliveAlarm();
            AKApplication.syncDroppedInBackground = true;
            AKPushManager.PushManagerHolder.getInstance().maybeRegisterPushToServer();
            Log.i(tag, "back connect,drop sync");
        }
    }

    /**
     * Returns at once unless both temporary avatar paths are valid. The two files upload together,
     * and the callback tells them apart by fileKey: "numorder_1" sets the original URL and
     * "numorder_2" sets the thumbnail. Only the thumbnail branch deletes both temporary files and
     * pushes the profile with update type 1.
     */
    private void uploadAvatarBeforeSignUp(XMPPConnection connection,boolean appHadLogin) {
        final User um = UserManager.getInstance().getUserMe();
        String tmpOriginAvatarPath = FileUtil.getAvatarTempImageNameBeforeSignUp();
        String tmpThumbAvatarPath = FileUtil.getAvatarTempImageNameForThumbBeforeSignUp();
        if (!FileUtil.checkPathValid(tmpOriginAvatarPath)
                || !FileUtil.checkPathValid(tmpThumbAvatarPath))
            return;
        Uri[] uriArray = {Uri.fromFile(new File(tmpOriginAvatarPath)),
                Uri.fromFile(new File(tmpThumbAvatarPath))};
        Uploader u = new Uploader(BroadcastHelper.get(), uriArray, new UploadCallback() {
            @Override
            public void onFailure(Exception e) {
                // A failed upload is only logged; the temporary files stay because they are
                // deleted only in the thumbnail success branch.
                if (null != e)
                    e.printStackTrace();
                Log.w(tag, "oops terrible");
            }

            @Override
            public void onProcess(long uploaded, long total) {
                Log.i(tag, "onProgress......");
            }

            @Override
            public void onSuccess(String fileKey, String remoteUrl) {
                // The remote URL passes through GlideImageManager.getRealUrl before it is stored
                // on the user.
                String newUrl = GlideImageManager.getInstance().getRealUrl(remoteUrl);
                if (fileKey != null) {
                    if (fileKey.equals("numorder_1")) {
                        um.setHeadImgOrignal(newUrl);
                        Log.i(tag, "get uplaod avatarUrl origin url:" + newUrl);

                    } else if (fileKey.equals("numorder_2")) {
                        Log.i(tag, "get uplaod avatarUrl thumb url:" + newUrl);
                        um.setHeadImgThumb(newUrl);
                        FileUtil.deleteFile(tmpOriginAvatarPath);
                        FileUtil.deleteFile(tmpThumbAvatarPath);
                        UserManager.getInstance().updateUserPublicInfo(um, 1, null);
                    }
                }

            }
        });
        u.exec();
    }


}
