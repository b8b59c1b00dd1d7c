package ak.im.event;

/**
 * Result hint of a group operation, for the screen named by comes.
 */
public class IpcService {
    private final String mResultHintConet;
    private final String comes;

    public IpcService(String hint, String comes) {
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
