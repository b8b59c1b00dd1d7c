package ak.im.listener;

/** A boolean result of a task or of a switch of the secure mode. */
public interface ResultCallback {
    void onResult(boolean ret);
}
