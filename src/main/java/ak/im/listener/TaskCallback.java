package ak.im.listener;

/** Outcome of a background task: success, or the error code and message the server gave. */
public interface TaskCallback {
    void success();

    void fail(int code, String error);
}
