package ak.im.module;

/**
 * One entry of an action menu: its text and what choosing it does.
 */
public class AKeyMenuOperation {
    public interface OpCallback {
        void execute();
    }

    private final String mName;
    private final OpCallback callback;

    public AKeyMenuOperation(String name, OpCallback callback) {
        this.mName = name;
        this.callback = callback;
    }

    public String getmName() {
        return mName;
    }

    public void doOperation() {
        if (callback != null) callback.execute();
    }
}
