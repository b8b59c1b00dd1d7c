package ak.im.event;

/**
 * The network or connection state may have changed; source tells who noticed.
 */
public class NetChangeEvent {
    public final String source;

    private NetChangeEvent(String source) {
        this.source = source;
    }

    public static NetChangeEvent getInstance(String source) {
        return new NetChangeEvent(source);
    }
}
