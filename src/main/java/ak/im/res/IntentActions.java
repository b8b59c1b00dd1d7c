package ak.im.res;

/**
 * Actions shared with the jwmx app (HiBoardUtils tells whether it is installed): it asks for and receives the unread
 * count, sends timeline updates, and is opened at a page.
 */
public final class IntentActions {
    public static final String ACTION_OPEN = "jwmx.intent.action.OPEN";
    public static final String ACTION_REQUEST_UNREAD = "jwmx.intent.action.REQUEST_UNREAD";
    public static final String ACTION_TIMELINE_UPDATE = "jwmx.intent.action.TIMELINE_UPDATE";
    public static final String ACTION_UNREAD_CHANGED = "jwmx.intent.action.UNREAD_CHANGED";
}
