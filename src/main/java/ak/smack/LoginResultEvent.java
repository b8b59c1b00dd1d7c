package ak.smack;

/**
 * The outcome of a login, posted on the event bus: code 0 is success, any other code says why it
 * failed, with the server's text in description. The login screen may attach the exception it
 * builds for the code.
 */
public class LoginResultEvent {
    /** A login from a new device waits for the main device's approval. */
    public static final int NEED_MAIN_DEVICE = 21;
    /** The account has just logged in on another device, which ends this login. */
    public static final int CONFLICT_NEW = 46;
    /** The account was deleted after reports against it. */
    public static final int DELETED_FOR_REPORT = 63;
    /** The account name is not a valid name; its text is shown as a toast, not a dialog. */
    public static final int NAMING_ERROR = 29;

    public int code;
    public String description;
    public AKLoginException exception;

    public LoginResultEvent(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public static boolean isLoginNeedMainDev(int code) {
        return NEED_MAIN_DEVICE == code;
    }

    public static boolean isLoginConflictNew(int code) {
        return CONFLICT_NEW == code;
    }

    public static boolean isDeleteAccountForReport(int code) {
        return DELETED_FOR_REPORT == code;
    }

    public static boolean isNamingError(int code) {
        return NAMING_ERROR == code;
    }
}
