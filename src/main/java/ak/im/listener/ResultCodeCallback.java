package ak.im.listener;

/** The result code of a task, e.g. the code that the server returned for a passcode request. */
public interface ResultCodeCallback {
    void onResult(int result);
}
