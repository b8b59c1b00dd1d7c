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
import ak.im.module.ChatMessageBuilder;
import ak.im.module.IMMessage;
import ak.im.utils.DateUtils;
import ak.im.utils.EventBusUtils;
import ak.im.utils.Log;
import ak.smack.PageResult;
import io.reactivex.Observable;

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
    /** The ids of messages recalled before they came. */
    private final java.util.Set<String> recalled = ConcurrentHashMap.newKeySet();

    private final Gson gson = DatabaseHelper.GSON;
    private final ExecutorService handlerExecutor = Executors.newSingleThreadExecutor();
    private final HashMap<String, String> translateContentLogMap = new HashMap<>();
    /** The forward tasks still running (task -> friend -> state), as MainActivity keeps it. */
    private com.alibaba.fastjson.JSONObject transformTable = new com.alibaba.fastjson.JSONObject();
    private final ArrayList<ChatMessage> oldTransFormMsgs = new ArrayList<>();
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
        connection.addSyncStanzaListener(this::onStanza, StanzaTypeFilter.MESSAGE); // one at a time, in the order they come
    }

    private void onStanza(Stanza stanza) {
        Message m = (Message) stanza;
        if (m.getType() != Message.Type.chat && m.getType() != Message.Type.groupchat && m.getType() != Message.Type.normal) {
            return;
        }
        if ("read_receipt".equals(prop(m, "message.prop.ctrl.msgtype"))) {
            onReadReceipt(prop(m, "message.prop.read.ids"));
            return;
        }
        if ("message-ack".equals(prop(m, "message.prop.ctrl.msgtype"))) { // the server took our one-to-one message
            onServerAck(prop(m, "message.prop.id"));
            return;
        }
        if ("message-destroy".equals(prop(m, "message.prop.ctrl.msgtype"))) {
            onRemoteDestroy(prop(m, "message.prop.destroy.with"), prop(m, "message.prop.destroy.ids"));
            return;
        }
        String ctrl = prop(m, "message.prop.ctrl.msgtype");
        if (ctrl != null && ctrl.startsWith("unstablechat_")) { // UnstableChatManager.sendUnstableChatOperation of the other side
            UnstableChatManager.getIntance().onOperation(ctrl.substring("unstablechat_".length()), m.getFrom().asBareJid().toString(),
                    prop(m, "message.prop.unstable.sessionid"), prop(m, "message.prop.unstablechatowner"),
                    prop(m, "message.prop.unstable.settime"), prop(m, "message.prop.unstable.configtime"));
            return;
        }
        if ("group-info-set".equals(ctrl)) { // the server's word of a group's changed setting
            GroupManager.getInstance().onGroupInfoChanged(prop(m, "message.prop.group"), prop(m, "message.prop.group.key"),
                    prop(m, "message.prop.group.value"));
            return;
        }
        if ("group-members".equals(ctrl)) { // the server's word of a change of a group's members
            GroupManager.getInstance().onMembersChanged(prop(m, "message.prop.group"), prop(m, "message.prop.group.member"));
            return;
        }
        if (m.getBody() == null && prop(m, "message.prop.id") == null) return;
        ChatMessage msg = parseMessage(m);
        if (msg == null) return;
        if ("unstable".equals(msg.getChatType())) { // an ephemeral chat's message lives in memory only, shown by its open chat
            msg.setUnStableChatOwner(prop(m, "message.prop.unstablechatowner"));
            msg.setId(Long.toString(UnstableChatManager.getIntance().saveUnstableMessage(msg)));
            EventBusUtils.sendEvent(new ChatMessageFlags(msg, true, false));
            return;
        }
        synchronized (MessageManager.class) { // with the sender's own state (remindSendEventFinish)
            ChatMessage mine = getOneMessageByUniqueId(msg.getUniqueId());
            if (mine != null && "group".equals(msg.getChatType()) && "send_message".equals(mine.getDir()) && "inprogress".equals(mine.getStatus())) {
                mine.setStatus("success"); // the group gave our message to its members (the room's copy of it came back)
                remindSendEventFinish(mine);
                return;
            }
            if (mine != null && msg.getNotificationBean() == null) return; // a notification's new state replaces it
            if (recalled.remove(msg.getUniqueId())) return; // its recall came first (the server's deliveries may pass each other)
        }
        saveIMMessage(msg);
        if (msg.getNotificationBean() != null) GroupManager.getInstance().onGroupNotice(msg.getNotificationBean()); // a group I am out of goes
        SessionManager.getInstance().onMessage(msg, true);
        EventBusUtils.sendEvent(new ChatMessageFlags(msg, false, false));
        EventBusUtils.sendEvent(new SessionRefreshEvent());
    }

    /** Our message the server acknowledged is sent (success), as a group's copy of it makes a group message. */
    private void onServerAck(String id) {
        synchronized (MessageManager.class) {
            ChatMessage mine = getOneMessageByUniqueId(id);
            if (mine == null || !"send_message".equals(mine.getDir()) || !"inprogress".equals(mine.getStatus())) return;
            mine.setStatus("success");
            remindSendEventFinish(mine);
        }
    }

    /**
     * The other side recalled its messages (destroyMessagesRemotely there): they go from here too, from the
     * chat shown (ArrayPayload), from a preview showing one (recvDestroyMsgDelAction) and from the session's
     * last message and unread count.
     */
    private void onRemoteDestroy(String with, String ids) {
        if (TextUtils.isEmpty(ids)) return;
        org.json.JSONArray gone = new org.json.JSONArray();
        for (String id : ids.split(",")) {
            ChatMessage msg = getOneMessageByUniqueId(id);
            if (msg == null) recalled.add(id); // still on its way: it goes when it comes
            if (msg == null || !msg.getWith().equals(with)) continue;
            delMessageByUniqueId(id);
            SessionManager.getInstance().updateSessionLastMsgWhenDelLastMsg(msg);
            gone.put(id);
            android.content.Intent i = new android.content.Intent(ak.im.res.ActionConstants.recvDestroyMsgDelAction);
            i.putExtra("message.prop.type.chat", msg);
            ak.application.AKApplication.appContext.sendBroadcast(i);
        }
        if (gone.length() == 0) return;
        SessionManager.getInstance().recountUnread(); // a recalled unread message no longer counts
        EventBusUtils.sendEvent(new ak.im.event.ArrayPayload(with, gone.length(), gone));
        EventBusUtils.sendEvent(new SessionRefreshEvent());
    }

    /**
     * The other side read our messages: they are marked read by the peer (peer_read, as the chat's receipt shows it) and
     * shown again. In a group a member read it: only the sender's copy changes, to the group state whose receipt opens
     * who read it (GroupReceiptDetailsActivity).
     */
    private void onReadReceipt(String ids) {
        if (TextUtils.isEmpty(ids)) return;
        for (String id : ids.split(",")) {
            ChatMessage msg = getOneMessageByUniqueId(id);
            if (msg == null || "group".equals(msg.getChatType()) && !"send_message".equals(msg.getDir())) continue;
            String state = "group".equals(msg.getChatType()) ? groupReadStatus(msg) : "peer_read";
            synchronized (MessageManager.class) { // the message as it is now: its sending may have ended meanwhile
                msg = getOneMessageByUniqueId(id);
                if (msg == null) continue;
                msg.setReadStatus(state);
                saveIMMessage(msg);
            }
            EventBusUtils.sendEvent(new ChatMessageFlags(msg, false, false));
        }
    }

    /**
     * The state of our group message that a member read: all_ when the server counts no member who has not
     * read it, else someone_; read, or destroyed for a message burnt after reading.
     */
    private String groupReadStatus(ChatMessage msg) {
        boolean burn = "burn_after_read".equals(msg.getDestroy());
        com.alibaba.fastjson.JSONArray states = queryMsgStatusFromServer(GroupManager.getInstance().getSimpleNameByGroupname(msg.getWith()),
                msg.getUniqueId(), burn ? "destroyed" : "read");
        boolean all = states != null && !states.isEmpty();
        for (int i = 0; all && i < states.size(); i++) all = !states.getJSONObject(i).getString("status").startsWith("un");
        return (all ? "all_" : "someone_") + (burn ? "destroyed" : "read");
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
        if ("feedback".equals(chatType)) msg.setWith(UserManager.getFeedBackWithByJid(msg.getWith())); // as the feedback chat names it
        String type = prop(m, "message.prop.im.msgtype");
        if (type == null) type = prop(m, "message.prop.ctrl.msgtype");
        msg.setType(type == null ? "text" : type);
        boolean mine = "group".equals(chatType) && msg.getFrom().equals(AccountManager2.getInstance().getUsername()); // the room's copy of ours
        msg.setDir(mine ? "send_message" : "recv_message");
        msg.setStatus("success");
        msg.setReadStatus(mine ? "read" : "unread");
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
        msg.setmAttention(prop(m, "message.prop.attention"));
        String at = prop(m, "message.prop.at"); // the members the sender picked with @ (group)
        if (!TextUtils.isEmpty(at)) msg.setmBeAtJidsList(new ArrayList<>(java.util.Arrays.asList(at.split(","))));
        String body = m.getBody();
        if ("text".equals(msg.getType()) && !TextUtils.isEmpty(msg.getRefUid()))
            msg.setAttachment(quote(msg.getRefUid(), msg.getRefSrc(), msg.getRefContent(), prop(m, "message.prop.ref_original_msg_type")));
        if (!"text".equals(msg.getType()) && body != null && body.startsWith("{")) {
            try {
                msg.setAttachment(Attachment.loads(body));
            } catch (Exception e) {
                Log.w(TAG, "attachment unreadable," + e.getMessage());
            }
        }
        msg.setContent(body);
        if (msg.getWith().equals(NotificationManger.Companion.getInstance().getNotificationWith()) && body != null) {
            // the server's friend and group notices: the JSON body is the notice, its id the message's
            msg.setNotificationBean(gson.fromJson(body, ak.im.module.NotificationBean.class));
            msg.setChatType("session_type_notification");
            msg.setType(msg.getNotificationBean().getNotificationType());
            msg.setUniqueId(msg.getNotificationBean().getId());
            msg.setContent(NotificationManger.Companion.getInstance().parseNotificationBean2Hint(msg.getNotificationBean(), msg.getType(), false));
        }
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

    public boolean delMessageByUniqueId(String uniqueId) {
        if (dbHelper == null || uniqueId == null) return false;
        return dbHelper.deleteByCondition("im_msg_his", "uniqueId=?", new String[]{uniqueId}) > 0;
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
                "SELECT * FROM im_msg_his WHERE dir=? AND status=?", new String[]{"send_message", "inprogress"});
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
    public static synchronized void remindSendEventFinish(ChatMessage message) {
        if (message == null) return;
        ChatMessage stored = "inprogress".equals(message.getStatus()) ? instance.getOneMessageByUniqueId(message.getUniqueId()) : null;
        if (stored != null) { // what the server's acknowledgement (or its group's copy) and its readers set meanwhile stays
            if ("success".equals(stored.getStatus())) message.setStatus("success");
            message.setReadStatus(stored.getReadStatus());
        }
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

    public synchronized void removeFromTransformTable(String key) {
        if (key == null || !transformTable.containsKey(key)) return;
        transformTable.remove(key);
        saveTransformTable(transformTable.toJSONString());
    }

    public synchronized void setTransFormTable(com.alibaba.fastjson.JSONObject table) {
        this.transformTable = table == null ? new com.alibaba.fastjson.JSONObject() : table;
    }

    /** Keeps the forward table for the next start. */
    public void saveTransformTable(String json) {
        ak.im.sdk.manager.AccountManager2 am = ak.im.sdk.manager.AccountManager2.getInstance();
        am.getMMKV().putString(am.transFormTableKey(), json);
    }

    /** The messages of the forward task being resumed. */
    public ArrayList<ChatMessage> getOldTransFormMsgs() {
        return oldTransFormMsgs;
    }

    /** The unique ids of the messages of the chat that are still being sent. */
    public List<String> getUniqueIdForUnSendDone(String with) {
        return queryForList((c, i) -> c.getString(0), "SELECT uniqueId FROM im_msg_his WHERE with=? AND dir=? AND status=?",
                new String[]{with, "send_message", "inprogress"});
    }

    /** Deletes every message of the account; returns how many, or -1 when its database is not open. */
    public int clearAllMsg() {
        if (dbHelper == null) return -1;
        int n = dbHelper.deleteByCondition("im_msg_his", null, null);
        EventBusUtils.sendEvent(new SessionRefreshEvent());
        return n;
    }

    /** Deletes every message of the chat; its session too when removeSession is set, else it stays, empty. */
    public void deleteSessionMessage(String with, boolean removeSession) {
        if (removeSession) {
            deleteSessionMessage(with);
            return;
        }
        if (dbHelper == null || with == null) return;
        dbHelper.deleteByCondition("im_msg_his", "with=?", new String[]{with});
        EventBusUtils.sendEvent(new SessionRefreshEvent());
    }

    /** Deletes every message of the chat and its session. */
    public void deleteSessionMessage(String with) {
        if (dbHelper == null || with == null) return;
        dbHelper.deleteByCondition("im_msg_his", "with=?", new String[]{with});
        SessionManager.getInstance().removeSession(with);
        EventBusUtils.sendEvent(new SessionRefreshEvent());
    }


    // ------------------------------------------------------------------ small helpers of the screens

    /** Marks the message as one of the secure mode (encrypted) or a plain one. */
    public static void setSecurity(ChatMessage message, boolean security) {
        if (message != null) message.setSecurity(security ? "encryption" : "plain");
    }

    /** The size of the folder's files, leaving out the entries named in ignore. */
    public static long calculateFolderSize(String path, List<String> ignore) {
        if (path == null) return 0;
        java.io.File f = new java.io.File(path);
        if (!f.exists()) return 0;
        if (f.isFile()) return f.length();
        long size = 0;
        java.io.File[] children = f.listFiles();
        if (children == null) return 0;
        for (java.io.File c : children) {
            if (ignore != null && ignore.contains(c.getName())) continue;
            size += c.isDirectory() ? calculateFolderSize(c.getPath(), ignore) : c.length();
        }
        return size;
    }

    /**
     * Tells the sender that the messages were read (a control message naming their ids) and marks
     * them read here.
     */
    public static void setReadToServer(List<String> ids, String with, String chatType) {
        if (ids == null || ids.isEmpty() || with == null) return;
        DatabaseHelper db = instance.dbHelper;
        if (db != null) {
            for (String id : ids) {
                ChatMessage read = instance.getOneMessageByUniqueId(id);
                if (read == null) continue;
                read.setReadStatus("read");
                instance.saveIMMessage(read);
            }
            SessionManager.getInstance().recountUnread();
        }
        XMPPConnection conn = XMPPConnectionManager.Companion.getInstance().getConnection();
        if (conn == null) return;
        try {
            Message m = new Message(UserManager.getEntityJid(with), "group".equals(chatType) ? Message.Type.groupchat : Message.Type.chat);
            addProperty(m, "message.prop.type", "message.prop.type.ctrl");
            addProperty(m, "message.prop.ctrl.msgtype", "read_receipt");
            addProperty(m, "message.prop.chattype", chatType);
            addProperty(m, "message.prop.read.ids", TextUtils.join(",", ids));
            conn.sendStanza(m);
        } catch (Exception e) {
            Log.w(TAG, "read receipt not sent," + e.getMessage());
        }
    }

    // ------------------------------------------------------------------ messages passed between screens

    public static void addOneMsgIntoTmp(IMMessage msg) {
        if (msg != null && msg.getUniqueId() != null) tmpMessages.put(msg.getUniqueId(), msg);
    }

    @SuppressWarnings("unchecked")
    public static <T extends IMMessage> T getTmpMsg(String uniqueId) {
        return uniqueId == null ? null : (T) tmpMessages.get(uniqueId);
    }

    /** The read times of the members of a group message by user name, keyed by the message's unique id. */
    private final ConcurrentHashMap<String, java.util.HashMap<String, Long>> msgTimestamps = new ConcurrentHashMap<>();

    public void putMsgTimestampData(String uniqueId, java.util.HashMap<String, Long> timestamps) {
        if (uniqueId != null && timestamps != null) msgTimestamps.put(uniqueId, new java.util.HashMap<>(timestamps));
    }

    public java.util.HashMap<String, Long> getTimestampData(String uniqueId) {
        return uniqueId == null ? null : msgTimestamps.get(uniqueId);
    }

    public void clearMsgTimestampData() {
        msgTimestamps.clear();
    }

    /**
     * The receipt state of each member for a group message ({username, status, timestamp} items); flag is
     * "read", "destroyed" or "remotedestroyed". Null when the server gives no answer.
     */
    public com.alibaba.fastjson.JSONArray queryMsgStatusFromServer(String group, String uniqueId, String flag) {
        try {
            com.alibaba.fastjson.JSONArray states = new com.alibaba.fastjson.JSONArray();
            for (String json : JsonListRequest.request("message-status",
                    params("group", group, "uniqueId", uniqueId, "flag", flag)).getItemsList()) {
                states.add(com.alibaba.fastjson.JSON.parseObject(json));
            }
            return states;
        } catch (Exception e) {
            Log.w(TAG, "query message status failed:" + e.getMessage());
            return null;
        }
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

    // ------------------------------------------------------------------ secret cloud (miyun) and chat files

    private static Map<String, String> params(String... kv) {
        Map<String, String> p = new HashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) p.put(kv[i], kv[i + 1]);
        return p;
    }

    /** "success" when the server did the operation, else its description. */
    private static String resultText(com.asim.protobuf.Akeychat.OpBaseResult r) {
        if (r == null) return "no answer";
        return r.getReturnCode() == 0 ? "success" : r.getDescription();
    }

    private static String opText(String name, Map<String, String> p) {
        try {
            return resultText(ManagerIQ.request(name, p, com.asim.protobuf.Akeychat.OpBaseResult.parser()));
        } catch (Exception e) {
            Log.w(TAG, name + " failed: " + e.getMessage());
            return e.getMessage() == null ? name + " failed" : e.getMessage();
        }
    }

    /** The used and the total bytes of the secret cloud (blocking). */
    public Map.Entry<Long, Long> queryMiyunCapacity() throws Exception {
        com.asim.protobuf.Akeychat.CloudCapacityResponse r = ManagerIQ.request("miyun-capacity", params(),
                com.asim.protobuf.Akeychat.CloudCapacityResponse.parser());
        if (r.hasResult() && r.getResult().getReturnCode() != 0) throw new Exception(r.getResult().getDescription());
        return new java.util.AbstractMap.SimpleImmutableEntry<>(r.getUsed(), r.getTotal());
    }

    /** "" when name can be a folder name of the secret cloud, else the reason (blocking). */
    public String checkMiyunClassifyName(String name) {
        if (name == null || name.trim().isEmpty()) return "empty name";
        String r = opText("miyun-classify-check", params("name", name.trim()));
        return "success".equals(r) ? "" : r;
    }

    public String createMiyunClassify(String name) {
        return opText("miyun-classify-create", params("name", name));
    }

    public String modifyMiyunClassify(long id, String name) {
        return opText("miyun-classify-modify", params("id", String.valueOf(id), "name", name));
    }

    public String deleteMiyunClassify(long id) {
        return opText("miyun-classify-delete", params("id", String.valueOf(id)));
    }

    private static Observable<String> opRx(String name, Map<String, String> p) {
        return Observable.fromCallable(() -> opText(name, p));
    }

    /** Moves the secret-cloud files (by their sequence numbers) into the folder. */
    public Observable<Boolean> resetMsgsDirectory(long directoryId, List<Long> seqNos) {
        StringBuilder sb = new StringBuilder();
        for (Long n : seqNos) {
            if (sb.length() > 0) sb.append(',');
            sb.append(n);
        }
        return opRx("miyun-file-move", params("directoryId", String.valueOf(directoryId), "seqNOs", sb.toString()))
                .map("success"::equals);
    }

    /** Deletes the secret-cloud files; "success" or the server's reason. */
    public Observable<String> deleteMiyunFiles(List<String> uniqueIds) {
        return opRx("miyun-file-delete", params("uniqueIds", TextUtils.join(",", uniqueIds))).doOnNext(r -> {
            if ("success".equals(r)) for (String id : uniqueIds) delMessageByUniqueId(id);
        });
    }

    /** Destroys the messages of the chat on the server (for everybody) and here; "success" or the reason. */
    public Observable<String> destroyMessagesRemotely(String with, String chatType, List<String> uniqueIds) {
        for (String id : uniqueIds) if (id != null) destroying.put(id, Boolean.TRUE);
        return opRx("message-destroy", params("with", with, "chatType", chatType, "uniqueIds", TextUtils.join(",", uniqueIds)))
                .doOnNext(r -> {
                    if ("success".equals(r)) for (String id : uniqueIds) delMessageByUniqueId(id);
                    else for (String id : uniqueIds) if (id != null) destroying.remove(id);
                });
    }

    /** A page of server-side messages answered as JSON items (the form im_msg_his keeps). */
    private PageResult messagePage(String name, Map<String, String> p) throws Exception {
        com.asim.protobuf.Akeychat.JsonListResponse r = ManagerIQ.request(name, p,
                com.asim.protobuf.Akeychat.JsonListResponse.parser());
        if (r.hasResult() && r.getResult().getReturnCode() != 0) throw new Exception(r.getResult().getDescription());
        List<Object> items = new ArrayList<>();
        for (String json : r.getItemsList()) {
            ChatMessage m = gson.fromJson(json, ChatMessage.class);
            if (m != null) items.add(m);
        }
        return new PageResult(items, r.getTotalCount());
    }

    private static Map<String, String> pageParams(String keyword, com.asim.protobuf.Akeychat.ResultSortType sort, int offset, int pageSize) {
        return params("keyword", keyword == null ? "" : keyword, "sort", sort == null ? "" : sort.name(),
                "offset", String.valueOf(offset), "pageSize", String.valueOf(pageSize));
    }

    /** A page of the files of a secret-cloud folder (ChatMessage items), with the count of all matching. */
    public Observable<PageResult> queryMiyunFiles(long directoryId, String keyword, com.asim.protobuf.Akeychat.ResultSortType sort,
                                                  int offset, int pageSize) {
        Map<String, String> p = pageParams(keyword, sort, offset, pageSize);
        p.put("directoryId", String.valueOf(directoryId));
        return Observable.fromCallable(() -> messagePage("miyun-files", p));
    }

    /**
     * A page of the messages with an attachment of the chat (ChatMessage items), with the count of
     * all matching: from the server (its managers' view) or from the local store.
     */
    public Observable<PageResult> queryChatFiles(String with, String chatType, String keyword,
                                                 com.asim.protobuf.Akeychat.ResultSortType sort, int offset, int pageSize,
                                                 boolean fromServer) {
        if (fromServer) {
            Map<String, String> p = pageParams(keyword, sort, offset, pageSize);
            p.put("with", with);
            p.put("chatType", chatType);
            return Observable.fromCallable(() -> messagePage("chat-files", p));
        }
        return Observable.fromCallable(() -> {
            List<ChatMessage> all = new ArrayList<>();
            String like = "%" + (keyword == null ? "" : keyword) + "%";
            for (ChatMessage m : queryForList(chatMessageRowMapper,
                    "SELECT * FROM im_msg_his WHERE with=? AND status!=? AND data LIKE ? ORDER BY timestamp DESC",
                    new String[]{with, "hide", like})) {
                if (m != null && m.getAttachment() != null) all.add(m);
            }
            if (sort == com.asim.protobuf.Akeychat.ResultSortType.SortBySizeDesc) {
                java.util.Collections.sort(all, (a, b) -> Long.compare(sizeOf(b), sizeOf(a)));
            }
            List<Object> page = new ArrayList<>();
            for (int i = offset; i < all.size() && i < offset + pageSize; i++) page.add(all.get(i));
            return new PageResult(page, all.size());
        });
    }

    private static long sizeOf(ChatMessage m) {
        Attachment a = m.getAttachment();
        if (a == null) return 0;
        long s = parseLong(a.getSize());
        return s != 0 ? s : parseLong(a.getFileSize());
    }

    // ------------------------------------------------------------------ messages the screens build and send

    /** A new message of the account to the builder's peer, with the builder's common fields. */
    private static ChatMessage newOutgoing(ChatMessageBuilder b, String type) {
        ChatMessage m = new ChatMessage();
        long time = b.getTimestamp() > 0 ? b.getTimestamp() : DateUtils.getRightTime();
        m.setUniqueId(ak.im.utils.StringUtils.genMessageUniqueId());
        ak.im.module.User me = UserManager.getInstance().getUserMe();
        m.setFrom(me == null ? UserManager.getMyStrJid() : me.getJID());
        m.setWith(b.getWith());
        m.setChatType(TextUtils.isEmpty(b.getChatType()) ? "single" : b.getChatType());
        m.setType(type);
        m.setDir("send_message");
        m.setStatus("inprogress");
        m.setReadStatus("read");
        m.setSecurity("plain");
        m.setDestroy(TextUtils.isEmpty(b.getDestroy()) ? "never_burn" : b.getDestroy());
        m.setBatchSign(b.getBatchSign());
        m.setTime(DateUtils.getDate(time));
        m.setTimestamp(String.valueOf(time));
        m.setContent(b.getContent());
        return m;
    }

    /** The attachment of a local file: its name, size and kind; the upload fills in its key. */
    private static Attachment fileAttachment(String path, String type) {
        Attachment a = new Attachment();
        java.io.File f = new java.io.File(path == null ? "" : path);
        a.setSrcUri(path);
        a.setFilename(f.getName());
        a.setSize(String.valueOf(f.length()));
        a.setFileSize(String.valueOf(f.length()));
        int dot = f.getName().lastIndexOf('.');
        a.setFileType(dot < 0 ? "" : f.getName().substring(dot + 1).toLowerCase());
        return a;
    }

    private static ChatMessageBuilder defaultBuilder(String type) {
        return new ChatMessageBuilder().setMessageContentType(type).setDestroy("never_burn")
                .setTimestamp(DateUtils.getRightTime());
    }

    public static ChatMessageBuilder generateDefaultTextMessageBuilder(String text) {
        return defaultBuilder("text").setContent(text);
    }

    public static ChatMessageBuilder generateDefaultImageMessageBuilder(String path) {
        return defaultBuilder("image").setFilePath(path);
    }

    public static ChatMessageBuilder generateDefaultFileMessageBuilder(String path, boolean isImage) {
        return defaultBuilder("file").setFilePath(path).setImageFile(isImage);
    }

    public static ChatMessageBuilder generateDefaultAudioMessageBuilder(String path, int seconds) {
        return defaultBuilder("audio").setFilePath(path).setAudioLength(seconds);
    }

    public static ChatMessageBuilder generateDefaultVideoMessageBuilder(String path, String thumbPath) {
        return defaultBuilder("video").setFilePath(path).setThumbPath(thumbPath);
    }

    /** A card of the user (or group, channel, bot: setCardType) of that name. */
    public static ChatMessageBuilder generateDefaultCardMessageBuilder(String name, String nickname) {
        ChatMessageBuilder b = defaultBuilder("card").setCardName(name).setCardType("single");
        ak.im.module.User u = name == null ? null : UserManager.getInstance().getUserByNameFromLoacl(name);
        b.setCardNickname(nickname != null ? nickname : u == null ? name : u.getNickName());
        if (u != null) b.setCardAKeyID(u.getAkeyId()).setCardAvatarUrl(u.getHeadImgThumb());
        return b;
    }

    public static ChatMessage generateOneTextMessage(ChatMessageBuilder b, String text) {
        ChatMessage m = newOutgoing(b, "text");
        m.setContent(text);
        return m;
    }

    /** A text message; a reply names the message it answers. */
    public static ChatMessage generateOneTextMessage(String text, String chatType, String with, String destroy,
                                                     ChatMessage replyTo, String batchSign) {
        ChatMessage m = generateOneTextMessage(generateDefaultTextMessageBuilder(text).setWith(with).setChatType(chatType)
                .setDestroy(destroy).setBatchSign(batchSign), text);
        if (replyTo != null) {
            m.setRefUid(replyTo.getUniqueId());
            m.setRefSrc(replyTo.getFrom());
            m.setRefContent(replyTo.getContent());
            m.setAttachment(quote(replyTo.getUniqueId(), replyTo.getFrom(), replyTo.getContent(), replyTo.getType()));
        }
        return m;
    }

    /** The quote of a text message, where the send handler and the message list read it: in its attachment. */
    private static Attachment quote(String uid, String src, String body, String type) {
        Attachment a = new Attachment();
        a.setRefUid(uid);
        a.setRefSrc(src);
        a.setRefBody(body);
        a.setRefMsgType(type);
        return a;
    }

    /** A message carrying the builder's file; the file of the batch's first message is reused. */
    private static ChatMessage fileMessage(ChatMessageBuilder b, String type) {
        ChatMessage m = newOutgoing(b, type);
        ChatMessage first = b.getTransform();
        Attachment a = first != null && first.getAttachment() != null
                ? Attachment.loads(first.getAttachment().dumps(true)) : fileAttachment(b.getFilePath(), type);
        if (b.getThumbPath() != null) a.setThumbUri(b.getThumbPath());
        if (b.getAudioLength() > 0) a.setAudioLength(b.getAudioLength());
        if (b.getNoShotLength() > 0) a.setAntiShot(b.getNoShotLength());
        if (b.getDestroyType() != null) a.setNoshotEffect(b.getDestroyType());
        m.setAttachment(a);
        ak.im.modules.dlp.DLPManger.generateOneGenFileMsgExtra(m, b.getFilePath()); // the DLP limits chosen for the file
        m.setContent(a.dumps(false));
        m.setImageFile(b.isImageFile());
        if (b.isDirectory()) a.setAkcType("directory");
        return m;
    }

    public static ChatMessage generateOneImageMessage(ChatMessageBuilder b) {
        return fileMessage(b, "image");
    }

    public static ChatMessage generateOneAudioMessage(ChatMessageBuilder b) {
        return fileMessage(b, "audio");
    }

    public static ChatMessage generateOneVideoMessage(ChatMessageBuilder b) {
        return fileMessage(b, "video");
    }

    /** A video recorded in the app (a short clip), sent like a video. */
    public static ChatMessage generateOneRecordMessage(ChatMessageBuilder b) {
        return fileMessage(b, "video");
    }

    public static ChatMessage generateOneFileMessage(ChatMessageBuilder b) {
        return fileMessage(b, "file");
    }

    /**
     * An image message of the file; noShotLength > 0 sends it cut into that many layers (anti
     * screenshot), transform reuses the stored file of a batch's first message.
     */
    public static ChatMessage generateOneImageMessage(String path, String with, String chatType, String batchSign,
                                                      String destroy, int noShotLength, ChatMessage transform,
                                                      String destroyType, String uniqueId) {
        ChatMessage m = generateOneImageMessage(generateDefaultImageMessageBuilder(path).setWith(with).setChatType(chatType)
                .setBatchSign(batchSign).setDestroy(destroy).setNoShotLength(noShotLength).setTransform(transform)
                .setDestroyType(destroyType));
        if (!TextUtils.isEmpty(uniqueId)) m.setUniqueId(uniqueId);
        return m;
    }

    /** A file message of the file (a folder goes as a directory message). */
    public ChatMessage generateOneFileMessage(String path, String with, String chatType, String destroy, String batchSign,
                                              ChatMessage transform, boolean isImage, boolean directory) {
        return generateOneFileMessage(generateDefaultFileMessageBuilder(path, isImage).setWith(with).setChatType(chatType)
                .setDestroy(destroy).setBatchSign(batchSign).setTransform(transform).setDirectory(directory));
    }

    /** A card message: the card's fields as the JSON that ChatMessage.loadsCardInfo reads. */
    public static ChatMessage generateOneCardMessage(ChatMessageBuilder b) {
        ChatMessage m = newOutgoing(b, "card");
        com.alibaba.fastjson.JSONObject o = new com.alibaba.fastjson.JSONObject();
        o.put("name", b.getCardName());
        o.put("nickname", b.getCardNickname());
        o.put("akeyid", b.getCardAKeyID());
        o.put("photo_thumb_url", b.getCardAvatarUrl());
        o.put("card_type", b.getCardType());
        m.setContent(o.toJSONString());
        m.loadsCardInfo(m.getContent());
        return m;
    }

    /** A web page shared from another app (com.asim.protobuf.Akeychat.AKWebShare). */
    public static ChatMessage generateOneShareWebMessage(ChatMessageBuilder b) {
        ChatMessage m = newOutgoing(b, "webpage");
        com.asim.protobuf.Akeychat.AKWebShare share = com.asim.protobuf.Akeychat.AKWebShare.newBuilder().setUrl(nz(b.getWebUrl())).setTitle(nz(b.getWebTitle()))
                .setDescription(nz(b.getWebDes())).setWebLogoUrl(nz(b.getWebThumbUrl())).setAppName(nz(b.getAppName()))
                .setAppSmallIcon(nz(b.getAppIcon())).build();
        m.setShareInfo(share);
        m.setContent(b.getWebUrl());
        return m;
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    /** One article of a channel's articles message as a message of its own (to forward or keep). */
    public static ChatMessage generateOneArticleMessage(IMMessage.ArticleMsgInfo info, String chatType, String with) {
        ChatMessage m = newOutgoing(new ChatMessageBuilder().setWith(with).setChatType(chatType), "articles");
        ArrayList<IMMessage.ArticleMsgInfo> one = new ArrayList<>();
        one.add(info);
        m.setArticlesInfo(one);
        m.setArticleTitle(info.articleTitle);
        m.setArticleImg(info.articleImgKey);
        m.setContent(info.articleUrl);
        return m;
    }

    /** The handler that sends the message: the text kinds (a text's quote included) go as they are, the others upload their file first. */
    private void dispatchSend(ChatMessage m) {
        ak.worker.AbstractSendCallback cb = new ak.worker.AbstractSendCallback() {
            @Override
            public void onSentResult(ChatMessage chatMessage, ak.im.event.OpResultHolder holder) {
                remindSendEventFinish(chatMessage, holder);
            }
        };
        if (m.getAttachment() == null || "text".equals(m.getType())) new ak.worker.SendTextMsgHandler(m, false, cb).execute();
        else new ak.worker.SendFileMsgHandler(false, false, m, cb).execute();
    }

    /** Stores the messages, puts them at the head of their sessions and sends them one after another. */
    public static Observable<Boolean> saveAndSendMessages(List<? extends IMMessage> messages) {
        return Observable.fromCallable(() -> {
            for (IMMessage im : messages) {
                if (!(im instanceof ChatMessage)) continue;
                ChatMessage m = (ChatMessage) im;
                if (instance.saveIMMessage(m) < 0) return false;
                SessionManager.getInstance().onMessage(m, false);
                EventBusUtils.sendEvent(new ChatMessageFlags(m, false, false));
                instance.handlerExecutor.execute(() -> instance.dispatchSend(m));
            }
            EventBusUtils.sendEvent(new SessionRefreshEvent());
            return true;
        });
    }

    /** The peer JID and chat type of a forward target (a user, a group, a recent chat or a JID). */
    private static String[] transformTarget(Object o) {
        if (o instanceof ak.im.module.User) return new String[]{((ak.im.module.User) o).getJID(), "single"};
        if (o instanceof ak.im.module.Group) return new String[]{((ak.im.module.Group) o).getName(), "group"};
        if (o instanceof ak.im.module.ChatHisBean) {
            ak.im.module.ChatHisBean b = (ak.im.module.ChatHisBean) o;
            return new String[]{b.getWith(), b.getChatType()};
        }
        if (o instanceof String) {
            String jid = (String) o;
            return new String[]{jid, jid.contains("@conference.") ? "group" : "single"};
        }
        return null;
    }

    /**
     * Forwards the messages to each target (users, groups, recent chats): each gets its own copy, sent
     * as the account's message; no targets: those picked in the shared selection. shared holds the shared mime type, uri and intent of a share from
     * another app (its messages are in msgs already). The callback hears whether all went out.
     */
    public void newTransform(android.app.Activity activity, List<ChatMessage> msgs, Object[] shared, ak.im.listener.TransformCallback callback,
                             ArrayList<Object> targets, boolean multiSelect) {
        if (targets == null) targets = UserManager.getInstance().getSelectedUserList(); // the targets picked (RecentChatListActivity's confirm)
        List<ChatMessage> copies = new ArrayList<>();
        if (msgs != null && targets != null) {
            for (Object t : targets) {
                String[] target = transformTarget(t);
                if (target == null || target[0] == null) continue;
                for (ChatMessage m : msgs) {
                    ChatMessage c = newOutgoing(new ChatMessageBuilder().setWith(target[0]).setChatType(target[1]), m.getType());
                    c.setContent(m.getContent());
                    if (m.getAttachment() != null) c.setAttachment(Attachment.loads(m.getAttachment().dumps(true)));
                    c.setShareInfo(m.getShareInfo());
                    c.setArticlesInfo(m.getArticlesInfo());
                    if (m.getCardInfo() != null) c.loadsCardInfo(m.getContent());
                    c.setNewTransform(true);
                    copies.add(c);
                }
            }
        }
        if (copies.isEmpty()) {
            if (callback != null) callback.onFailed();
            return;
        }
        saveAndSendMessages(copies).subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe(ok -> {
            if (callback == null) return;
            if (ok) callback.onSuccess();
            else callback.onFailed();
        }, e -> {
            Log.w(TAG, "forward failed," + e.getMessage());
            if (callback != null) callback.onFailed();
        });
    }

    /** The messages picked to be forwarded, waiting for the chat to forward them to. */
    private final List<ChatMessage> waitingForTransmit = new ArrayList<>();

    public List<ChatMessage> getWaitingForTransmit() {
        return waitingForTransmit;
    }

    public void setWaitingForTransmit(List<? extends IMMessage> messages) {
        waitingForTransmit.clear();
        if (messages == null) return;
        for (IMMessage m : messages) if (m instanceof ChatMessage) waitingForTransmit.add((ChatMessage) m);
    }

    public void clearWaitingTransmitList() {
        waitingForTransmit.clear();
    }

    // ------------------------------------------------------------------ stored messages

    /** All stored messages of the chat of the type (e.g. "redpocket"), oldest first. */
    public Observable<List<ChatMessage>> queryAllMessageListWithRx(String with, String type) {
        return Observable.fromCallable(() -> queryForList(chatMessageRowMapper,
                "SELECT * FROM im_msg_his WHERE with=? AND type=? ORDER BY timestamp", new String[]{with, type}));
    }

    /** Stores the changed message in the background. */
    public void updateIMMessageAsync(ChatMessage msg) {
        handlerExecutor.execute(() -> saveIMMessage(msg));
    }

    /** Runs a database job off the caller's thread, after the ones before it. */
    public void addDBHandler(Runnable job) {
        handlerExecutor.execute(job);
    }

    /** Deletes the stored message of that row id; returns how many rows went. */
    public int delChatHisById(String id) {
        if (dbHelper == null || id == null) return 0;
        return dbHelper.deleteByCondition("im_msg_his", "_id=?", new String[]{id});
    }

    /** Deletes every message of the chat with the JID. */
    public int delChatHisByName(String with) {
        if (dbHelper == null || with == null) return 0;
        return dbHelper.deleteByCondition("im_msg_his", "with=?", new String[]{with});
    }

    public void updateReadStatus(String id, String readStatus) {
        if (dbHelper == null || id == null) return;
        ChatMessage m = dbHelper.queryForObject(chatMessageRowMapper, "SELECT * FROM im_msg_his WHERE _id=?", new String[]{id});
        if (m == null) return;
        m.setReadStatus(readStatus);
        saveIMMessage(m);
    }

    /** Keeps where the file of the message now is (after a download) and its state. */
    public void updateFileSrcUriOrDownloadStatus(String uniqueId, Attachment attachment) {
        ChatMessage m = getOneMessageByUniqueId(uniqueId);
        if (m == null || attachment == null) return;
        m.setAttachment(attachment);
        saveIMMessage(m);
    }

    /** Deletes the local file of the message's attachment (and its thumbnail). */
    public void deleteChatMessageAttachment(ChatMessage msg) {
        Attachment a = msg == null ? null : msg.getAttachment();
        if (a == null) return;
        for (String p : new String[]{a.getSrcUri(), a.getThumbUri()}) {
            if (p != null && !p.startsWith("http")) new java.io.File(p).delete();
        }
    }

    /** Whether the message is gone from the store (deleted or destroyed). */
    public boolean isChatMessageDeleted(String uniqueId) {
        return getOneMessageByUniqueId(uniqueId) == null;
    }

    /** Hides the messages of the group (they stay stored but are no longer shown). */
    public void hideAllMessagesByGroup(String group) {
        if (dbHelper == null || group == null) return;
        String with = GroupManager.getGroupJid(GroupManager.getInstance().getSimpleNameByGroupname(group));
        for (ChatMessage m : queryForList(chatMessageRowMapper, "SELECT * FROM im_msg_his WHERE with=?", new String[]{with})) {
            m.setStatus("hide");
            saveIMMessage(m);
        }
    }

    /** Hides every encrypted (secure mode) message up to the time. */
    public void hideAllCipherMessages(String time) {
        if (dbHelper == null || time == null) return;
        for (ChatMessage m : queryForList(chatMessageRowMapper, "SELECT * FROM im_msg_his WHERE timestamp<=?",
                new String[]{time})) {
            if (!"encryption".equals(m.getSecurity())) continue;
            m.setStatus("hide");
            saveIMMessage(m);
        }
    }

    /** Whether the sender is a user of another box (its JID is not on this server's domain). */
    public static boolean isFromOtherBox(String from) {
        if (from == null || !from.contains("@")) return false;
        ak.im.module.Server server = AccountManager2.getInstance().getServer();
        String domain = server == null ? null : server.getXmppDomain();
        return domain != null && !from.split("/")[0].endsWith("@" + domain);
    }

    /** Whether the attachment was encrypted with the newer file format (it names its version). */
    public static boolean isNewEncMsg(Attachment att) {
        return att != null && att.getVerson() > 0;
    }

    /** Whether the account's messages are loaded (the database is open). */
    public boolean isInit() {
        return dbHelper != null;
    }

    /** Messages collected (marked) by the user, by unique id. */
    private final ConcurrentHashMap<String, String> collectMsg = new ConcurrentHashMap<>();

    public ConcurrentHashMap<String, String> getCollectMsg() {
        return collectMsg;
    }

    /** Messages of a broadcast whose check is left out (all but the first of each kind). */
    private final List<String> ignoreListForCheck = new java.util.concurrent.CopyOnWriteArrayList<>();

    public List<String> getIgnoreListForCheck() {
        return ignoreListForCheck;
    }

    /** The quoted messages that are no longer shown (destroyed), by unique id. */
    private final java.util.Set<String> needHideRefSet = ConcurrentHashMap.newKeySet();

    public java.util.Set<String> getNeedHideRefSet() {
        return needHideRefSet;
    }

    /** The topic a message starts with ("#...#") in the chat, or null. */
    public ak.im.module.AKTopic getTopic(String text, String with) {
        String t = ak.im.module.AKTopic.findTopic(text);
        if (t == null) return null;
        ak.im.module.AKTopic topic = new ak.im.module.AKTopic();
        topic.topic = t;
        return topic;
    }

    /** Deletes messages of a one-to-one session on the server by their sequence numbers; "success" or the reason. */
    public String delSingleChatMsgToServer(String sessionId, List<Long> seqNos) {
        StringBuilder sb = new StringBuilder();
        for (Long n : seqNos) {
            if (sb.length() > 0) sb.append(',');
            sb.append(n);
        }
        return opText("message-delete", params("sessionId", sessionId, "seqNOs", sb.toString()));
    }

    /** Marks the @-message of the group session as seen on the server; emits "success" or the reason. */
    public Observable<String> consumeOneTopMessageWithRX(String sessionId, String with, long seqNo) {
        return opRx("top-message-consume", params("sessionId", sessionId, "with", with, "seqNO", String.valueOf(seqNo)));
    }

    // ------------------------------------------------------------------ recent chats

    private ak.im.module.ChatHisBean hisBean(SessionManager.Session s) {
        Context context = ak.application.AKApplication.getResourceForString(); // the kinds in the chosen language
        ak.im.module.ChatHisBean b = new ak.im.module.ChatHisBean();
        b.setWith(s.with);
        b.setChatType(s.chatType);
        b.setUnreadCount(s.unread);
        b.setTime(s.lastTime);
        ChatMessage last = s.lastUniqueId == null ? null : getOneMessageByUniqueId(s.lastUniqueId);
        if (last != null) {
            b.setFrom(last.getFrom());
            // a file, picture, video, voice message, red packet or call keeps its JSON as content: the session shows its kind
            if ("audio".equals(last.getType())) b.setContent(context.getString(ak.im.R.string.you_send_a_voice));
            else if ("redpocket".equals(last.getType())) b.setContent(context.getString(ak.im.R.string.ref_get_red_packet));
            else if ("image".equals(last.getType())) b.setContent(context.getString(ak.im.R.string.you_send_a_picture));
            else if ("video".equals(last.getType())) b.setContent(context.getString(ak.im.R.string.you_send_a_video));
            else if ("file".equals(last.getType())) b.setContent(context.getString(ak.im.R.string.you_send_a_file));
            else if ("voip_call".equals(last.getType())) b.setContent(context.getString(last.getCallInfo() != null
                    && "video_p2p".equals(last.getCallInfo().getCallType()) ? ak.im.R.string.video_call : ak.im.R.string.voice_call));
            else b.setContent(last.getContent());
        }
        return b;
    }

    /** The sessions with their last messages, the stuck ones first, then the newest. */
    public List<ak.im.module.ChatHisBean> getRecentContactsWithLastMsg() {
        List<ak.im.module.ChatHisBean> list = new ArrayList<>();
        for (SessionManager.Session s : SessionManager.getInstance().getSessions()) list.add(hisBean(s));
        return list;
    }

    /** The session list as it was last loaded. */
    public List<ak.im.module.ChatHisBean> getmChatSessionBeans() {
        return getRecentContactsWithLastMsg();
    }

    /** The recent chats to forward to (the sessions with users and groups). */
    public List<ak.im.module.ChatHisBean> getRecentChat() {
        List<ak.im.module.ChatHisBean> list = new ArrayList<>();
        for (ak.im.module.ChatHisBean b : getRecentContactsWithLastMsg()) {
            if ("single".equals(b.getChatType()) || "group".equals(b.getChatType())) list.add(b);
        }
        return list;
    }

    // ------------------------------------------------------------------ attachments of votes, reviews, workflows

    /** The local paths of the files attached to a vote, review or workflow (kept when they were uploaded). */
    public static void addVoteOrReviewAttachPathList(String id, List<ak.im.module.TransmissionBean> paths) {
        if (id == null || paths == null) return;
        List<String> localPaths = new ArrayList<>();
        for (ak.im.module.TransmissionBean bean : paths) localPaths.add(bean.localPath);
        AccountManager2.getInstance().getMMKV().putString("attach_paths_" + id, com.alibaba.fastjson.JSON.toJSONString(localPaths));
    }

    public static com.alibaba.fastjson.JSONArray getAttachPathList(String id) {
        if (id == null) return null;
        String json = AccountManager2.getInstance().getMMKV().getString("attach_paths_" + id, null);
        return TextUtils.isEmpty(json) ? null : com.alibaba.fastjson.JSON.parseArray(json);
    }

    // ------------------------------------------------------------------ secret cloud folders

    private final ConcurrentHashMap<Long, ak.im.module.AsimMiYunClassifyItem> classifyItems = new ConcurrentHashMap<>();

    /** The folders of the secret cloud as the server lists them (blocking); null when it could not tell. */
    public List<com.asim.protobuf.Akeychat.MiyunDirectory> queryClassifyFromServer() {
        try {
            com.asim.protobuf.Akeychat.MiyunDirectoryListResponse r = ManagerIQ.request("miyun-directories", params(),
                    com.asim.protobuf.Akeychat.MiyunDirectoryListResponse.parser());
            if (r.hasResult() && r.getResult().getReturnCode() != 0) throw new Exception(r.getResult().getDescription());
            return r.getDirectoriesList();
        } catch (Exception e) {
            Log.w(TAG, "folders not read," + e.getMessage());
            return null;
        }
    }

    public void addOneClassifyItem(ak.im.module.AsimMiYunClassifyItem item) {
        if (item != null) classifyItems.put(item.getDirectoryId(), item);
    }

    public void clearClassifyItems() {
        classifyItems.clear();
    }

    public ak.im.module.AsimMiYunClassifyItem getClassifyItem(long id) {
        return classifyItems.get(id);
    }

    /** The folders, in their order. */
    public ArrayList<ak.im.module.AsimMiYunClassifyItem> getClassifyItemList() {
        ArrayList<ak.im.module.AsimMiYunClassifyItem> list = new ArrayList<>(classifyItems.values());
        java.util.Collections.sort(list);
        return list;
    }

    // ------------------------------------------------------------------ apps that share into the chat

    private final ConcurrentHashMap<String, ak.im.module.ThirdAppInfo> thirdAppInfos = new ConcurrentHashMap<>();

    public ak.im.module.ThirdAppInfo getThirdAppInfo(String appId) {
        return appId == null ? null : thirdAppInfos.get(appId);
    }

    /** The name and logos of the app that shares into the chat, from the app server (kept for later). */
    public Observable<ak.im.module.ThirdAppInfo> queryThirdAppInfo(String appId) {
        String baseUrl = AccountManager2.getInstance().getBaseURL();
        return new retrofit2.Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                .addCallAdapterFactory(retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory.create())
                .client(ak.im.utils.HttpURLTools.getOkHttpClientBuilder(baseUrl, AccountManager2.getInstance().getAccessToken(), false).build())
                .build()
                .create(app.network.ThirdAppInfoService.class)
                .queryInfo(appId)
                .doOnNext(info -> {
                    if (info.getReturnCode() == 0) thirdAppInfos.put(appId, info);
                });
    }

    // ------------------------------------------------------------------ broadcasts (mass messages)

    /** Stores the broadcast (im_broadcast: its kind and JSON); emits its row id. */
    public Observable<Long> saveBroadcastMessageWithRx(ak.im.module.BroadcastBaseMessage message) {
        return Observable.fromCallable(() -> {
            if (dbHelper == null) throw new Exception("no database");
            ContentValues cv = new ContentValues();
            cv.put("kind", message.getClass().getName());
            cv.put("timestamp", message.getTimestamp());
            cv.put("data", gson.toJson(message));
            long id = dbHelper.insert("im_broadcast", cv);
            if (id < 0) throw new Exception("broadcast not saved");
            message.setId(id);
            return id;
        });
    }

    /** The stored broadcasts, oldest first. */
    public Observable<List<ak.im.module.BroadcastBaseMessage>> getBroadcastMessageListWithRx() {
        return Observable.fromCallable(() -> {
            if (dbHelper == null) return new ArrayList<ak.im.module.BroadcastBaseMessage>();
            return dbHelper.queryForList((c, i) -> {
                ak.im.module.BroadcastBaseMessage m;
                try {
                    m = (ak.im.module.BroadcastBaseMessage) gson.fromJson(c.getString(c.getColumnIndexOrThrow("data")),
                            Class.forName(c.getString(c.getColumnIndexOrThrow("kind"))));
                } catch (ClassNotFoundException e) {
                    m = gson.fromJson(c.getString(c.getColumnIndexOrThrow("data")), ak.im.module.BroadcastBaseMessage.class);
                }
                m.setId(c.getLong(c.getColumnIndexOrThrow("_id")));
                return m;
            }, "SELECT * FROM im_broadcast ORDER BY timestamp", null);
        });
    }

    /** Deletes the stored broadcast; emits how many rows went. */
    public Observable<Integer> deleteBroadcastMessage(long id) {
        return Observable.fromCallable(() -> dbHelper == null ? 0
                : dbHelper.deleteByCondition("im_broadcast", "_id=?", new String[]{String.valueOf(id)}));
    }

    public Observable<Boolean> deleteAllBroadcastMessage() {
        return Observable.fromCallable(() -> dbHelper != null && dbHelper.deleteByCondition("im_broadcast", null, null) >= 0);
    }
}
