package ak.event;

/**
 * Looking up the enterprise's server took too long; error is the text to show.
 */
public class DiscoverTimeOutException extends Exception {
    private final String error;

    public DiscoverTimeOutException(String error) {
        super(error);
        this.error = error;
    }

    public String getError() {
        return error;
    }
}
