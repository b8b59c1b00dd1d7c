package ak.im.event;

/**
 * Tells what happened to one bot. Receivers read the same code under action or type.
 */
public class AKBotEvent {
    public final String name;
    public final String action;
    public final String type;

    public AKBotEvent(String name, String action) {
        this.name = name;
        this.action = action;
        this.type = action;
    }
}
