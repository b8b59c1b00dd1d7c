package ak.im.listener;

/** A boolean result of an ABKey task (look for, open, verify or bind the key). */
public interface ResultCallbackHolder {
    void onResult(boolean result);
}
