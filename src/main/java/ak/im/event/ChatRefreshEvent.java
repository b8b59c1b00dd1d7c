package ak.im.event;

/**
 * Asks the chat with the JID query to refresh.
 */
public class ChatRefreshEvent {
    public final String query;

    public ChatRefreshEvent(String query) {
        this.query = query;
    }
}
