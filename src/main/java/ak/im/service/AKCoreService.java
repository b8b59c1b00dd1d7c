package ak.im.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.RemoteException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ak.im.event.LocalDataEvent;
import ak.im.listener.AKConnectedListener;
import ak.im.event.LoginType;
import ak.im.event.SubjectHolder;
import ak.im.event.SwitchHolder;
import ak.im.res.BroadcastHelper;
import ak.im.sdk.manager.UnstableChatManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.utils.EventBusUtils;
import ak.im.utils.Log;

/**
 * The core service of the app: it holds the XMPP session while the app runs. A login chosen on the
 * login screen (a LoginType event, posted once discovery has found the server) is carried out here,
 * off the main thread; once the local data of the account is loaded the launcher is told to switch
 * to the main screen. Screens bind to it for the unstable (one-off) chat.
 */
public class AKCoreService extends Service {
    private static final String TAG = "AKCoreService";
    /** Broadcast that stops the service and the process, e.g. after a stale VoIP start. */
    public static final String killSelfAction = "ak.im.action.core_service_kill_self";
    public static volatile boolean serviceAlive = false;

    private final BroadcastReceiver killReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "kill self");
            stopSelf();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    };

    private final ConnectionService.CoreServiceStub binder = new ConnectionService.CoreServiceStub() {
        @Override
        public void unstablechat_accept(String from, String to, String chatId) throws RemoteException {
            UnstableChatManager.getIntance().sendUnstableChatOperation("accept", from, to, chatId);
        }

        @Override
        public void unstablechat_heart(String from, String to, String chatId) throws RemoteException {
            UnstableChatManager.getIntance().sendUnstableChatOperation("heart", from, to, chatId);
        }

        @Override
        public void unstablechat_hangup(String from, String to, String chatId) throws RemoteException {
            UnstableChatManager.getIntance().sendUnstableChatOperation("hangup", from, to, chatId);
        }

        @Override
        public void unstablechat_destroy(String from, String to, String chatId) throws RemoteException {
            UnstableChatManager.getIntance().sendUnstableChatOperation("destroy", from, to, chatId);
        }

        @Override
        public void unstablechat_config(String from, String to, String chatId) throws RemoteException {
            UnstableChatManager.getIntance().sendUnstableChatOperation("config", from, to, chatId);
        }

        @Override
        public void unstablechat_invite(String from, String to, String chatId) throws RemoteException {
            UnstableChatManager.getIntance().sendUnstableChatOperation("invite", from, to, chatId);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        BroadcastHelper.getInstance().init(getApplicationContext());
        serviceAlive = true;
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(killReceiver, new IntentFilter(killSelfAction), Context.RECEIVER_NOT_EXPORTED);
        } else {
            // below 33 a receiver is exported; the permission (signature, held by the app itself) keeps other apps out
            registerReceiver(killReceiver, new IntentFilter(killSelfAction), getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
        XMPPConnectionManager.Companion.getInstance().addConnectionListener(new AKConnectedListener(getApplicationContext()));
        Log.i(TAG, "core service created");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        serviceAlive = true;
        Log.i(TAG, "start core service," + (intent == null ? "" : intent.getStringExtra("launch-mode")));
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        serviceAlive = false;
        EventBus.getDefault().unregister(this);
        try {
            unregisterReceiver(killReceiver);
        } catch (Exception e) {
            Log.w(TAG, "receiver not registered");
        }
        super.onDestroy();
    }

    /** Logs in once the login screen has found the server. */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(LoginType loginType) {
        XMPPConnectionManager.Companion.getInstance().login(loginType);
    }

    /**
     * A push arrived while the service runs: a session that went away is brought back, so its messages come in.
     * The main screen asks for a restart that checks the login again.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(SubjectHolder holder) {
        XMPPConnectionManager manager = XMPPConnectionManager.Companion.getInstance();
        if ("onNotificationMessageArrived".equals(holder.subject) && manager.getConnection() != null && !manager.isEffective()) {
            manager.reconnect(false);
        } else if (holder.subject.startsWith("restart-check-login") && ak.application.AKApplication.getTopActivity() != null) {
            // the main screen's "search again" (certificate error) and "recover account": the app starts again at its
            // launcher, which checks the login
            new app.im.task.ExitMixinTask(ak.application.AKApplication.getTopActivity(), 8, true).start();
        }
    }

    /** A red packet the wallet took goes out as a message of the chat it was sent from. */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(app.redpacket.SendRedPacketEvent event) {
        ak.im.sdk.manager.MessageManager.saveAndSendMessages(java.util.Collections.singletonList(event.getChatMessage())).subscribe(ok -> { }, Throwable::printStackTrace);
    }

    /** The owner hands a group over (UserListActivity): the outcome goes back as a ContactPair (result, member). */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(ak.im.event.GroupOwnerTransferEvent event) {
        EventBusUtils.sendEvent(new ak.im.event.ContactPair(ak.im.sdk.manager.GroupManager.getInstance()
                .transferGroupOwner(event.groupSimpleName, event.newOwner), event.newOwner));
    }

    /** The local data of the account is loaded: the launcher may switch to the main screen. */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onEvent(LocalDataEvent event) {
        EventBusUtils.sendEvent(new SwitchHolder(true));
    }
}
