package ak.im.module;

/**
 * The time row shown above broadcasts that follow a pause; it carries only the time.
 */
public class BroadcastTimestampMessage extends BroadcastBaseMessage {
    public BroadcastTimestampMessage(ChatMessageBuilder builder) {
        setTimestamp(builder.getTimestamp());
    }
}
