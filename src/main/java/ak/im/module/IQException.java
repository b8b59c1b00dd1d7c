package ak.im.module;

/**
 * An IQ request that failed: status_code tells why (not connected, the server's internal error,
 * no answer in time, or another failure).
 */
public class IQException extends Exception {
    public static final int OTHER = 0;
    public static final int OFFLINE = 1;
    public static final int SERVER_INTERNAL_ERR = 2;
    public static final int TIMEOUT = 3;

    public final int status_code;

    public IQException(int statusCode, String message) {
        super(message);
        this.status_code = statusCode;
    }

    @Override
    public String toString() {
        return "IQException{status_code=" + status_code + ", message=" + getMessage() + "}";
    }
}
