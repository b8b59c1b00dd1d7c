package ak.im.listener;

/** A boolean result, e.g. whether binding an AKey succeeded. */
public interface BooleanResultCallback {
    void onResult(boolean result);
}
