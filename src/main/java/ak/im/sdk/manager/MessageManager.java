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
        connection.addAsyncStanzaListener(this::onStanza, StanzaTypeFilter.MESSAGE);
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
        if (m.getBody() == null && prop(m, "message.prop.id") == null) return;
        ChatMessage msg = parseMessage(m);
        if (msg == null) return;
        if (getOneMessageByUniqueId(msg.getUniqueId()) != null) return;
        saveIMMessage(msg);
        SessionManager.getInstance().onMessage(msg, true);
        EventBusUtils.sendEvent(new ChatMessageFlags(msg, false, false));
        EventBusUtils.sendEvent(new SessionRefreshEvent());
    }

    /** The other side read our messages: they are marked read and shown again. */
    private void onReadReceipt(String ids) {
        if (TextUtils.isEmpty(ids)) return;
        for (String id : ids.split(",")) {
            ChatMessage msg = getOneMessageByUniqueId(id);
            if (msg == null) continue;
            msg.setReadStatus("read");
            saveIMMessage(msg);
            EventBusUtils.sendEvent(new ChatMessageFlags(msg, false, false));
        }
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
                new String[]{with, "send", "inprogress"});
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
            ContentValues cv = new ContentValues();
            cv.put("readStatus", "read");
            for (String id : ids) db.update("im_msg_his", cv, "uniqueId=?", new String[]{id});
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
        return opRx("message-destroy", params("with", with, "chatType", chatType, "uniqueIds", TextUtils.join(",", uniqueIds)))
                .doOnNext(r -> {
                    if ("success".equals(r)) for (String id : uniqueIds) delMessageByUniqueId(id);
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
}
