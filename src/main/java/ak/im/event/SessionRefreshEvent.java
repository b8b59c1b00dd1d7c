package ak.im.event;

/**
 * Asks the session list to reload; reason is logged and may be null.
 */
public class SessionRefreshEvent {
    public final String reason;
    public final boolean sort;
    public final boolean scrollTop;

    public SessionRefreshEvent() {
        this(null, false, false);
    }

    public SessionRefreshEvent(String reason, boolean sort, boolean scrollTop) {
        this.reason = reason;
        this.sort = sort;
        this.scrollTop = scrollTop;
    }
}
