/*
 * Runs every call of the app through one singleton. It starts the SIP endpoint and account, hands
 * the endpoint's outgoing SIP text to XMPP messages, and feeds SIP text from incoming messages
 * back into the endpoint. It also turns the server's JSON notices into changes to the current
 * call, which it then posts as event-bus events. It holds at most one SipCall (mCurrentCall) and
 * one ThreeTeeCall (currentThreeTeeCall), and busy() checks both before a new call, an incoming
 * INVITE, a notice invite or a one-to-one push is taken. Outgoing calls start with an IQ request
 * or a screen; incoming ones ring until an accept or hang-up method runs. SIP calls end in
 * finishCall, which stops the ringtone, timer, foreground service and float window; most entry
 * points first register their thread with the SIP library.
 */
package org.pjsip.pjsua2.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;
import com.google.protobuf.MessageLite;
import com.google.protobuf.Parser;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.jxmpp.jid.impl.JidCreate;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.pjsip_inv_state;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import ak.application.AKApplication;
import ak.im.event.ToastEvent;
import ak.im.event.VoIPNotReadyEvent;
import ak.im.module.ChatMessage;
import ak.im.module.IMMessage;
import ak.im.module.Server;
import ak.im.module.ThreeTeeCall;
import ak.im.module.User;
import ak.im.net.ApiObserver;
import ak.im.res.ActionConstants;
import ak.im.res.BroadcastHelper;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.service.VoipFgService;
import ak.im.ui.activity.MainActivity;
import ak.im.utils.DateUtils;
import ak.im.utils.EventBusUtils;
import ak.im.utils.HttpURLTools;
import ak.im.utils.Log;
import ak.im.utils.StringUtils;
import ak.im.utils.UserNameUtils;
import ak.im.module.Group;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.ManagerIQ;
import ak.smack.MucMembersResult;
import app.network.MucMembersService;
import cn.tee3.avd.MAudio;
import cn.tee3.avd.MVideo;
import cn.tee3.avd.Room;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The calls of this phone. A one-to-one voice/video call is a SIP call to the other user; a voice
 * conference is this phone's SIP call to the MCU (sip:CALLID@mcu) with its members kept in
 * SipCall.callees; a video call or meeting (ThreeTeeCall) is held in a video room. The SIP requests
 * travel as XMPP messages (property "ak_sip", handed over by the Endpoint); the app's own signalling
 * is its IQs (voip-invite, mcu-invite, mcu-update, mcu-kick, mcu-ctrl) and the server's
 * notices to the members (message property "ak_voip", JSON with "op": mcu_invite, mcu_member,
 * mcu_ctrl, mcu_kick), and the push "asim_message_body" of a call to a phone that was asleep.
 * Also keeps the ringtone, the call timer, the float window and the foreground service of a call.
 */
public class VoIpManager {
    private static final String TAG = "VoIpManager";
    public static final String STATE_CONFIRMED = "CONFIRMED";
    /**
     * Jive property that carries the text of one SIP message in an XMPP message, both when sending
     * and when receiving.
     */
    private static final String SIP_PROP = "ak_sip";
    /**
     * Jive property that carries the server's JSON call notices; onStanza reads it only from
     * messages whose bare sender is the XMPP domain itself.
     */
    private static final String VOIP_PROP = "ak_voip";
    /**
     * Host part that marks a SIP URI as the conference server: sendSipLine routes such URIs to the
     * domain jid, and onStanza builds such URIs for SIP lines that come from the domain jid.
     */
    private static final String MCU_HOST = "mcu";

    /**
     * Static and created once by init, then shared by every call; onStanza drops SIP lines while
     * it is still null.
     */
    public static Endpoint ep;
    /**
     * Volatile because it is set from the logout flow and read on the XMPP listener thread and in
     * library callbacks by handleMcuInvite and handleIncomingCall.
     */
    private static volatile boolean isWantLogout;

    /** The jid of the chat open on the screen ("" for none). */
    public String aChatJid = "";
    /** The call id and the time (uptime ms) this phone last accepted a call. */
    public Pair<String, Long> acceptInfo;

    /**
     * SIP account of the logged-in user; init creates it once, and only after a username is known.
     */
    private SipAccount mAccount;
    /**
     * Set to the very same object as mAccount in init; conference legs to the MCU are created on
     * it.
     */
    private SipAccount mMcuAccount;
    /**
     * The one SIP call that is ringing or running, either one-to-one or a conference leg. While it
     * is non-null, busy() is true; finishCall clears it.
     */
    private SipCall mCurrentCall;
    /**
     * The running or ringing video call; handleMcuInvite, launchAVConference and setThreeTeeCall
     * set it, and within this class only setThreeTeeCall can put null back.
     */
    private ThreeTeeCall currentThreeTeeCall;
    /**
     * Set by handleVoIPPushMessage; cleared by clearVoIPPushWaitingTask or by the wait timer when
     * it fires. handleIncomingCall compares its id with the call id of the INVITE.
     */
    private WaitingCallerPartInfo mWaitingCall;
    /**
     * Timer of the push wait; disposing it in clearVoIPPushWaitingTask keeps a stale timeout event
     * from firing after the call has come.
     */
    private Disposable waitingTask;
    private JoinResultListener joinResultListener;
    /**
     * The connection that already has the stanza listener, so repeated init calls add at most one
     * listener per connection object.
     */
    private AbstractXMPPConnection listenedConnection;
    private Ringtone ringtone;
    private Disposable timer;
    /**
     * Seconds counted by timer. Starting and stopping the timer both reset it to 0, and finishCall
     * reads it as the call length before endCallSideEffects resets it.
     */
    private long callSeconds;
    /**
     * Weak, so a closed call screen's view is not held here; showTime skips it once it is gone.
     */
    private WeakReference<TextView> timerTxt;
    /**
     * The overlay view, read and written only inside runnables posted to main; it is non-null
     * while the overlay is shown.
     */
    private TextView floatView;
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * The caller of a call announced by a push, while this phone waits for the call itself.
     */
    public static class WaitingCallerPartInfo {
        /**
         * The voipSessionId of a one-to-one push, or the callId of a conference push.
         */
        public final String id;
        public final String caller;
        public final boolean isConference;

        WaitingCallerPartInfo(String id, String caller, boolean isConference) {
            this.id = id;
            this.caller = caller;
            this.isConference = isConference;
        }
    }

    /** The room of a video call is ready (result 0) or not. */
    public interface JoinResultListener {
        /**
         * result is 0 when Room.obtain returned a room and -1 otherwise; roomId is null when there
         * is no current video call.
         */
        void onResult(int result, String roomId);
    }

    /**
     * The instance is created once, on the first getInstance call, through the JVM's class
     * initialization.
     */
    private static class Holder {
        static final VoIpManager INSTANCE = new VoIpManager();
    }

    public static VoIpManager getInstance() {
        return Holder.INSTANCE;
    }

    /** Set while the user logs out; calls are then not taken. */
    public static void setIsWantLogout(boolean want) {
        isWantLogout = want;
    }

    // ------------------------------------------------------------------ set-up

    /**
     * Starts the SIP library for the account logged in and takes the SIP requests and call notices
     * of the session.
     */
    public synchronized void init(Context context) {
        // The endpoint is static and created once per process; its transport handler sends every
        // outgoing SIP line through sendSipLine rather than over a socket.
        if (ep == null) {
            ep = new Endpoint();
            ep.libCreate();
            ep.transportSetHandler(this::sendSipLine);
            ep.libStart();
        }
        // Does not loop back into init here, because ep is already set at this point.
        makeSureCurrentThreadIsRegisteredInPjSip();
        String me = AccountManager2.getInstance().getUsername();
        // With no username yet (before login), no account is made; a later init call after login
        // creates it.
        if (mAccount == null && !TextUtils.isEmpty(me)) {
            AccountConfig cfg = new AccountConfig();
            cfg.setIdUri(sipUri(me));
            cfg.getVideoConfig().setDefaultCaptureDevice(1);
            cfg.getVideoConfig().setAutoTransmitOutgoing(true);
            mAccount = new SipAccount(cfg);
            mAccount.create(cfg);
            mMcuAccount = mAccount;
        }
        // A new connection object, for example after a relogin, gets its own listener, and the
        // same connection is never listened to twice.
        AbstractXMPPConnection connection = XMPPConnectionManager.Companion.getInstance().getConnection();
        if (connection != null && connection != listenedConnection) {
            listenedConnection = connection;
            connection.addAsyncStanzaListener(this::onStanza, StanzaTypeFilter.MESSAGE);
        }
    }

    /** Registers the calling thread with the SIP library (starting it if the session has not yet). */
    public void makeSureCurrentThreadIsRegisteredInPjSip() {
        // If init never ran, it runs now with the context from BroadcastHelper; init calls back
        // here once ep is set, so the two calls stop there.
        if (ep == null) init(BroadcastHelper.get());
        // Registers each thread only once; the thread's name is passed to the library.
        if (!ep.libIsThreadRegistered()) {
            ep.libRegisterThread(Thread.currentThread().getName());
        }
    }

    public SipAccount getmAccount() {
        return mAccount;
    }

    public SipAccount getmMcuAccount() {
        return mMcuAccount;
    }

    public SipCall getmCurrentCall() {
        return mCurrentCall;
    }

    public void setCurrentCall(SipCall call) {
        mCurrentCall = call;
    }

    public ThreeTeeCall getCurrentThreeTeeCall() {
        return currentThreeTeeCall;
    }

    public void setThreeTeeCall(ThreeTeeCall call) {
        currentThreeTeeCall = call;
    }

    public WaitingCallerPartInfo getmWaitingCall() {
        return mWaitingCall;
    }

    public boolean isSupportVideoMcu() {
        return AccountManager2.getInstance().isSupportVideoMcu();
    }

    public boolean isThreeTeeVideoServer() {
        return AccountManager2.getInstance().isThreeTeeVideoServer();
    }

    /**
     * Username of the logged-in account, which may be empty before login.
     */
    private static String me() {
        return AccountManager2.getInstance().getUsername();
    }

    /**
     * Cuts at '@' first, then drops a leading "sip:". For example "u1@host/res" gives "u1",
     * "sip:abc@mcu" gives "abc", and "u1" stays "u1"; null gives null.
     */
    private static String nameOf(String jidOrName) {
        if (jidOrName == null) return null;
        int at = jidOrName.indexOf('@');
        String s = at < 0 ? jidOrName : jidOrName.substring(0, at);
        return s.startsWith("sip:") ? s.substring(4) : s;
    }

    /**
     * For example, "u1" gives "sip:u1@" followed by the XMPP domain; with no server known the
     * domain part is empty.
     */
    private static String sipUri(String name) {
        return "sip:" + name + "@" + domain();
    }

    private static String domain() {
        Server server = AccountManager2.getInstance().getServer();
        return server == null ? "" : server.getXmppDomain();
    }

    /**
     * Static so other static paths can check it; true while either a SIP call or a video call is
     * current.
     */
    private static boolean busy() {
        VoIpManager m = getInstance();
        return m.mCurrentCall != null || m.currentThreeTeeCall != null;
    }

    // ------------------------------------------------------------------ the session's messages

    /** A SIP line of the library goes to its user's jid, or to the server for the MCU. */
    private void sendSipLine(String toUri, String line) {
        try {
            String user = nameOf(toUri);
            String host = toUri.substring(toUri.indexOf('@') + 1);
            String to = MCU_HOST.equals(host) ? domain() : user + "@" + domain();
            Message m = new Message(JidCreate.from(to), Message.Type.normal);
            JivePropertiesManager.addProperty(m, SIP_PROP, line);
            if (MCU_HOST.equals(host)) JivePropertiesManager.addProperty(m, "mcu_call", user);
            XMPPConnectionManager.Companion.getInstance().getConnection().sendStanza(m);
        } catch (Exception e) {
            Log.w(TAG, "send sip line failed," + e.getMessage());
        }
    }

    /**
     * Runs on Smack's async listener thread, which is why it registers that thread before feeding
     * the library. The MESSAGE filter makes the cast hold, and messages with neither property are
     * ignored.
     */
    private void onStanza(Stanza stanza) {
        Message m = (Message) stanza;
        Object sip = JivePropertiesManager.getProperty(m, SIP_PROP);
        Object voip = JivePropertiesManager.getProperty(m, VOIP_PROP);
        if (sip == null && voip == null) return;
        // Bare jid of the sender, or "" when the message has no sender.
        String from = m.getFrom() == null ? "" : m.getFrom().asBareJid().toString();
        if (sip != null && ep != null) {
            makeSureCurrentThreadIsRegisteredInPjSip();
            // From a user jid such as "u2@D", the URI is "sip:u2@D". From the domain jid, which
            // has no '@', the second space-separated token of the SIP line is cut by nameOf: a
            // line "X sip:abc@h Y" gives "sip:abc@mcu".
            String fromUri = from.contains("@") ? "sip:" + from : "sip:" + nameOf(String.valueOf(sip).split(" ")[1]) + "@" + MCU_HOST;
            ep.transportReceive(fromUri, String.valueOf(sip));
        }
        // Notices count only when they come from the server's own domain jid; a JSON parse error
        // is logged and the notice is dropped.
        if (voip != null && domain().equals(from)) {
            try {
                handleVoipNotice(JSON.parseObject(String.valueOf(voip)));
            } catch (Exception e) {
                Log.w(TAG, "bad voip notice," + e.getMessage());
            }
        }
    }

    /** A notice of the server about a conference or video call. */
    private void handleVoipNotice(JSONObject n) {
        String op = n.getString("op");
        String callId = n.getString("callId");
        Log.i(TAG, "voip notice " + op + " of " + callId);
        if ("mcu_invite".equals(op)) {
            handleMcuInvite(n);
            return;
        }
        // The fields are read once so that the matching and the updates below use the same call
        // objects, even if another thread replaces the fields meanwhile.
        SipCall call = mCurrentCall;
        ThreeTeeCall tee = currentThreeTeeCall;
        boolean isSip = call != null && callId != null && callId.equals(call.akeyCallId);
        boolean isTee = tee != null && callId != null && callId.equals(tee.getRoomId());
        if (!isSip && !isTee) return;
        String name = n.getString("name");
        // mcu_member means a member joined ("in" true) or left. In a conference, an unknown member
        // who joins is added to callees and then marked in; an unknown member who leaves only
        // produces the event, code 8 for in or 9 for out.
        if ("mcu_member".equals(op)) {
            boolean in = n.getBooleanValue("in");
            if (isSip) {
                CallParty party = call.getCallParty(name);
                if (party == null && in) {
                    party = newParty(name, false);
                    call.callees.add(party);
                }
                if (party != null) party.setInRoom(in);
                EventBusUtils.sendEvent(new AKSipCallEvent(in ? 8 : 9, callId, "mcu-member"));
            } else if (!in && tee.isP2P()) {
                EventBusUtils.sendEvent(new AKSipCallEvent(9, callId, "mcu-member"));
            } else {
                tee.setUserJoinRoom(name, in);
                if (!in) tee.handleUserLeaveEvent(name);
                EventBusUtils.sendEvent(new ThreeTeeCallStatusChanged(callId));
            }
        } else if ("mcu_ctrl".equals(op)) {
            // Any media other than "audio", including a missing one, is treated as video.
            boolean on = n.getBooleanValue("on");
            boolean audio = "audio".equals(n.getString("media"));
            if (isSip) {
                CallParty party = call.getCallParty(name);
                if (party != null) {
                    if (audio) party.setOutAudio(on);
                    else party.setOutVideo(on);
                }
                // When the notice names this user, the local media follows as well: for example,
                // audio with on=false mutes the microphone through setLocalMute(true).
                if (me().equals(name)) {
                    if (audio) call.setLocalMute(!on);
                    else call.setOutputVideo(on);
                }
            } else {
                if (audio) tee.setUserOutputAudio(name, on);
                else tee.setUserOutputVideo(name, on);
                EventBusUtils.sendEvent(new ThreeTeeCallStatusChanged(callId));
            }
            // Posted for every control notice in a conference, but in a video call only when the
            // notice names this user; the code is 1 for audio and 2 for video, and value carries
            // on.
            if (me().equals(name) || isSip) {
                AKSipCallEvent event = new AKSipCallEvent(audio ? 1 : 2, callId, "handle-ctrl");
                event.value = on;
                EventBusUtils.sendEvent(event);
            }
        } else if ("mcu_kick".equals(op)) {
            // If this user was removed, event 3 goes out, with the reason ending in "-stop" when
            // the whole conference stops. For another member, a conference marks that party out; a
            // video call posts nothing here.
            boolean stop = n.getBooleanValue("stop");
            if (me().equals(name)) {
                EventBusUtils.sendEvent(new AKSipCallEvent(3, callId, stop ? "handle-kick-1-stop" : "handle-kick-1"));
            } else if (isSip) {
                CallParty party = call.getCallParty(name);
                if (party != null) party.setInRoom(false);
                EventBusUtils.sendEvent(new AKSipCallEvent(9, callId, "mcu-kick"));
            }
        }
    }

    /**
     * The nick is the user's display name when the user is known locally, and the plain name
     * otherwise.
     */
    private static CallParty newParty(String name, boolean caller) {
        CallParty party = new CallParty();
        party.name = name;
        User user = UserManager.getInstance().getUserInfoByName(name);
        party.nick = user != null ? UserNameUtils.getUserDisplayNameWithoutOrgGroup(user) : name;
        party.setCaller(caller);
        return party;
    }

    /**
     * The caller comes first, marked as caller and as in the room only when this phone is the
     * caller; every other name follows in order. For example, with me as caller "u1" and names
     * [u2, u1, u3], the result is [u1 (caller, in), u2, u3]. Only the caller is filtered out of
     * names.
     */
    private static ArrayList<CallParty> parties(String caller, List<String> names) {
        ArrayList<CallParty> list = new ArrayList<>();
        CallParty c = newParty(caller, true);
        c.setInRoom(caller.equals(me()));
        list.add(c);
        for (String name : names) {
            if (!name.equals(caller)) list.add(newParty(name, false));
        }
        return list;
    }

    /** This phone is invited to a conference (voice) or a video call. */
    private void handleMcuInvite(JSONObject n) {
        String callId = n.getString("callId");
        String caller = n.getString("caller");
        String type = n.getString("type");
        JSONArray arr = n.getJSONArray("members");
        List<String> members = new ArrayList<>();
        if (arr != null) {
            for (int i = 0; i < arr.size(); i++) members.add(arr.getString(i));
        }
        if (busy() || isWantLogout) {
            Log.w(TAG, "busy, ignore invite " + callId);
            return;
        }
        // The invite settles any call a push announced, so that wait is cancelled.
        clearVoIPPushWaitingTask();
        Context context = BroadcastHelper.get();
        // "AudioMcu" makes a conference SipCall on the MCU account; it only rings here, and its
        // leg to the MCU is dialed later in acceptSipCall. Any other type, null included, becomes
        // a video call, which is one-to-one only for "VideoMcu_p2p".
        if (Akeychat.McuType.AudioMcu.name().equals(type)) {
            SipCall call = new SipCall(mMcuAccount, callId);
            call.isConference = true;
            call.setCallee(true);
            call.setCallUsername(caller);
            call.setCalleeUsername(me());
            call.simpleGroupName = n.getString("group");
            call.subject = n.getString("subject");
            call.callees = parties(caller, members);
            mCurrentCall = call;
            startRingtone();
            Intent intent = callIntent(context, "voip_conf_incoming", caller, me(), 1);
            context.startActivity(intent);
        } else {
            boolean p2p = Akeychat.McuType.VideoMcu_p2p.name().equals(type);
            ThreeTeeCall call = new ThreeTeeCall(callId, caller, false, p2p, true, parties(caller, members));
            call.setSimpleName(n.getString("group"));
            // In a one-to-one video call, the subject shown is the caller's nickname rather than
            // the notice's subject.
            call.setSubject(p2p ? newParty(caller, true).nick : n.getString("subject"));
            if (p2p) call.setCalleeUsername(me());
            currentThreeTeeCall = call;
            startRingtone();
            Intent intent = new Intent(context, ThreeTeeCallActivity.class);
            intent.putExtra("purpose", ActionConstants.incomingVideoCallPurpose);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets the screen start from a context that is not an Activity, which
     * is the kind of context every caller here passes.
     */
    private static Intent callIntent(Context context, String purpose, String caller, String callee, int type) {
        Intent intent = new Intent(context, CallActivity.class);
        intent.putExtra("start_purpose", purpose);
        intent.putExtra("call_er_key", caller);
        intent.putExtra("call_ee_key", callee);
        intent.putExtra("call_type_key", type);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    // ------------------------------------------------------------------ one-to-one calls

    /**
     * Tells the server of a call to jidDestination; when it takes it, the SIP call is placed.
     */
    public Observable<Akeychat.VoipInviteResponse> sendVoIPInvite(String jidDestination, Akeychat.VoIPType type) {
        String callee = nameOf(jidDestination);
        String callId = UUID.randomUUID().toString();
        Map<String, String> p = new LinkedHashMap<>();
        p.put("callee", callee);
        p.put("callId", callId);
        p.put("type", type.name());
        return request("voip-invite", p, Akeychat.VoipInviteResponse.parser()).doOnNext(r -> {
            if (r.hasSupportDestkop() && r.getResult().getReturnCode() == 0) {
                makeSureCurrentThreadIsRegisteredInPjSip();
                if (mAccount == null) { // no SIP account to place the call from
                    EventBusUtils.sendEvent(new VoIPNotReadyEvent(callId));
                    return;
                }
                SipCall call = new SipCall(mAccount, callId);
                call.setCallUsername(me());
                call.setCalleeUsername(callee);
                call.isVideo = type == Akeychat.VoIPType.VideoCall;
                // A video call starts on the loudspeaker and a voice call on the earpiece.
                call.setLoudspeaker(call.isVideo);
                mCurrentCall = call;
                call.makeCall(sipUri(callee), new CallOpParam(true), call.isVideo);
            }
        });
    }

    /** An INVITE came in: a call to this phone, or the MCU's answer to a conference leg. */
    void handleIncomingCall(SipAccount account, OnIncomingCallParam prm) {
        String caller = nameOf(prm.getRemoteUri());
        if (busy() || isWantLogout) {
            Call refused = new Call(account, prm.getCallId());
            refused.takeIncoming(prm);
            CallOpParam busyPrm = new CallOpParam(true);
            busyPrm.setStatusCode(486);
            refused.answer(busyPrm);
            return;
        }
        SipCall call = new SipCall(account, prm.getCallId());
        call.takeIncoming(prm);
        call.setCallee(true);
        call.setCallUsername(caller);
        call.setCalleeUsername(me());
        call.isVideo = prm.hasVideo();
        // Otherwise this call becomes current and is answered at once with 180 Ringing while the
        // user decides.
        mCurrentCall = call;
        // Must be computed before clearVoIPPushWaitingTask, which sets mWaitingCall to null.
        boolean waited = mWaitingCall != null && prm.getCallId().equals(mWaitingCall.id);
        clearVoIPPushWaitingTask();
        CallOpParam ringing = new CallOpParam(true);
        ringing.setStatusCode(180);
        call.answer(ringing);
        startRingtone();
        Context context = BroadcastHelper.get();
        // If this is the INVITE a push announced and a CallActivity is already on top, that screen
        // gets event 11 instead of a second screen being opened.
        if (waited && AKApplication.getTopActivity() instanceof CallActivity) {
            EventBusUtils.sendEvent(new AKSipCallEvent(11, call.akeyCallId, "invite-after-push"));
        } else {
            context.startActivity(callIntent(context, "voip_p2p_incoming", caller, me(), call.isVideo ? 2 : 1));
        }
    }

    /** Takes the one-to-one call that rings. */
    public void acceptNewSipCall() {
        SipCall call = mCurrentCall;
        if (call == null) return;
        makeSureCurrentThreadIsRegisteredInPjSip();
        stopRingtone();
        call.setAcked(true);
        CallOpParam ok = new CallOpParam(true);
        ok.setStatusCode(200);
        call.answer(ok);
    }

    /** Ends the one-to-one call (needCancel: this phone refuses a call it never took). */
    public void hungUpNewSipCall(String calleeUserName, boolean isInviteTimeout, boolean needCancel) {
        SipCall call = mCurrentCall;
        if (call == null) {
            clearVoIPPushWaitingTask();
            endCallSideEffects();
            return;
        }
        makeSureCurrentThreadIsRegisteredInPjSip();
        CallOpParam prm = new CallOpParam(true);
        prm.setStatusCode(isInviteTimeout ? 408 : 603);
        if (call.isActive()) {
            call.hangup(prm);
        } else {
            finishCall(call, call.getInfo());
        }
    }

    /** The caller gave up waiting for calleeName. */
    public void handleInviteTimeout(String calleeName) {
        SipCall call = mCurrentCall;
        if (call != null && !call.hasMedia()) {
            call.timedOut = true;
            if (call.isConference) {
                updateConferenceList(call.akeyCallId, me(), Akeychat.McuActionType.Leave);
            }
            hungUpNewSipCall(calleeName, true, call.isCallee());
        }
        clearVoIPPushWaitingTask();
        stopRingtone();
    }

    /** Called by SipCall on each change of its SIP state. */
    void handleCallState(SipCall call, CallInfo info) {
        int state = info.getState();
        if (state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
            stopRingtone();
            startFgService();
        } else if (state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
            finishCall(call, info);
        }
    }

    /** The call is over: its record is sent (one-to-one caller), and the call's helpers stop. */
    private void finishCall(SipCall call, CallInfo info) {
        if (!call.isConference && !call.isCallee()) {
            AKCallInfo record = new AKCallInfo();
            record.setCaller(call.getCallUsername());
            record.setCallee(call.getCalleeUsername());
            record.setCallType(call.isVideo ? AKCallInfo.VIDEO_P2P : AKCallInfo.AUDIO_P2P);
            int code = info.getLastStatusCode();
            if (call.isStartTimer()) {
                record.setCallStatus(AKCallInfo.ACCEPTED);
                record.setLength(callSeconds);
            } else if (call.timedOut) {
                record.setCallStatus(AKCallInfo.TIMEOUT);
            } else if (code == 486 || code == 603) {
                record.setCallStatus(AKCallInfo.REJECT);
            } else {
                record.setCallStatus(AKCallInfo.CANCEL);
            }
            // Sent before endCallSideEffects, whose stopTimer resets callSeconds to 0.
            sendSipCallMessage(record);
        }
        call.setCallValid(false);
        // A stale call, one that is not current while another call is, stops here so it cannot
        // tear down the newer call's media and helpers. With no current call at all, the clean-up
        // still runs.
        if (mCurrentCall != call && mCurrentCall != null) return;
        call.stopMedia();
        mCurrentCall = null;
        endCallSideEffects();
    }

    private void endCallSideEffects() {
        stopRingtone();
        stopTimer();
        stopFgService();
        hideCallFloatWindow();
    }

    /** Switches the loudspeaker while no call exists yet (the screen of a call being set up). */
    public void test(boolean loudspeakerOn) {
        android.media.AudioManager am = (android.media.AudioManager) BroadcastHelper.get().getSystemService(Context.AUDIO_SERVICE);
        if (am != null) am.setSpeakerphoneOn(loudspeakerOn);
    }

    /**
     * Also mirrors the state into this user's party entry, when the call has one, so the member
     * list shows it.
     */
    public void setVoIPIsMute(boolean mute) {
        SipCall call = mCurrentCall;
        if (call == null) return;
        call.setLocalMute(mute);
        CallParty self = call.getCallParty(me());
        if (self != null) self.setOutAudio(!mute);
    }

    public void setVoIPIsOutPutVideo(boolean on) {
        SipCall call = mCurrentCall;
        if (call == null) return;
        call.setOutputVideo(on);
        CallParty self = call.getCallParty(me());
        if (self != null) self.setOutVideo(on);
    }

    /**
     * Sends the record of a call (who called whom, how it ended, how long it lasted) as a call
     * message to the other side and keeps it in the chat and its session.
     */
    public void sendSipCallMessage(AKCallInfo info) {
        String peer = me().equals(info.getCaller()) ? info.getCallee() : info.getCaller();
        if (TextUtils.isEmpty(peer)) return;
        String with = StringUtils.getJidByName(peer);
        String body = AKCallInfo.convertCallInfoToJson(info);
        long now = DateUtils.getRightTime();
        ChatMessage msg = new ChatMessage();
        msg.setUniqueId(UUID.randomUUID().toString());
        msg.setFrom(StringUtils.getJidByName(me()));
        msg.setWith(with);
        msg.setChatType("single");
        msg.setType("voip_call");
        msg.setDir("send_message");
        msg.setStatus("success");
        msg.setReadStatus("read");
        msg.setSecurity("plain");
        msg.setTimestamp(String.valueOf(now));
        msg.setTime(DateUtils.getDate(now));
        msg.setContent(body);
        msg.setCallInfo(new IMMessage.CallInfo(info.getCallType(), info.getCallStatus(), info.getLength()));
        MessageManager.getInstance().saveIMMessage(msg);
        SessionManager.getInstance().onMessage(msg, false);
        EventBusUtils.sendEvent(new ak.im.event.ChatMessageFlags(msg, false, false));
        EventBusUtils.sendEvent(new ak.im.event.SessionRefreshEvent());
        try {
            Message m = new Message(JidCreate.from(with), Message.Type.chat);
            m.setBody(body);
            JivePropertiesManager.addProperty(m, "message.prop.id", msg.getUniqueId());
            JivePropertiesManager.addProperty(m, "message.prop.chattype", "single");
            JivePropertiesManager.addProperty(m, "message.prop.im.msgtype", "voip_call");
            JivePropertiesManager.addProperty(m, "message.prop.timestamp", String.valueOf(now));
            XMPPConnectionManager.Companion.getInstance().getConnection().sendStanza(m);
        } catch (Exception e) {
            Log.w(TAG, "send call message failed," + e.getMessage());
        }
    }

    // ------------------------------------------------------------------ push of a call

    /**
     * A push announced a call while the app slept: a one-to-one call ("voipSessionId") is waited
     * for on the call screen for INVITE_TIMEOUT seconds; a conference ("callId") opens the main
     * screen, which checks the conference still runs.
     */
    public void handleVoIPPushMessage(JSONObject message) {
        if (message == null) return;
        String caller = message.getString("caller");
        String sessionId = message.getString("voipSessionId");
        String callId = message.getString("callId");
        Context context = BroadcastHelper.get();
        if (!TextUtils.isEmpty(sessionId)) {
            if (busy()) return;
            clearVoIPPushWaitingTask();
            mWaitingCall = new WaitingCallerPartInfo(sessionId, caller, false);
            waitingTask = Observable.timer(SipCall.INVITE_TIMEOUT, TimeUnit.SECONDS).subscribe(t -> {
                Log.w(TAG, "no call came after the push " + sessionId);
                mWaitingCall = null;
                if (mCurrentCall == null) EventBusUtils.sendEvent(new AKSipCallEvent(7, sessionId, "push-timeout"));
            });
            context.startActivity(callIntent(context, "voip_p2p_push_incoming", caller, me(), 1));
        } else if (!TextUtils.isEmpty(callId)) {
            mWaitingCall = new WaitingCallerPartInfo(callId, caller, true);
            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("purpose", "voip_group");
            intent.putExtra("caller", caller);
            intent.putExtra("callStr", callId);
            intent.putExtra("callPurpose", "voip_conf_incoming");
            intent.putExtra("type", 1);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Can be called at any time, and repeated calls do nothing more.
     */
    public void clearVoIPPushWaitingTask() {
        if (waitingTask != null && !waitingTask.isDisposed()) waitingTask.dispose();
        waitingTask = null;
        mWaitingCall = null;
    }

    /** Opens the call screen of a call announced by a push. */
    public void startCallActivity(String caller, String callStr, String purpose, int type) {
        Context context = BroadcastHelper.get();
        Intent intent = callIntent(context, purpose, caller, me(), type);
        context.startActivity(intent);
    }

    // ------------------------------------------------------------------ conferences

    /**
     * Starts a call with names (user names or jids): a video call or meeting goes to a video room
     * (one to one for a meeting with one user); a voice call with one user is a one-to-one call,
     * with more a conference on the MCU. aimGroup is the group it was started from, or null.
     */
    public void launchAVConference(List<String> names, String aimGroup, boolean isVideo, boolean isMeeting) {
        if (busy()) {
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(ak.im.R.string.voip_state_busyhere));
            return;
        }
        List<String> users = new ArrayList<>();
        for (String n : names) {
            String name = nameOf(n);
            if (!TextUtils.isEmpty(name) && !name.equals(me()) && !users.contains(name)) users.add(name);
        }
        if (users.isEmpty()) return;
        Context context = BroadcastHelper.get();
        String subject = subjectOf(aimGroup);
        if (isVideo) {
            // One-to-one only for a meeting with exactly one user; a non-meeting video call with
            // one user still uses a group room.
            boolean p2p = isMeeting && users.size() == 1;
            ThreeTeeCall call = new ThreeTeeCall(UUID.randomUUID().toString(), me(), true, p2p, true, parties(me(), users));
            call.setSimpleName(aimGroup);
            call.setSubject(p2p ? newParty(users.get(0), false).nick : subject); // one to one: the other's name
            if (p2p) call.setCalleeUsername(users.get(0));
            currentThreeTeeCall = call;
            Intent intent = new Intent(context, ThreeTeeCallActivity.class);
            intent.putExtra("purpose", ActionConstants.videoCallPurpose);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else if (users.size() == 1) {
            context.startActivity(callIntent(context, "voip_p2p_call", me(), users.get(0), 1));
        } else {
            // The voice conference leg to sip:<new id>@mcu is dialed before the invite IQ goes
            // out, and both the members and the invitees are the user list. The IQ runs on the io
            // scheduler and its result is only logged; the screen opens with a null callee.
            makeSureCurrentThreadIsRegisteredInPjSip();
            SipCall call = new SipCall(mMcuAccount, UUID.randomUUID().toString());
            call.isConference = true;
            call.setCallUsername(me());
            call.simpleGroupName = aimGroup;
            call.subject = subject;
            call.callees = parties(me(), users);
            call.setLoudspeaker(true);
            mCurrentCall = call;
            call.makeCall("sip:" + call.akeyCallId + "@" + MCU_HOST, new CallOpParam(true), false);
            sendMCUInvite(call.akeyCallId, new ArrayList<>(users), new ArrayList<>(users), Akeychat.McuType.AudioMcu, aimGroup)
                    .subscribeOn(Schedulers.io()).subscribe(new ApiObserver<Akeychat.McuInviteResponse>() {
                        @Override
                        public void onNext(Akeychat.McuInviteResponse r) {
                            Log.i(TAG, "conference invite sent:" + r.getResult().getReturnCode());
                        }
                    });
            context.startActivity(callIntent(context, "voip_conf_call", me(), null, 1));
        }
    }

    /**
     * Uses the group's nickname when the group is known locally; otherwise this user's display
     * name, or the username when no user record exists.
     */
    private static String subjectOf(String aimGroup) {
        if (!TextUtils.isEmpty(aimGroup)) {
            Group group = GroupManager.getInstance().getGroupBySimpleName(aimGroup);
            if (group != null) return group.getNickName();
        }
        User user = UserManager.getInstance().getUserMe();
        return user != null ? UserNameUtils.getUserDisplayNameWithoutOrgGroup(user) : me();
    }

    /** Joins the conference this phone is invited to (its leg to the MCU). */
    public void acceptSipCall() {
        SipCall call = mCurrentCall;
        if (call == null) return;
        makeSureCurrentThreadIsRegisteredInPjSip();
        stopRingtone();
        call.setAcked(true);
        call.setLoudspeaker(true);
        call.makeCall("sip:" + call.akeyCallId + "@" + MCU_HOST, new CallOpParam(true), false);
    }

    /** Leaves the conference (the MCU leg ends). */
    public void hungUpSipCall(String calleeUserName, boolean isInviteTimeout, boolean needCancel) {
        SipCall call = mCurrentCall;
        if (call == null) {
            clearVoIPPushWaitingTask();
            endCallSideEffects();
            return;
        }
        makeSureCurrentThreadIsRegisteredInPjSip();
        if (call.isActive()) {
            call.hangup(new CallOpParam(true));
        } else {
            finishCall(call, call.getInfo());
        }
    }

    /**
     * Sends the invite of a conference or video call (callId) to names; members is everyone
     * called, simpleName the group it belongs to.
     */
    public Observable<Akeychat.McuInviteResponse> sendMCUInvite(String callId, ArrayList<String> members, ArrayList<String> names,
                                                              Akeychat.McuType type, String simpleName) {
        Map<String, String> p = new LinkedHashMap<>();
        p.put("callId", callId);
        p.put("caller", me());
        p.put("members", TextUtils.join(",", members));
        p.put("invitees", TextUtils.join(",", names));
        p.put("type", type.name());
        p.put("group", simpleName == null ? "" : simpleName);
        SipCall call = mCurrentCall;
        ThreeTeeCall tee = currentThreeTeeCall;
        String subject = call != null ? call.subject : tee != null ? tee.getSubject() : null;
        p.put("subject", subject == null ? "" : subject);
        return request("mcu-invite", p, Akeychat.McuInviteResponse.parser());
    }

    /** The members now in the current conference. */
    public Observable<ArrayList<String>> queryMCUMember() {
        SipCall call = mCurrentCall;
        if (call != null) return queryMCUMember(call.akeyCallId);
        ThreeTeeCall tee = currentThreeTeeCall;
        return queryMCUMember(tee == null ? "" : tee.getRoomId());
    }

    /** The members now in conference callId (empty when it is over). */
    public Observable<ArrayList<String>> queryMCUMember(String callId) {
        return Observable.defer(() -> {
            String baseUrl = AccountManager2.getInstance().getBaseURL(AccountManager2.getInstance().getServer());
            OkHttpClient client = HttpURLTools.getOkHttpClientBuilder(baseUrl, AccountManager2.getInstance().getAccessToken(), false).build();
            MucMembersService service = new Retrofit.Builder().baseUrl(baseUrl).client(client)
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create()).build().create(MucMembersService.class);
            return service.getMUCMembers(callId).map(t -> t.members == null ? new ArrayList<String>() : new ArrayList<>(t.members));
        });
    }

    /** The same; with refresh, the current conference's members are marked and its screen redrawn. */
    public Observable<ArrayList<String>> queryMcuMember(String callId, boolean refresh) {
        return queryMCUMember(callId).doOnNext(names -> {
            SipCall call = mCurrentCall;
            if (refresh && call != null && callId.equals(call.akeyCallId)) {
                call.refreshConferenceStatus(names, Boolean.TRUE);
                EventBusUtils.sendEvent(new AKSipCallEvent(101, callId, "query-members"));
            }
        });
    }

    /** Tells the server that name left (action Leave) conference callId. */
    public void updateConferenceList(String callId, String name, Akeychat.McuActionType action) {
        Map<String, String> p = new LinkedHashMap<>();
        p.put("callId", callId);
        p.put("name", name);
        p.put("action", action.name());
        fireAndLog("mcu-update", p);
    }

    public void kickMemberFormSipConference(String name) {
        kick(name, false);
    }

    /** Sends name out as the whole conference stops. */
    public void kickMemberOnSipConferenceStop(String name) {
        kick(name, true);
    }

    /**
     * With no current call nothing is sent. The conference's local party is marked out at once,
     * before the server confirms; for a video call only the request is sent.
     */
    private void kick(String name, boolean stop) {
        String callId = currentCallId();
        if (callId == null) return;
        SipCall call = mCurrentCall;
        if (call != null) {
            CallParty party = call.getCallParty(name);
            if (party != null) party.setInRoom(false);
        }
        Map<String, String> p = new LinkedHashMap<>();
        p.put("callId", callId);
        p.put("name", name);
        p.put("stop", String.valueOf(stop));
        fireAndLog("mcu-kick", p);
    }

    public void ctrlConferenceMemberAudioOutputSwitch(String name, boolean on) {
        ctrl(name, "audio", on);
    }

    public void ctrlConferenceMemberVideoOutputSwitch(String name, boolean on) {
        ctrl(name, "video", on);
    }

    /**
     * No local state changes here; the mcu_ctrl notice that the server sends back makes the change
     * in handleVoipNotice.
     */
    private void ctrl(String name, String media, boolean on) {
        String callId = currentCallId();
        if (callId == null) return;
        Map<String, String> p = new LinkedHashMap<>();
        p.put("callId", callId);
        p.put("name", name);
        p.put("media", media);
        p.put("on", String.valueOf(on));
        fireAndLog("mcu-ctrl", p);
    }

    /** Invites names into the current conference or video call. */
    public void inviteNewMemberIntoSipCallConference(ArrayList<String> names, String simpleName) {
        SipCall call = mCurrentCall;
        ThreeTeeCall tee = currentThreeTeeCall;
        ArrayList<String> members = new ArrayList<>();
        Akeychat.McuType type;
        String callId;
        if (call != null) {
            for (String name : names) {
                if (call.getCallParty(name) == null) call.callees.add(newParty(name, false));
            }
            for (CallParty party : call.callees) members.add(party.name);
            type = Akeychat.McuType.AudioMcu;
            callId = call.akeyCallId;
        } else if (tee != null) {
            for (String name : names) {
                boolean known = false;
                // A name counts as known if it matches any party, so each new name is added once.
                for (CallParty party : tee.getList()) known |= name.equals(party.name);
                if (!known) tee.getList().add(newParty(name, false));
            }
            for (CallParty party : tee.getList()) members.add(party.name);
            type = Akeychat.McuType.VideoMcu;
            callId = tee.getRoomId();
        } else {
            return;
        }
        sendMCUInvite(callId, members, names, type, simpleName).subscribeOn(Schedulers.io())
                .subscribe(new ApiObserver<Akeychat.McuInviteResponse>() {
                    @Override
                    public void onNext(Akeychat.McuInviteResponse r) {
                        EventBusUtils.sendEvent(new AKSipCallEvent(101, callId, "invite-members"));
                    }
                });
    }

    /**
     * The SIP call wins over the video call; null when there is neither.
     */
    private String currentCallId() {
        SipCall call = mCurrentCall;
        if (call != null) return call.akeyCallId;
        ThreeTeeCall tee = currentThreeTeeCall;
        return tee == null ? null : tee.getRoomId();
    }

    // ------------------------------------------------------------------ video calls (rooms)

    public void setJoinResultListener(JoinResultListener listener) {
        joinResultListener = listener;
    }

    /** Gets the room of the video call this phone starts; the join-result listener hears of it. */
    public void scheduleRoom() {
        ThreeTeeCall call = currentThreeTeeCall;
        JoinResultListener l = joinResultListener;
        Room room = call == null ? null : Room.obtain(call.getRoomId());
        if (room != null) call.setRoom(room);
        if (l != null) l.onResult(room != null ? 0 : -1, call == null ? null : call.getRoomId());
    }

    /**
     * The video call this phone starts is calling; its members get the invite (sendMCUInvite) once
     * this phone is in the room, so here the call is only marked as not yet connected.
     */
    public void sendThreeTeeConfInvite() {
        ThreeTeeCall call = currentThreeTeeCall;
        if (call == null || !call.isCaller()) return;
        Log.i(TAG, "video call " + call.getRoomId() + " starts, p2p " + call.isP2P());
        call.setStatus(ThreeTeeCall.CONNECTTING);
    }

    /**
     * The type is always VIDEO_P2P; with no current call, caller and callee stay unset.
     */
    public AKCallInfo generateAKCallInfoByThreeTeeCall() {
        ThreeTeeCall call = currentThreeTeeCall;
        AKCallInfo info = new AKCallInfo();
        info.setCallType(AKCallInfo.VIDEO_P2P);
        if (call != null) {
            info.setCaller(call.getCaller());
            info.setCallee(call.getCalleeUsername());
        }
        return info;
    }

    /** Enters room roomId as this user; listener hears the result. */
    public void joinConference(String roomId, Room.JoinResultListener listener, WeakReference<? extends Activity> activity) {
        Room room = Room.obtain(roomId);
        if (room == null) {
            listener.onJoinResult(-1);
            return;
        }
        ThreeTeeCall call = currentThreeTeeCall;
        if (call != null && roomId.equals(call.getRoomId())) call.setRoom(room);
        room.join(me(), subjectOf(null), result -> {
            Activity a = activity == null ? null : activity.get();
            if (a == null || a.isFinishing()) {
                Log.w(TAG, "screen gone before the join result " + result);
            }
            if (result == 0) {
                // the server tells the other members (mcu_member) that this user is in the room
                Map<String, String> p = new LinkedHashMap<>();
                p.put("callId", roomId);
                p.put("name", me());
                p.put("action", "Join");
                fireAndLog("mcu-update", p);
            }
            listener.onJoinResult(result);
        });
    }

    /** Takes the video call that rings: enters its room. */
    public void acceptThreeTeeCall(Room.JoinResultListener listener, WeakReference<? extends Activity> activity) {
        stopRingtone();
        ThreeTeeCall call = currentThreeTeeCall;
        if (call == null) {
            listener.onJoinResult(-1);
            return;
        }
        joinConference(call.getRoomId(), listener, activity);
    }

    /** Leaves the video call's room, with camera and microphone off. */
    public void leaveThreeTeeRoom() {
        ThreeTeeCall call = currentThreeTeeCall;
        if (call == null) return;
        MVideo video = call.getVideo();
        if (video != null && video.ispublishedLocalCamera()) video.unpublishLocalCamera();
        MAudio audio = call.getAudio();
        if (audio != null && audio.isOpenMicrophone()) audio.closeMicrophone();
        Room room = call.getRoom();
        if (room != null) room.leave(0);
        updateConferenceList(call.getRoomId(), me(), Akeychat.McuActionType.Leave);
        call.setStatus(ThreeTeeCall.CONNECTTING);
        hideThreeTeeCallFloatWindow(true);
    }

    // ------------------------------------------------------------------ ringtone, timer, service

    private void startRingtone() {
        try {
            stopRingtone();
            Context context = BroadcastHelper.get();
            ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            if (ringtone != null) ringtone.play();
        } catch (Exception e) {
            Log.w(TAG, "ringtone failed," + e.getMessage());
        }
    }

    /**
     * Can be called when nothing rings.
     */
    public void stopRingtone() {
        if (ringtone != null && ringtone.isPlaying()) ringtone.stop();
        ringtone = null;
    }

    /** The same; releaseAudio also gives the audio route back (a call that never started). */
    public void stopRingtone(boolean releaseAudio) {
        stopRingtone();
        if (releaseAudio) test(false);
    }

    /** The text view that shows the running call's time. */
    public void registerTimerTxt(TextView txt) {
        timerTxt = new WeakReference<>(txt);
        showTime();
    }

    /**
     * Does nothing while a timer runs, so a second start keeps the count. Ticks come every second
     * on the main thread.
     */
    public void startTimer() {
        if (timer != null && !timer.isDisposed()) return;
        callSeconds = 0;
        timer = Observable.interval(1, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(t -> {
            callSeconds++;
            showTime();
        });
    }

    public void stopTimer() {
        if (timer != null) timer.dispose();
        timer = null;
        callSeconds = 0;
    }

    /**
     * For example, 125 s gives "02:05"; minutes are not capped, so 3725 s gives "62:05". Text goes
     * to the views through main because callers may be on other threads, and floatView is checked
     * again inside the post because it may have been removed in between.
     */
    private void showTime() {
        String text = String.format(Locale.US, "%02d:%02d", callSeconds / 60, callSeconds % 60);
        TextView txt = timerTxt == null ? null : timerTxt.get();
        if (txt != null) main.post(() -> txt.setText(text));
        if (floatView != null) main.post(() -> {
            if (floatView != null) floatView.setText(text);
        });
    }

    /**
     * From Android O on, startForegroundService is used to start the service; failures are only
     * logged.
     */
    private void startFgService() {
        Context context = BroadcastHelper.get();
        Intent intent = new Intent(context, VoipFgService.class);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent);
            else context.startService(intent);
        } catch (Exception e) {
            Log.w(TAG, "start call service failed," + e.getMessage());
        }
    }

    /**
     * Stopping is a start request with the "stop_fg_service" action, which the service itself acts
     * on.
     */
    private void stopFgService() {
        Context context = BroadcastHelper.get();
        Intent intent = new Intent(context, VoipFgService.class);
        intent.setAction("stop_fg_service");
        try {
            context.startService(intent);
        } catch (Exception e) {
            Log.w(TAG, "stop call service failed," + e.getMessage());
        }
    }

    // ------------------------------------------------------------------ float windows

    /** Shows the running call in a small window over other apps; a tap opens its screen again. */
    public void displayCallFloatWindow() {
        SipCall call = mCurrentCall;
        if (call == null) return;
        showFloat(callIntent(BroadcastHelper.get(), "voip_restore_call_ui", call.getCallUsername(), call.getCalleeUsername(), call.isVideo ? 2 : 1));
    }

    /** The same for a call screen left before the call itself came. */
    public void displayCallFloatWindow(String caller, String callee, String purpose) {
        Intent intent = callIntent(BroadcastHelper.get(), purpose, caller, callee, 1);
        intent.putExtra("restore_from_null_call", true);
        showFloat(intent);
    }

    public void hideCallFloatWindow() {
        hideFloat();
    }

    /**
     * Nothing is shown without a current video call.
     */
    public void displayThreeTeeCallFloatWindow(String videoId) {
        if (currentThreeTeeCall == null) return;
        Intent intent = new Intent(BroadcastHelper.get(), ThreeTeeCallActivity.class);
        intent.putExtra("purpose", ActionConstants.restorePurpose);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        showFloat(intent);
    }

    public void hideThreeTeeCallFloatWindow(boolean callEnded) {
        hideFloat();
    }

    /**
     * Runs on the main thread. Nothing is added when an overlay already exists or, from Android M
     * on, without overlay permission. The window is non-focusable and sits top right. floatView
     * and its text are set before addView, and a tap removes it and starts the restore intent.
     */
    private void showFloat(Intent restore) {
        main.post(() -> {
            Context context = BroadcastHelper.get();
            if (floatView != null || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context))) return;
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            lp.gravity = Gravity.TOP | Gravity.END;
            TextView view = new TextView(context);
            view.setBackgroundColor(0xcc000000);
            view.setTextColor(0xffffffff);
            view.setPadding(24, 24, 24, 24);
            view.setOnClickListener(v -> {
                hideFloat();
                context.startActivity(restore);
            });
            floatView = view;
            showTime();
            wm.addView(view, lp);
        });
    }

    /**
     * Runs on the main thread and does nothing when no overlay exists.
     */
    private void hideFloat() {
        main.post(() -> {
            if (floatView == null) return;
            WindowManager wm = (WindowManager) BroadcastHelper.get().getSystemService(Context.WINDOW_SERVICE);
            wm.removeView(floatView);
            floatView = null;
        });
    }

    // ------------------------------------------------------------------ requests

    private void fireAndLog(String name, Map<String, String> p) {
        request(name, p, Akeychat.OpBaseResult.parser()).subscribeOn(Schedulers.io()).subscribe(new ApiObserver<Akeychat.OpBaseResult>() {
            @Override
            public void onNext(Akeychat.OpBaseResult r) {
                Log.i(TAG, name + " result " + r.getReturnCode());
            }
        });
    }

    /**
     * Every IQ here goes through ManagerIQ.requestRx, named by name, with string parameters, and
     * parsed with the given protobuf parser.
     */
    private static <R extends MessageLite> Observable<R> request(String name, Map<String, String> params, Parser<R> parser) {
        return ManagerIQ.requestRx(name, params, parser);
    }
}
