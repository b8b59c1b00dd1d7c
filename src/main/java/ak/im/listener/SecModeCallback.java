package ak.im.listener;

/** Told the new state after the secure mode was switched (3 when it was opened). */
public interface SecModeCallback {
    void onResult(int status);
}
