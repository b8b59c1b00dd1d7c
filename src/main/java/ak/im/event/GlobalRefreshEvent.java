package ak.im.event;

/**
 * Asks for a refresh of the session with label; value is the kind of change.
 */
public class GlobalRefreshEvent {
    public final String label;
    public final String value;

    public GlobalRefreshEvent(String label, String value) {
        this.label = label;
        this.value = value;
    }
}
