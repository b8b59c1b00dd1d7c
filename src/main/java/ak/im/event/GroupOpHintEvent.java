package ak.im.event;

/**
 * Result hint of a group operation, for the screen named by comes.
 */
public class GroupOpHintEvent {
    private final String mResultHintConet;
    private final String comes;

    public GroupOpHintEvent(String hint, String comes) {
        mResultHintConet = hint;
        this.comes = comes;
    }

    public String getmResultHintConet() {
        return mResultHintConet;
    }

    public String getComes() {
        return comes;
    }
}
