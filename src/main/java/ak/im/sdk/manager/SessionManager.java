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

    /** Puts a sent or received message at the head of its session; a received one counts as unread. */
    public void onMessage(ChatMessage msg, boolean incoming) {
        if (msg == null || msg.getWith() == null) return;
        Session s = sessions.get(msg.getWith());
        if (s == null) {
            s = new Session();
            s.with = msg.getWith();
            s.chatType = msg.getChatType();
            sessions.put(s.with, s);
        }
        s.lastUniqueId = msg.getUniqueId();
        try {
            s.lastTime = Long.parseLong(msg.getTimestamp());
        } catch (Exception e) {
            s.lastTime = System.currentTimeMillis();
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
                    new String[]{s.with, "recv", "unread"});
            save(s);
        }
    }

    /** Marks the session read: its received messages and its count. */
    public void setSessionRead(String with) {
        Session s = sessions.get(with);
        if (s == null || dbHelper == null) return;
        ContentValues cv = new ContentValues();
        cv.put("readStatus", "read");
        dbHelper.update("im_msg_his", cv, "with=? AND dir=? AND readStatus=?", new String[]{with, "recv", "unread"});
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

    /** The sync of the feedback (support) sessions; fix drops their stale unread counts first. */
    public int syncFeedbackSession(boolean fix) {
        if (dbHelper == null) return -1;
        int n = 0;
        for (Session s : sessions.values()) {
            if (!"feedback".equals(s.chatType)) continue;
            if (fix) s.unread = 0;
            save(s);
            n++;
        }
        return n;
    }

    /** The feedback (support) sessions with their unread counts, keyed by UserManager.getFeedBackWithByJid(with). */
    public ConcurrentHashMap<String, AKSessionBean> getFeedbackSessionMap() {
        ConcurrentHashMap<String, AKSessionBean> map = new ConcurrentHashMap<>();
        for (Session s : sessions.values()) {
            if (!"feedback".equals(s.chatType)) continue;
            AKSessionBean bean = new AKSessionBean(s.with, s.with);
            bean.setUnread(s.unread);
            map.put(UserManager.getFeedBackWithByJid(s.with), bean);
        }
        return map;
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
}
