package ak.im.module;

/**
 * The state of one chat (session) that the server keeps: its id, who it is with, how far it has
 * been read and how many messages are unread.
 */
public class AKSessionBean {
    private String sessionId;
    private String with;
    private int unread;
    private boolean readStatus;
    private long readServerSeq;
    private long localLastMessageSeq;
    private long premierTime;
    private long lastMessageTime;
    private FeedbackSession feedbackSession;

    public AKSessionBean(String sessionId, String with) {
        this.sessionId = sessionId;
        this.with = with;
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * The JID (or, for feedback sessions, the name) of the other party.
     */
    public String getWith() {
        return with;
    }

    public int getUnread() {
        return unread;
    }

    public void setUnread(int unread) {
        this.unread = unread;
    }

    /**
     * Whether read receipts are on for this chat.
     */
    public boolean isReadStatus() {
        return readStatus;
    }

    public void setReadStatus(boolean readStatus) {
        this.readStatus = readStatus;
    }

    /**
     * Sequence number of the last message the server knows I have read.
     */
    public long getReadServerSeq() {
        return readServerSeq;
    }

    public void setReadServerSeq(long readServerSeq) {
        this.readServerSeq = readServerSeq;
    }

    /**
     * Sequence number of the newest message kept on this phone.
     */
    public long getLocalLastMessageSeq() {
        return localLastMessageSeq;
    }

    public void setLocalLastMessageSeq(long localLastMessageSeq) {
        this.localLastMessageSeq = localLastMessageSeq;
    }

    /** When the newest message of the chat came (ms). */
    public long getLastMessageTime() {
        return lastMessageTime;
    }

    public void setLastMessageTime(long lastMessageTime) {
        this.lastMessageTime = lastMessageTime;
    }

    /**
     * When the chat last changed (ms), for ordering the chats.
     */
    public long getPremierTime() {
        return premierTime;
    }

    public void setPremierTime(long premierTime) {
        this.premierTime = premierTime;
    }

    /**
     * For a feedback (customer service) chat: the person asking.
     */
    public FeedbackSession getFeedbackSession() {
        return feedbackSession;
    }

    public void setFeedbackSession(FeedbackSession feedbackSession) {
        this.feedbackSession = feedbackSession;
    }

    @Override
    public String toString() {
        return "AKSessionBean{" + sessionId + ",with=" + with + ",unread=" + unread + ",read-seq=" + readServerSeq + "}";
    }
}
