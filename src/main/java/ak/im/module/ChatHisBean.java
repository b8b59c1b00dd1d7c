package ak.im.module;

/**
 * A recent chat (session) as the recent-chat lists show it: the peer (with, a user or group JID),
 * the chat type ("single", "group", ...), who sent the last message (from), its text and time
 * (ms), and how many messages are unread.
 */
public class ChatHisBean {
    private String with;
    private String chatType;
    private String from;
    private String content;
    private long time;
    private int unreadCount;

    public String getWith() {
        return with;
    }

    public void setWith(String with) {
        this.with = with;
    }

    public String getChatType() {
        return chatType;
    }

    public void setChatType(String chatType) {
        this.chatType = chatType;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    @Override
    public String toString() {
        return "ChatHisBean{" + "with=" + with + ", chatType=" + chatType + ", from=" + from + ", content=" + content + ", time=" + time + ", unreadCount=" + unreadCount + "}";
    }
}
