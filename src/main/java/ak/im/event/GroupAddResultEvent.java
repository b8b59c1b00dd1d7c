package ak.im.event;

/**
 * Result of adding members to a group, with the hint to show and the screen that asked.
 */
public class GroupAddResultEvent {
    private final String mAddResult;
    private final String mResultHintConet;
    private final String comes;

    public GroupAddResultEvent(String addResult, String hint, String comes) {
        mAddResult = addResult;
        mResultHintConet = hint;
        this.comes = comes;
    }

    public String getmAddResult() {
        return mAddResult;
    }

    public String getmResultHintConet() {
        return mResultHintConet;
    }

    public String getComes() {
        return comes;
    }
}
