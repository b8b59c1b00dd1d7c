package ak.im.module;

import java.util.Comparator;

/**
 * Orders chat messages by time (their timestamp, in ms), oldest first; a message without a
 * readable timestamp comes first.
 */
public class ChatMessageSorter implements Comparator<ChatMessage> {
    @Override
    public int compare(ChatMessage m1, ChatMessage m2) {
        return Long.compare(time(m1), time(m2));
    }

    private static long time(ChatMessage m) {
        try {
            return Long.parseLong(m.getTimestamp());
        } catch (Exception e) {
            return 0L;
        }
    }
}
