package ak.im.event;

/**
 * Result of a group operation and the hint to show, if any.
 */
public class GroupOpResultEvent {
    public final String result;
    public final String hint;

    public GroupOpResultEvent(String result, String hint) {
        this.result = result;
        this.hint = hint;
    }
}
