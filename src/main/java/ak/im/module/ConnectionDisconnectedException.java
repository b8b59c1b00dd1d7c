package ak.im.module;

/**
 * The connection to the (bluetooth) AKey was lost while an operation on it ran.
 */
public class ConnectionDisconnectedException extends Exception {
    public ConnectionDisconnectedException(String message) {
        super(message);
    }
}
