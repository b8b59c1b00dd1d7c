package ak.im.sdk.manager;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import ak.im.module.ChatMessage;
import ak.im.module.User;
import ak.im.service.ConnectionService;
import ak.im.ui.activity.NewUnStableChatActivity;
import ak.im.utils.Log;

/**
 * The unstable (one-off) chat: a chat between two users that lives only while both keep it open.
 * Its control operations (invite, accept, heart beat, config, hang up, destroy) travel as control
 * messages carrying the chat id and its owner, the user who opened it. Its messages are kept only in
 * memory, for as long as the chat lives. A config carries the burn time chosen by its sender and the
 * time it was chosen; the later choice of the two sides wins.
 */
public class UnstableChatManager {
    private static final String TAG = "UnstableChatManager";
    /** The format of the config times; both sides must use it. */
    private static final String CONFIG_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss SSS ZZZ";
    private static final UnstableChatManager instance = new UnstableChatManager();

    private volatile String mActiveUnstableChatID;
    private volatile String mActiveUnstableChatJID;
    private volatile String owner;
    private volatile boolean accepted;
    private volatile boolean isOver;

    /** The burn times (seconds as text, "0" = off) chosen here and by the other side, and the one in force. */
    private volatile String mSendSetTime;
    private volatile String mRecvSetTime;
    private volatile String mCurrSetTime;
    private volatile String mSendConfigTime;
    private volatile String mRecvConfigTime;
    private volatile int current_select;
    private volatile int timer_set;
    private volatile long mLastActiveMsgTime;

    private final List<ChatMessage> messages = new ArrayList<>();
    private Timer checkTimer;
    private MediaPlayer ringPlayer;

    public static UnstableChatManager getIntance() {
        return instance;
    }

    public String getmActiveUnstableChatID() {
        return mActiveUnstableChatID;
    }

    public String getmActiveUnstableChatJID() {
        return mActiveUnstableChatJID;
    }

    /** The owner (opener) of the chat between the two users: the key of its session. */
    public String getUnstableChatOwner(String myJid, String remoteJid) {
        return owner != null ? owner : myJid;
    }

    /** Whether the chat with remoteJid is the active one. */
    public boolean hasActiveUnstableChat(String myJid, String remoteJid) {
        return mActiveUnstableChatID != null && remoteJid != null && remoteJid.equals(mActiveUnstableChatJID);
    }

    public boolean isAccepted() {
        return accepted;
    }

    public void setAccepted(boolean accepted) {
        this.accepted = accepted;
    }

    public void setIsOver(boolean over) {
        this.isOver = over;
    }

    public String getmSendConfigTime() {
        return mSendConfigTime;
    }

    public String getmRecvConfigTime() {
        return mRecvConfigTime;
    }

    public String getmRecvSetTime() {
        return mRecvSetTime;
    }

    public String getmCurrSetTime() {
        return mCurrSetTime;
    }

    /** The burn time chosen here; it is in force until the other side chooses later. */
    public void setmSendSetTime(String time) {
        mSendSetTime = time;
        mSendConfigTime = new SimpleDateFormat(CONFIG_TIME_FORMAT, Locale.US).format(new Date());
        mCurrSetTime = time;
    }

    /** The burn time the other side chose at configTime (in CONFIG_TIME_FORMAT), from its config. */
    public void setRecvSetTime(String time, String configTime) {
        mRecvSetTime = time;
        mRecvConfigTime = configTime;
        mCurrSetTime = time;
    }

    public int getCurrent_select() {
        return current_select;
    }

    public void setCurrent_select(int index) {
        current_select = index;
    }

    public void setTimer_set(int seconds) {
        timer_set = seconds;
    }

    public void setmLastActiveMsgTime(long time) {
        mLastActiveMsgTime = time;
    }

    /**
     * Starts the check of the chat's burn time: once no message came for timer_set seconds the chat
     * is over and is destroyed on both sides. The player is the ring of the invitation.
     */
    public synchronized void startmCheckTime(MediaPlayer player) {
        ringPlayer = player;
        if (mLastActiveMsgTime == 0) mLastActiveMsgTime = System.currentTimeMillis();
        if (checkTimer != null) checkTimer.cancel();
        checkTimer = new Timer("unstable-check");
        checkTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                int seconds = timer_set;
                if (isOver || seconds <= 0 || mActiveUnstableChatID == null) return;
                if (System.currentTimeMillis() - mLastActiveMsgTime > seconds * 1000L) {
                    isOver = true;
                    String me = UserManager.getInstance().getUserMe().getJID();
                    Log.i(TAG, "unstable chat " + mActiveUnstableChatID + " burnt after " + seconds + "s");
                    sendUnstableChatOperation("destroy", me, mActiveUnstableChatJID, mActiveUnstableChatID);
                }
            }
        }, 1000, 1000);
    }

    /** Stops the ring of the invitation. */
    public synchronized void stopRing() {
        if (ringPlayer == null) return;
        try {
            if (ringPlayer.isPlaying()) ringPlayer.stop();
        } catch (IllegalStateException e) {
            Log.w(TAG, "ring not stopped," + e.getMessage());
        }
    }

    /** Opens a new unstable chat with the user: the invitation goes out and the chat screen opens. */
    public void createUnstableChat(User user, Activity activity, ConnectionService service) {
        if (user == null || service == null) return;
        String me = UserManager.getInstance().getUserMe().getJID();
        String chatId = UUID.randomUUID().toString();
        try {
            service.unstablechat_invite(me, user.getJID(), chatId);
        } catch (Exception e) {
            Log.w(TAG, "invite failed," + e.getMessage());
            return;
        }
        accepted = false;
        isOver = false;
        Intent intent = new Intent(activity, NewUnStableChatActivity.class);
        intent.putExtra("message.prop.chattype", "unstable");
        intent.putExtra("unstable.key", getUnstableChatOwner(me, user.getJID()));
        intent.putExtra("aim_user", user.getJID());
        activity.startActivity(intent);
    }

    /**
     * An operation of the other side's chat chatId arrived: an invitation rings on the incoming call screen; the
     * operations of the chat in course (with that user) answer it: accept and heart beat keep it alive, a config
     * brings the other side's burn time (setTime, chosen at configTime) to the open chat when it is the later choice,
     * a hang-up or destroy ends it (the call screen tells how, the chat screen closes).
     */
    public void onOperation(String op, String from, String chatId, String chatOwner, String setTime, String configTime) {
        if (chatId == null) return;
        if ("invite".equals(op)) {
            mActiveUnstableChatID = chatId;
            mActiveUnstableChatJID = from;
            owner = chatOwner;
            accepted = false;
            isOver = false;
            mLastActiveMsgTime = 0;
            showCallScreen(from, "callstate_recvinvite", chatId);
            return;
        }
        if (!chatId.equalsIgnoreCase(mActiveUnstableChatID) || !from.equals(mActiveUnstableChatJID)) return;
        mLastActiveMsgTime = System.currentTimeMillis();
        if ("accept".equals(op)) {
            accepted = true;
        } else if ("config".equals(op) && setTime != null) {
            if (chosenBefore(configTime, mSendConfigTime)) {
                mRecvSetTime = setTime; // this side chose later: its time stays in force
                mRecvConfigTime = configTime;
                return;
            }
            setRecvSetTime(setTime, configTime);
            ak.application.AKApplication.appContext.sendBroadcast(new Intent(ak.im.res.ActionConstants.ACTION_UNSTABLE_TIME_CHANGED));
        } else if ("hangup".equals(op) || "destroy".equals(op)) {
            String state = accepted ? "callstate_recvcancle" : "callstate_recvrefuse";
            mActiveUnstableChatID = null;
            mActiveUnstableChatJID = null;
            owner = null;
            accepted = false;
            isOver = true;
            synchronized (this) {
                if (checkTimer != null) checkTimer.cancel();
                checkTimer = null;
            }
            deleteAllUnstableMessage();
            ak.im.utils.EventBusUtils.sendEvent(new ak.im.event.UnstableChatEndedEvent());
            showCallScreen(from, state, chatId);
        }
    }

    /** Whether time a was chosen before time b (both in CONFIG_TIME_FORMAT); false when either is missing. */
    private static boolean chosenBefore(String a, String b) {
        if (a == null || b == null) return false;
        SimpleDateFormat f = new SimpleDateFormat(CONFIG_TIME_FORMAT, Locale.US);
        try {
            return f.parse(a).before(f.parse(b));
        } catch (java.text.ParseException e) {
            return false;
        }
    }

    private void showCallScreen(String from, String state, String chatId) {
        Intent intent = new Intent(ak.application.AKApplication.appContext, ak.im.ui.activity.UnStableInCallScreen.class);
        intent.putExtra("unstablecallinfo_key", new ak.im.module.UnStableCallInfo(from, state, chatId));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        ak.application.AKApplication.appContext.startActivity(intent);
    }

    /** Sends one control operation of the chat chatId from one user to the other. */
    public void sendUnstableChatOperation(String op, String from, String to, String chatId) {
        XMPPConnection conn = XMPPConnectionManager.Companion.getInstance().getConnection();
        if (conn == null || to == null) return;
        if ("invite".equals(op)) {
            mActiveUnstableChatID = chatId;
            mActiveUnstableChatJID = to;
            owner = from;
            mLastActiveMsgTime = 0;
        }
        try {
            Message m = new Message(UserManager.getEntityJid(to), Message.Type.chat);
            MessageManager.addProperty(m, "message.prop.type", "message.prop.type.ctrl");
            MessageManager.addProperty(m, "message.prop.ctrl.msgtype", "unstablechat_" + op);
            MessageManager.addProperty(m, "message.prop.chattype", "unstable");
            MessageManager.addProperty(m, "message.prop.unstable.sessionid", chatId);
            MessageManager.addProperty(m, "message.prop.unstablechatowner", owner);
            if ("config".equals(op)) {
                MessageManager.addProperty(m, "message.prop.unstable.settime", mSendSetTime);
                MessageManager.addProperty(m, "message.prop.unstable.configtime", mSendConfigTime);
            }
            conn.sendStanza(m);
        } catch (Exception e) {
            Log.w(TAG, "unstable chat " + op + " not sent," + e.getMessage());
            if ("accept".equals(op)) return;
        }
        if ("accept".equals(op)) { // the call screen closes, the chat opens on this side too
            showCallScreen(to, "callstate_sendaccept_ok", chatId);
            Intent intent = new Intent(ak.application.AKApplication.appContext, NewUnStableChatActivity.class);
            intent.putExtra("message.prop.chattype", "unstable");
            intent.putExtra("unstable.key", owner);
            intent.putExtra("aim_user", to);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ak.application.AKApplication.appContext.startActivity(intent);
        }
        if ("hangup".equals(op) || "destroy".equals(op)) {
            mActiveUnstableChatID = null;
            mActiveUnstableChatJID = null;
            owner = null;
            accepted = false;
            synchronized (this) {
                if (checkTimer != null) checkTimer.cancel();
                checkTimer = null;
            }
            deleteAllUnstableMessage();
        }
    }

    // ---------------------------------------------------------------- the chat's messages (memory only)

    /** Keeps a message of the chat; returns its number in the chat. */
    public long saveUnstableMessage(ChatMessage message) {
        synchronized (messages) {
            messages.add(message);
            mLastActiveMsgTime = System.currentTimeMillis();
            return messages.size();
        }
    }

    public List<ChatMessage> getUnStableMessageList() {
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }

    public ChatMessage getUnstableMessageByUniqueID(String uniqueId) {
        synchronized (messages) {
            for (ChatMessage m : messages) {
                if (uniqueId != null && uniqueId.equals(m.getUniqueId())) return m;
            }
        }
        return null;
    }

    /** Replaces the kept message of the same unique id. */
    public void updateUnStableIMMessage(ChatMessage message) {
        synchronized (messages) {
            for (int i = 0; i < messages.size(); i++) {
                if (messages.get(i).getUniqueId() != null && messages.get(i).getUniqueId().equals(message.getUniqueId())) {
                    messages.set(i, message);
                    return;
                }
            }
        }
    }

    public String getReadStatusByUniqueID(String uniqueId) {
        ChatMessage m = getUnstableMessageByUniqueID(uniqueId);
        return m == null ? null : m.getReadStatus();
    }

    public void updateReadStatusByUniqueID(String uniqueId, String status) {
        ChatMessage m = getUnstableMessageByUniqueID(uniqueId);
        if (m != null) m.setReadStatus(status);
    }

    /** The number of the chat's messages with the read status. */
    public int getUnStableMsgCountByWithAndReadStatus(String status) {
        int n = 0;
        synchronized (messages) {
            for (ChatMessage m : messages) {
                if (status.equals(m.getReadStatus())) n++;
            }
        }
        return n;
    }

    public int getUnreadCount() {
        return getUnStableMsgCountByWithAndReadStatus("unread");
    }

    public void deleteAllUnstableMessage() {
        synchronized (messages) {
            messages.clear();
        }
    }
}
