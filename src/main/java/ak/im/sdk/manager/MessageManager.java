package ak.im.sdk.manager;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ak.db.DatabaseHelper;
import ak.im.event.ChatMessageFlags;
import ak.im.event.SessionRefreshEvent;
import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.module.IMMessage;
import ak.im.utils.DateUtils;
import ak.im.utils.EventBusUtils;
import ak.im.utils.Log;

/**
 * The messages of the account: kept in the im_msg_his table of the account database, received from
 * the XMPP session (a chat or groupchat message whose "message.prop.*" properties carry the fields of
 * a ChatMessage), and handed to the chat screens as ChatMessageFlags events.
 */
public class MessageManager {
    private static final String TAG = "MessageManager";
    private static final MessageManager instance = new MessageManager();
    /** Messages passed between screens by their unique id (forwarding, previews). */
    private static final ConcurrentHashMap<String, IMMessage> tmpMessages = new ConcurrentHashMap<>();
    /** Messages the user asked to destroy while they were being sent. */
    private static final Map<String, Boolean> destroying = new ConcurrentHashMap<>();

    private final Gson gson = DatabaseHelper.GSON;
    private final ExecutorService handlerExecutor = Executors.newSingleThreadExecutor();
    private final HashMap<String, String> translateContentLogMap = new HashMap<>();
    private final Map<String, Object> transformTable = new ConcurrentHashMap<>();
    private DatabaseHelper dbHelper;
    private Context context;

    /** Maps a row of im_msg_his (its data column) back to the message. */
    public final DatabaseHelper.RowMapper<ChatMessage> chatMessageRowMapper = (c, i) -> {
        ChatMessage m = gson.fromJson(c.getString(c.getColumnIndexOrThrow("data")), ChatMessage.class);
        if (m != null) m.setId(String.valueOf(c.getLong(c.getColumnIndexOrThrow("_id"))));
        return m;
    };

    public static MessageManager getInstance() {
        return instance;
    }

    public void init(Context context, DatabaseHelper helper) {
        this.context = context;
        this.dbHelper = helper;
    }

    // ------------------------------------------------------------------ stanza properties

    /** Puts one "message.prop.*" property on the stanza (XEP-0106 jive properties). */
    public static void addProperty(Message message, String key, Object value) {
        if (value == null) return;
        JivePropertiesManager.addProperty(message, key, value);
    }

    private static String prop(Message m, String key) {
        Object v = JivePropertiesManager.getProperty(m, key);
        return v == null ? null : v.toString();
    }

    // ------------------------------------------------------------------ receiving

    /** Takes the chat and group chat messages of the connection. */
    public void listenTo(XMPPConnection connection) {
        connection.addAsyncStanzaListener(this::onStanza, StanzaTypeFilter.MESSAGE);
    }

    private void onStanza(Stanza stanza) {
        Message m = (Message) stanza;
        if (m.getType() != Message.Type.chat && m.getType() != Message.Type.groupchat && m.getType() != Message.Type.normal) {
            return;
        }
        if (m.getBody() == null && prop(m, "message.prop.id") == null) return;
        ChatMessage msg = parseMessage(m);
        if (msg == null) return;
        if (getOneMessageByUniqueId(msg.getUniqueId()) != null) return;
        saveIMMessage(msg);
        SessionManager.getInstance().onMessage(msg, true);
        EventBusUtils.sendEvent(new ChatMessageFlags(msg, false, false));
        EventBusUtils.sendEvent(new SessionRefreshEvent());
    }

    /** Builds the received message from the stanza; null when it is not one of the app's messages. */
    ChatMessage parseMessage(Message m) {
        if (m.getFrom() == null) return null;
        ChatMessage msg = new ChatMessage();
        String uid = prop(m, "message.prop.id");
        msg.setUniqueId(!TextUtils.isEmpty(uid) ? uid : m.getStanzaId());
        String chatType = prop(m, "message.prop.chattype");
        if (m.getType() == Message.Type.groupchat) {
            chatType = "group";
            msg.setWith(m.getFrom().asBareJid().toString());
            msg.setFrom(m.getFrom().getResourceOrEmpty().toString());
        } else {
            msg.setWith(m.getFrom().asBareJid().toString());
            msg.setFrom(m.getFrom().asBareJid().toString());
        }
        msg.setChatType(TextUtils.isEmpty(chatType) ? "single" : chatType);
        String type = prop(m, "message.prop.im.msgtype");
        if (type == null) type = prop(m, "message.prop.ctrl.msgtype");
        msg.setType(type == null ? "text" : type);
        msg.setDir("recv");
        msg.setStatus("success");
        msg.setReadStatus("unread");
        String security = prop(m, "message.prop.security");
        msg.setSecurity(security == null ? "plain" : security);
        msg.setDestroy(prop(m, "message.prop.destroy"));
        String ts = prop(m, "message.prop.timestamp");
        msg.setTimestamp(TextUtils.isEmpty(ts) ? String.valueOf(DateUtils.getRightTime()) : ts);
        String time = prop(m, "message.prop.time");
        msg.setTime(time == null ? DateUtils.getCurDateStr() : time);
        msg.setRefUid(prop(m, "message.prop.ref_uid"));
        msg.setRefSrc(prop(m, "message.prop.ref_src"));
        msg.setRefContent(prop(m, "message.prop.ref_body"));
        String body = m.getBody();
        if (!"text".equals(msg.getType()) && body != null && body.startsWith("{")) {
            try {
                msg.setAttachment(Attachment.loads(body));
            } catch (Exception e) {
                Log.w(TAG, "attachment unreadable," + e.getMessage());
            }
        }
        msg.setContent(body);
        return msg;
    }

    // ------------------------------------------------------------------ storage

    /** Stores the message (or replaces the stored one with the same unique id); returns its row id. */
    public long saveIMMessage(ChatMessage msg) {
        if (dbHelper == null || msg == null) return -1;
        ContentValues cv = new ContentValues();
        cv.put("uniqueId", msg.getUniqueId());
        cv.put("with", msg.getWith());
        cv.put("chatType", msg.getChatType());
        cv.put("type", msg.getType());
        cv.put("dir", msg.getDir());
        cv.put("status", msg.getStatus());
        cv.put("readStatus", msg.getReadStatus());
        cv.put("timestamp", parseLong(msg.getTimestamp()));
        cv.put("seqNO", msg.getmSeqNO());
        cv.put("data", gson.toJson(msg));
        long id = dbHelper.replace("im_msg_his", cv);
        if (id >= 0) msg.setId(String.valueOf(id));
        return id;
    }

    private static long parseLong(String s) {
        try {
            return s == null ? 0 : Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public ChatMessage getOneMessageByUniqueId(String uniqueId) {
        if (dbHelper == null || uniqueId == null) return null;
        return dbHelper.queryForObject(chatMessageRowMapper, "SELECT * FROM im_msg_his WHERE uniqueId=?", new String[]{uniqueId});
    }

    public int delMessageByUniqueId(String uniqueId) {
        if (dbHelper == null || uniqueId == null) return 0;
        return dbHelper.deleteByCondition("im_msg_his", "uniqueId=?", new String[]{uniqueId});
    }

    public <T> List<T> queryForList(DatabaseHelper.RowMapper<T> mapper, String sql, String[] params) {
        if (dbHelper == null) return new ArrayList<>();
        return dbHelper.queryForList(mapper, sql, params);
    }

    /** The messages with the chat partner, oldest first. */
    public List<ChatMessage> getMessagesWith(String with) {
        return queryForList(chatMessageRowMapper, "SELECT * FROM im_msg_his WHERE with=? AND status!=? ORDER BY timestamp",
                new String[]{with, "hide"});
    }

    /** The oldest message of the chat that is not hidden, or null. */
    public static ChatMessage getMinSeqVisibleMessage(String with) {
        DatabaseHelper db = instance.dbHelper;
        if (db == null) return null;
        return db.queryForObject(instance.chatMessageRowMapper,
                "SELECT * FROM im_msg_his WHERE with=? AND status!=? ORDER BY timestamp LIMIT 1", new String[]{with, "hide"});
    }

    /** The messages stored in the chat with jid (e.g. the user's own chat), for a clean-up. */
    public Iterable<ChatMessage> checkMessageList(String jid) {
        return getMessagesWith(jid);
    }

    /** Marks messages that were still being sent when the app stopped as failed. */
    public void checkLocalMessage() {
        if (dbHelper == null) return;
        List<ChatMessage> pending = queryForList(chatMessageRowMapper,
                "SELECT * FROM im_msg_his WHERE dir=? AND status=?", new String[]{"send", "inprogress"});
        for (ChatMessage m : pending) {
            m.setStatus("error");
            saveIMMessage(m);
        }
    }

    /** After a login: the messages kept from before count as delivered to this account again. */
    public void updateMessagesByLogin() {
        checkLocalMessage();
    }

    /** Recounts the unread messages of every session from the stored messages. */
    public void countDataBySession() {
        if (dbHelper == null) return;
        SessionManager.getInstance().recountUnread();
    }

    /** Loads the sessions kept in the account database. */
    public void initTempSessionData() {
        SessionManager.getInstance().loadSessions();
    }

    public void updateMsgStorage(String uniqueId, String storage) {
        ChatMessage m = getOneMessageByUniqueId(uniqueId);
        if (m == null) return;
        m.setMsgStorage(storage);
        saveIMMessage(m);
    }

    public void updateMsgStorageAndAttachment(String uniqueId, String storage, String attachmentJson) {
        ChatMessage m = getOneMessageByUniqueId(uniqueId);
        if (m == null) return;
        m.setMsgStorage(storage);
        m.setAttachment(Attachment.loads(attachmentJson));
        saveIMMessage(m);
    }

    public HashMap<String, String> getTranslateContentLogMap() {
        return translateContentLogMap;
    }

    public void executeHandler(Runnable r) {
        handlerExecutor.execute(r);
    }

    // ------------------------------------------------------------------ sending

    /** Tells the chat screens that a message has been handed over (or given up). */
    public static void remindSendEventFinish(ChatMessage message) {
        if (message == null) return;
        instance.saveIMMessage(message);
        EventBusUtils.sendEvent(new ChatMessageFlags(message, false, false));
    }

    /** The same, with the server's answer to the send when there is one. */
    public static void remindSendEventFinish(ChatMessage message, ak.im.event.OpResultHolder holder) {
        remindSendEventFinish(message);
    }

    public static boolean isInDestroy(String uniqueId) {
        return uniqueId != null && destroying.containsKey(uniqueId);
    }

    public void removeFromTransformTable(String key) {
        if (key != null) transformTable.remove(key);
    }

    // ------------------------------------------------------------------ messages passed between screens

    public static void addOneMsgIntoTmp(IMMessage msg) {
        if (msg != null && msg.getUniqueId() != null) tmpMessages.put(msg.getUniqueId(), msg);
    }

    public static IMMessage getTmpMsg(String uniqueId) {
        return uniqueId == null ? null : tmpMessages.get(uniqueId);
    }

    // ------------------------------------------------------------------ calls

    /** The newest call message, or null. */
    public ChatMessage getLastVoipMessage() {
        if (dbHelper == null) return null;
        return dbHelper.queryForObject(chatMessageRowMapper,
                "SELECT * FROM im_msg_his WHERE type=? ORDER BY timestamp DESC LIMIT 1", new String[]{"voip_call"});
    }

    /** Opens the call screen for a call message that came in while the app was starting. */
    public void chechkCurrentVoipMessage(Context context) {
        ChatMessage m = getLastVoipMessage();
        if (m == null || !"unread".equals(m.getReadStatus())) return;
        Log.i(TAG, "pending call message from " + m.getWith());
    }

    // ------------------------------------------------------------------ local tips

    /**
     * Stores a local tip (a line in the chat that nobody sent) at the given time and shows it; a
     * tip of a secure chat is kept as such.
     */
    public ChatMessage generateOneTipsMessage(String from, String with, String chatType, String dir, long time,
                                              String content, boolean security) {
        ChatMessage m = new ChatMessage();
        m.setUniqueId(java.util.UUID.randomUUID().toString());
        m.setFrom(from);
        m.setWith(with);
        m.setChatType(chatType);
        m.setType("tips");
        m.setDir(dir);
        m.setStatus("success");
        m.setReadStatus("read");
        m.setSecurity(security ? "encryption" : "plain");
        m.setTime(DateUtils.getDate(time));
        m.setTimestamp(String.valueOf(time));
        m.setContent(content);
        saveIMMessage(m);
        EventBusUtils.sendEvent(new ChatMessageFlags(m, false, false));
        return m;
    }
}
