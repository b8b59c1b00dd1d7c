package ak.im.event;

/**
 * Result of a group member operation: comes names the screen that asked, hint is the text to show.
 */
public class GroupMemberOpResultEvent {
    public final String result;
    public final String hint;
    private final String comes;

    public GroupMemberOpResultEvent(String result, String hint, String comes) {
        this.result = result;
        this.hint = hint;
        this.comes = comes;
    }

    public String getComes() {
        return comes;
    }
}
