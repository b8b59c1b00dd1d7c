package ak.im.listener;

/** A boolean result of an ABKey task (look for, open, verify, bind or unbind the key). */
public interface ABKeyResultCallback extends ResultCallback {
    void onResult(boolean result);
}
