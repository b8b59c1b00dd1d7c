package ak.im.module;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * What every message has: who it is with, its kind, state and payload. ChatMessage adds what the
 * chat screens show.
 */
public abstract class IMMessage implements Parcelable {
    protected String id;
    protected String uniqueId;
    protected String with;
    protected String from;
    protected String type;
    protected String chatType;
    protected String dir;
    protected String status;
    protected String readStatus;
    protected String security;
    protected String destroy;
    protected String timestamp;
    protected String time;
    protected String content;
    protected String mAttention;
    protected String batchSign;
    protected long mSeqNO;
    protected Attachment attachment;
    protected String refUid;
    protected String refSrc;
    protected String refContent;

    /**
     * A message is in a normal state unless it failed, is still being sent or has been burnt.
     */
    public static boolean isNormalStatus(String status) {
        return !"error".equals(status) && !"inprogress".equals(status) && !"on_destroy".equals(status);
    }

    /**
     * Encrypted end to end, so its body cannot be shown outside the chat.
     */
    public static boolean isRawEncryption(IMMessage message) {
        return message != null && "raw_encryption".equals(message.getSecurity());
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    /**
     * The JID of the chat this message belongs to.
     */
    public String getWith() {
        return with;
    }

    public void setWith(String with) {
        this.with = with;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    /**
     * The kind of content: "text", "image", "audio", "video", "file", "card", "articles"...
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * The kind of chat: "single", "group", "unstable", "bot", "channel", "feedback"...
     */
    public String getChatType() {
        return chatType;
    }

    public void setChatType(String chatType) {
        this.chatType = chatType;
    }

    /**
     * "send_message" or "recv_message".
     */
    public String getDir() {
        return dir;
    }

    public void setDir(String dir) {
        this.dir = dir;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * "read" or "unread".
     */
    public String getReadStatus() {
        return readStatus;
    }

    public void setReadStatus(String readStatus) {
        this.readStatus = readStatus;
    }

    /**
     * "plain", "encryption" or "raw_encryption".
     */
    public String getSecurity() {
        return security;
    }

    public void setSecurity(String security) {
        this.security = security;
    }

    /**
     * "never_burn" or "burn_after_read".
     */
    public String getDestroy() {
        return destroy;
    }

    public void setDestroy(String destroy) {
        this.destroy = destroy;
    }

    /**
     * Milliseconds since the epoch, as text.
     */
    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * "attention" when the message is marked for attention.
     */
    public String getmAttention() {
        return mAttention;
    }

    public void setmAttention(String mAttention) {
        this.mAttention = mAttention;
    }

    /**
     * Ties together the copies of one message sent to many chats at once.
     */
    public String getBatchSign() {
        return batchSign;
    }

    public void setBatchSign(String batchSign) {
        this.batchSign = batchSign;
    }

    /**
     * The server's sequence number of the message; 0 or less before the server has one.
     */
    public long getmSeqNO() {
        return mSeqNO;
    }

    public void setmSeqNO(long mSeqNO) {
        this.mSeqNO = mSeqNO;
    }

    public Attachment getAttachment() {
        return attachment;
    }

    public void setAttachment(Attachment attachment) {
        this.attachment = attachment;
    }

    /**
     * Unique id of the quoted message, when this message quotes one.
     */
    public String getRefUid() {
        return refUid;
    }

    public void setRefUid(String refUid) {
        this.refUid = refUid;
    }

    public String getRefSrc() {
        return refSrc;
    }

    public void setRefSrc(String refSrc) {
        this.refSrc = refSrc;
    }

    public String getRefContent() {
        return refContent;
    }

    public void setRefContent(String refContent) {
        this.refContent = refContent;
    }

    /**
     * A contact, group, channel or bot sent as a card; cardType tells which.
     */
    public static class CardInfo {
        public String cardType;
        public String name;
        public String nickname;
        public String akeyId;
        public String avatarUrl;
        public String serverId;

        @Override
        public String toString() {
            return "CardInfo{" + cardType + "," + name + "," + nickname + "," + akeyId + "," + serverId + "}";
        }
    }

    /**
     * One article of a channel's or bot's articles message.
     */
    public static class ArticleMsgInfo implements Parcelable {
        public String articleId;
        public String articleTitle;
        public String articleAbstract;
        public String articleImgKey;
        public String articleUrl;
        public String channelNick;
        public long timestamp;
        public boolean allowForward = true;

        public ArticleMsgInfo() {
        }

        protected ArticleMsgInfo(Parcel in) {
            articleId = in.readString();
            articleTitle = in.readString();
            articleAbstract = in.readString();
            articleImgKey = in.readString();
            articleUrl = in.readString();
            channelNick = in.readString();
            timestamp = in.readLong();
            allowForward = in.readByte() != 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(articleId);
            dest.writeString(articleTitle);
            dest.writeString(articleAbstract);
            dest.writeString(articleImgKey);
            dest.writeString(articleUrl);
            dest.writeString(channelNick);
            dest.writeLong(timestamp);
            dest.writeByte((byte) (allowForward ? 1 : 0));
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<ArticleMsgInfo> CREATOR = new Creator<ArticleMsgInfo>() {
            @Override
            public ArticleMsgInfo createFromParcel(Parcel in) {
                return new ArticleMsgInfo(in);
            }

            @Override
            public ArticleMsgInfo[] newArray(int size) {
                return new ArticleMsgInfo[size];
            }
        };
    }

    /**
     * Notice about a workflow (approval) that a message carries.
     */
    public static class ApprovalNoticeInfo {
        private String workflowid;
        private String workflowdefineid;
        private String status;
        private String author;
        private String operator;
        /** The form data, as Gson reads a JSON object (a LinkedTreeMap). */
        private Object data;

        public ApprovalNoticeInfo(String workflowid, String workflowdefineid, String status, String author,
                                  String operator, Object data) {
            this.workflowid = workflowid;
            this.workflowdefineid = workflowdefineid;
            this.status = status;
            this.author = author;
            this.operator = operator;
            this.data = data;
        }

        public String getWorkflowid() {
            return workflowid;
        }

        public String getWorkflowdefineid() {
            return workflowdefineid;
        }

        public String getStatus() {
            return status;
        }

        public String getAuthor() {
            return author;
        }

        public String getOperator() {
            return operator;
        }

        public Object getData() {
            return data;
        }
    }

    /**
     * A call that a message records: its kind ("video_p2p" or audio), how it ended and how long
     * it lasted in seconds.
     */
    public static class CallInfo {
        private final String callType;
        private final String callStatus;
        private final long length;

        public CallInfo(String callType, String callStatus, long length) {
            this.callType = callType;
            this.callStatus = callStatus;
            this.length = length;
        }

        public String getCallType() {
            return callType;
        }

        public String getCallStatus() {
            return callStatus;
        }

        public long getLength() {
            return length;
        }
    }

    protected static boolean isEmpty(String s) {
        return TextUtils.isEmpty(s);
    }
}
