package ak.im.module;

/**
 * The time shown between messages of a chat: the time (ms) and its text.
 */
public class ChatTimeStamp {
    public final long timeStampLong;
    public final String timeStampStr;

    public ChatTimeStamp(long timeStampLong, String timeStampStr) {
        this.timeStampLong = timeStampLong;
        this.timeStampStr = timeStampStr;
    }
}
