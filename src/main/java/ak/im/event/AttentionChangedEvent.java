package ak.im.event;

/**
 * The message seqNo of the chat with was marked (attention true) or unmarked for attention.
 */
public class AttentionChangedEvent {
    public final String with;
    public final long seqNo;
    public final boolean attention;

    public AttentionChangedEvent(String with, long seqNo, boolean attention) {
        this.with = with;
        this.seqNo = seqNo;
        this.attention = attention;
    }
}
