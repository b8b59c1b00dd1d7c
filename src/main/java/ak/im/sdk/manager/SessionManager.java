package ak.im.sdk.manager;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ak.db.DatabaseHelper;
import ak.im.module.AKSessionBean;
import ak.im.module.ChatMessage;
import ak.im.utils.Log;

/**
 * The chat sessions of the account: one per chat partner (user, group, channel, bot), with its unread
 * count and last message, kept in the im_session table. Received messages count as unread until the
 * chat is read.
 */
public class SessionManager {
    private static final String TAG = "SessionManager";
    private static final SessionManager instance = new SessionManager();

    /** One chat of the session list. */
    public static class Session {
        public String with;
        public String chatType;
        public int unread;
        public String lastUniqueId;
        public long lastTime;
        public long stick;
    }

    private DatabaseHelper dbHelper;
    private final ConcurrentHashMap<String, Session> sessions = new ConcurrentHashMap<>();
    /** The feedback sessions as the server keeps them for the feedback master, by the writer's name. */
    private final ConcurrentHashMap<String, ak.im.module.FeedbackSession> feedbackSessions = new ConcurrentHashMap<>();
    /** Tips already shown in a session (e.g. a warning), so each shows once per login. */
    private final HashMap<String, String> tipsMap = new HashMap<>();

    public static SessionManager getInstance() {
        return instance;
    }

    public void init(DatabaseHelper helper) {
        this.dbHelper = helper;
    }

    /** Forgets the sessions of the account, e.g. when another server is chosen. */
    public void destroy() {
        sessions.clear();
        feedbackSessions.clear();
        tipsMap.clear();
        dbHelper = null;
    }

    public void clearTipsMap() {
        tipsMap.clear();
    }

    /** Loads the sessions kept in the account database. */
    public void loadSessions() {
        sessions.clear();
        if (dbHelper == null) return;
        for (Session s : dbHelper.queryForList((c, i) -> {
            Session s1 = new Session();
            s1.with = c.getString(c.getColumnIndexOrThrow("with"));
            s1.chatType = c.getString(c.getColumnIndexOrThrow("chatType"));
            s1.unread = c.getInt(c.getColumnIndexOrThrow("unread"));
            s1.lastUniqueId = c.getString(c.getColumnIndexOrThrow("lastUniqueId"));
            s1.lastTime = c.getLong(c.getColumnIndexOrThrow("lastTime"));
            s1.stick = c.getLong(c.getColumnIndexOrThrow("stick"));
            return s1;
        }, "SELECT * FROM im_session", null)) {
            sessions.put(s.with, s);
        }
    }

    private void save(Session s) {
        if (dbHelper == null) return;
        ContentValues cv = new ContentValues();
        cv.put("with", s.with);
        cv.put("chatType", s.chatType);
        cv.put("unread", s.unread);
        cv.put("lastUniqueId", s.lastUniqueId);
        cv.put("lastTime", s.lastTime);
        cv.put("stick", s.stick);
        dbHelper.replace("im_session", cv);
    }

    /** Puts a sent or received message at the head of its session, unless a newer one is there; a received one counts as unread. */
    public synchronized void onMessage(ChatMessage msg, boolean incoming) {
        if (msg == null || msg.getWith() == null) return;
        Session s = sessions.get(msg.getWith());
        if (s == null) {
            s = new Session();
            s.with = msg.getWith();
            s.chatType = msg.getChatType();
            sessions.put(s.with, s);
        }
        long time;
        try {
            time = Long.parseLong(msg.getTimestamp());
        } catch (Exception e) {
            time = System.currentTimeMillis();
        }
        if (s.lastUniqueId == null || time >= s.lastTime) { // messages waiting on the server come in together, in any order
            s.lastUniqueId = msg.getUniqueId();
            s.lastTime = time;
        }
        if (incoming && "unread".equals(msg.getReadStatus())) s.unread++;
        save(s);
    }

    /** The sessions, the stuck ones first, then the newest. */
    public List<Session> getSessions() {
        List<Session> list = new ArrayList<>(sessions.values());
        list.sort((a, b) -> a.stick != b.stick ? Long.compare(b.stick, a.stick) : Long.compare(b.lastTime, a.lastTime));
        return list;
    }

    /** The unread messages of all sessions. */
    public int getUnread() {
        int n = 0;
        for (Session s : sessions.values()) n += s.unread;
        return n;
    }

    public int getUnread(String with) {
        Session s = with == null ? null : sessions.get(with);
        return s == null ? 0 : s.unread;
    }

    /** Counts the unread received messages of each session again from the stored messages. */
    public void recountUnread() {
        if (dbHelper == null) return;
        for (Session s : sessions.values()) {
            s.unread = dbHelper.getCount("SELECT count(*) FROM im_msg_his WHERE with=? AND dir=? AND readStatus=?",
                    new String[]{s.with, "recv_message", "unread"});
            save(s);
        }
    }

    /** Marks the session read: its received messages and its count. */
    public void setSessionRead(String with) {
        Session s = sessions.get(with);
        if (s == null || dbHelper == null) return;
        ContentValues cv = new ContentValues();
        cv.put("readStatus", "read");
        dbHelper.update("im_msg_his", cv, "with=? AND dir=? AND readStatus=?", new String[]{with, "recv_message", "unread"});
        s.unread = 0;
        save(s);
    }

    /** After the last message of the session was deleted, the message before it becomes the last. */
    public void updateSessionLastMsgWhenDelLastMsg(ChatMessage deleted) {
        if (deleted == null || deleted.getWith() == null) return;
        Session s = sessions.get(deleted.getWith());
        if (s == null || !deleted.getUniqueId().equals(s.lastUniqueId) || dbHelper == null) return;
        ChatMessage last = dbHelper.queryForObject(MessageManager.getInstance().chatMessageRowMapper,
                "SELECT * FROM im_msg_his WHERE with=? AND status!=? ORDER BY timestamp DESC LIMIT 1",
                new String[]{s.with, "hide"});
        s.lastUniqueId = last == null ? null : last.getUniqueId();
        save(s);
    }

    /**
     * The login sync of the sessions: the messages that arrived while offline have come in with the
     * session and are counted now. Returns the number of sessions.
     */
    public int syncSession(boolean countUnread) {
        if (dbHelper == null) return -1;
        if (sessions.isEmpty()) loadSessions();
        if (countUnread) recountUnread();
        Log.i(TAG, "sessions " + sessions.size() + ", unread " + getUnread());
        return sessions.size();
    }

    /**
     * The sync of the feedback (support) sessions; fix drops their stale unread counts first. The feedback
     * master gets the sessions' writers and AI switches from the server.
     */
    public int syncFeedbackSession(boolean fix) {
        if (dbHelper == null) return -1;
        if (AccountManager2.getInstance().isFeedBackMaster()) {
            try {
                for (ak.im.module.FeedbackSession f : JsonListRequest.list("feedback-sessions", new HashMap<>(), ak.im.module.FeedbackSession.class)) {
                    feedbackSessions.put(f.getAkeyId(), f);
                }
            } catch (Exception e) {
                Log.w(TAG, "feedback sessions not synced," + e.getMessage());
            }
        }
        int n = 0;
        for (Session s : sessions.values()) {
            if (!"feedback".equals(s.chatType)) continue;
            if (fix) s.unread = 0;
            save(s);
            n++;
        }
        return n;
    }

    /**
     * The session with a contact or group (its JID, or a group's simple name), or null when there is
     * none; its id is derived from the peer's name and the account's.
     */
    public AKSessionBean getAKSession(String with) {
        if (with == null) return null;
        Session s = sessions.get(with);
        if (s == null && !with.contains("@")) s = sessions.get(GroupManager.getGroupJid(with));
        if (s == null) return null;
        String name = s.with.split("@")[0];
        AKSessionBean bean = new AKSessionBean(ak.im.utils.StringUtils.getSessionIdByName(name,
                AccountManager2.getInstance().getUsername()), s.with);
        bean.setUnread(s.unread);
        if ("feedback".equals(s.chatType)) bean.setFeedbackSession(feedbackSession(s));
        return bean;
    }

    /** The feedback (support) sessions with their unread counts, keyed by UserManager.getFeedBackWithByJid(with). */
    public ConcurrentHashMap<String, AKSessionBean> getFeedbackSessionMap() {
        ConcurrentHashMap<String, AKSessionBean> map = new ConcurrentHashMap<>();
        for (Session s : sessions.values()) {
            if (!"feedback".equals(s.chatType)) continue;
            AKSessionBean bean = new AKSessionBean(s.with, s.with);
            bean.setUnread(s.unread);
            bean.setLastMessageTime(s.lastTime);
            bean.setPremierTime(s.lastTime);
            bean.setFeedbackSession(feedbackSession(s));
            map.put(UserManager.getFeedBackWithByJid(s.with), bean);
        }
        return map;
    }

    /** The feedback session of the chat: the server's one, else one from the writer's name and the last message. */
    private ak.im.module.FeedbackSession feedbackSession(Session s) {
        String name = UserManager.getFeedBackWithByJid(s.with);
        ak.im.module.FeedbackSession f = feedbackSessions.get(name);
        if (f == null) {
            f = new ak.im.module.FeedbackSession();
            f.setSessionId(name);
            f.setAkeyId(name);
            f.setNickName(name);
            f.setPhone("");
        }
        ChatMessage last = s.lastUniqueId == null ? null : MessageManager.getInstance().getOneMessageByUniqueId(s.lastUniqueId);
        if (last != null) f.setContent(last.getContent());
        f.setTimestamp(s.lastTime);
        return f;
    }

    /** Puts the session at the top (time of sticking, 0 to unstick), in the background. */
    public void stickSessionAsync(String with, long stick) {
        new Thread(() -> {
            Session s = sessions.get(with);
            if (s == null) return;
            s.stick = stick;
            save(s);
            ak.im.utils.EventBusUtils.sendEvent(new ak.im.event.SessionRefreshEvent());
        }, "stick-session").start();
    }

    /** Forgets the session of the chat partner. */
    public void removeSession(String with) {
        sessions.remove(with);
        if (dbHelper != null) dbHelper.deleteByCondition("im_session", "with=?", new String[]{with});
    }

    // ------------------------------------------------------------------ members the screens call

    /** The id of the session with the peer (JID or name) for the account, as the server derives it. */
    public String generateSessionID(String with) {
        if (with == null) return null;
        return ak.im.utils.StringUtils.getSessionIdByName(with.split("@")[0], AccountManager2.getInstance().getUsername());
    }

    /** The session whose id (or peer) this is, or null. */
    public AKSessionBean getAKSessionBySessionId(String sessionIdOrWith) {
        if (sessionIdOrWith == null) return null;
        for (Session s : sessions.values()) {
            if (sessionIdOrWith.equals(s.with) || sessionIdOrWith.equals(generateSessionID(s.with))) return getAKSession(s.with);
        }
        return null;
    }

    /** Removes the session from the list (its messages stay). */
    public void deleteSession(String with) {
        deleteSession(with, null, null, false);
    }

    /**
     * Removes the session from the list (its messages too when deleteMessages is set) and refreshes
     * the session screens.
     */
    public void deleteSession(String with, String type, ak.im.ui.activity.IBaseActivity activity, boolean deleteMessages) {
        if (with == null) return;
        Log.i(TAG, "delete session " + with + " of type " + type);
        if (deleteMessages) MessageManager.getInstance().delChatHisByName(with);
        removeSession(with);
        ak.im.utils.EventBusUtils.sendEvent(new ak.im.event.SessionRefreshEvent());
    }

    /** Marks every message of the session read, here and on the server (read receipts). */
    public void cleanAllUnreadMsgRemoteAndLocalByWith(ak.im.module.ChatHisBean bean, String chatType) {
        if (bean == null || bean.getWith() == null || dbHelper == null) return;
        List<String> ids = dbHelper.queryForList((c, i) -> c.getString(0),
                "SELECT uniqueId FROM im_msg_his WHERE with=? AND dir=? AND readStatus=?",
                new String[]{bean.getWith(), "recv_message", "unread"});
        setSessionRead(bean.getWith());
        if (!ids.isEmpty()) {
            new Thread(() -> MessageManager.setReadToServer(ids, bean.getWith(), chatType), "session-read").start();
        }
        ak.im.utils.EventBusUtils.sendEvent(new ak.im.event.SessionRefreshEvent());
    }

    /** The system notice session: its unread count goes and it drops from the list. */
    public void clearNoticeSession() {
        Session s = sessions.get("notice_service");
        if (s == null) return;
        s.unread = 0;
        removeSession(s.with);
    }

    /** Sessions opened from the contact list that are still without messages (peer -> shown). */
    private final ConcurrentHashMap<String, Boolean> tempSessionWithMap = new ConcurrentHashMap<>();

    public ConcurrentHashMap<String, Boolean> getTempSessionWithMap() {
        return tempSessionWithMap;
    }

    /** Marks the session read (or keeps it unread); false when there is no session with the peer yet. */
    public boolean updateSessionReadStatus(String with, boolean read) {
        Session s = with == null ? null : sessions.get(with);
        if (s == null) return false;
        if (read) setSessionRead(with);
        tempSessionWithMap.remove(with);
        ak.im.utils.EventBusUtils.sendEvent(new ak.im.event.SessionRefreshEvent());
        return true;
    }

    /** The same for a session just created: a new session without messages gets its row first. */
    public boolean updateSessionReadStatusForCreate(String with, boolean read) {
        if (with == null) return false;
        if (!sessions.containsKey(with)) {
            Session s = new Session();
            s.with = with;
            s.chatType = with.contains("@conference.") ? "group" : "single";
            s.lastTime = System.currentTimeMillis();
            sessions.put(with, s);
            save(s);
        }
        return updateSessionReadStatus(with, read);
    }

    /** Keeps how far the session has been read (its read flag and count). */
    public void updateSessionReadSeq(AKSessionBean bean) {
        if (bean == null || bean.getWith() == null) return;
        Session s = sessions.get(bean.getWith());
        if (s == null) return;
        s.unread = bean.getUnread();
        save(s);
    }

    /** Empties the unread counts and the last messages of all sessions up to the time (secure messages destroyed). */
    public void resetAll(String time) {
        long t;
        try {
            t = Long.parseLong(time);
        } catch (Exception e) {
            return;
        }
        for (Session s : sessions.values()) {
            if (s.lastTime > t) continue;
            s.unread = 0;
            s.lastUniqueId = null;
            save(s);
        }
        ak.im.utils.EventBusUtils.sendEvent(new ak.im.event.SessionRefreshEvent());
    }

    /** Whether the contact list shows which users may only read: not for the call purposes. */
    public boolean isShowOnlyReadIconByPurpose(String purpose) {
        return purpose != null && !"voip_call".equals(purpose) && !"voip_invite".equals(purpose);
    }

    private ak.im.module.ChatHisBean hisBean(Session s) {
        ak.im.module.ChatHisBean b = new ak.im.module.ChatHisBean();
        b.setWith(s.with);
        b.setChatType(s.chatType);
        b.setUnreadCount(s.unread);
        b.setTime(s.lastTime);
        ChatMessage last = s.lastUniqueId == null ? null : MessageManager.getInstance().getOneMessageByUniqueId(s.lastUniqueId);
        if (last != null) {
            b.setFrom(last.getFrom());
            b.setContent(last.getContent());
        }
        return b;
    }

    /** The session with the support assistant, or null. */
    public ak.im.module.ChatHisBean getAKAssistantChatBean() {
        for (Session s : sessions.values()) {
            if (UserManager.getInstance().isMeOrAssistant(s.with.split("@")[0]) && !UserManager.getInstance().isUserMebyJID(s.with)) {
                return hisBean(s);
            }
        }
        return null;
    }

    /** The feedback (support) sessions, the newest first. */
    public List<ak.im.module.ChatHisBean> getRecentFeedbackChatHisBean() {
        List<ak.im.module.ChatHisBean> list = new ArrayList<>();
        for (Session s : getSessions()) if ("feedback".equals(s.chatType)) list.add(hisBean(s));
        return list;
    }

    // ------------------------------------------------------------------ AI translation of a session

    /** The translation settings of the session (kept as JSON in the account's settings); chatType as Akeychat.ChatType. */
    public ak.im.module.TranslateConfigData getTranslateConfigByWith(String with, int chatType) {
        String json = AccountManager2.getInstance().getMMKV().getString("translate_config_" + with, null);
        ak.im.module.TranslateConfigData c = json == null ? null : DatabaseHelper.GSON.fromJson(json, ak.im.module.TranslateConfigData.class);
        return c != null ? c : new ak.im.module.TranslateConfigData(with);
    }

    /**
     * Switches the translation of the session's sent (direction 1) or received (2) messages on the
     * server and keeps it; a language, when given, is the one messages are translated to. Emits
     * "success".
     */
    /**
     * Direction 3: sets the language the session's messages are translated to; both switches stay
     * as they are.
     */
    public io.reactivex.Observable<String> changeSessionTranslateConfig(android.content.Context context,
            ak.im.module.TranslateConfigData config, int direction, String toLan) {
        return changeSessionTranslateConfig(context, config, direction, config.getOpenRcv(), toLan);
    }

    public io.reactivex.Observable<String> changeSessionTranslateConfig(android.content.Context context,
            ak.im.module.TranslateConfigData config, int direction, boolean open, String... toLan) {
        return io.reactivex.Observable.fromCallable(() -> {
            java.util.Map<String, String> p = new HashMap<>();
            p.put("with", config.getWith());
            p.put("direction", String.valueOf(direction));
            p.put("open", String.valueOf(open));
            String lan = toLan.length > 0 && toLan[0] != null ? toLan[0] : config.getTranslateToLan();
            if (lan != null) p.put("lan", lan);
            com.asim.protobuf.Akeychat.OpBaseResult r = ManagerIQ.request("session-translate-set", p,
                    com.asim.protobuf.Akeychat.OpBaseResult.parser());
            if (r.getReturnCode() != 0) throw new Exception(r.getDescription());
            if (direction == 1) config.setOpenSent(open);
            else config.setOpenRcv(open);
            if (lan != null) config.setTranslateToLan(lan);
            AccountManager2.getInstance().getMMKV().putString("translate_config_" + config.getWith(),
                    DatabaseHelper.GSON.toJson(config));
            return "success";
        });
    }
}
