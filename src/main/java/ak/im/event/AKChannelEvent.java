package ak.im.event;

/**
 * Tells what happened to one channel. Receivers read the same code under action or type.
 */
public class AKChannelEvent {
    public final String name;
    public final String action;
    public final String type;

    public AKChannelEvent(String name, String action) {
        this.name = name;
        this.action = action;
        this.type = action;
    }
}
