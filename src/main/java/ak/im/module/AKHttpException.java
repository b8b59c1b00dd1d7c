package ak.im.module;

/**
 * A failed request to the app server whose message is meant to be shown as it is.
 */
public class AKHttpException extends Exception {
    private final int code;

    public AKHttpException(int code, String message) {
        super(message);
        this.code = code;
    }

    /**
     * The server's return code (or the HTTP status when there was no answer body).
     */
    public int getCode() {
        return code;
    }
}
