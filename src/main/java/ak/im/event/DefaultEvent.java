/*
 * Builds events that carry only a name string, through static factories with fixed names.
 */
package ak.im.event;

public class DefaultEvent {
    public String name;

    /**
     * Shared by both factories; each call returns a new instance rather than a cached one, so
     * changing one event's name cannot affect another.
     */
    private static DefaultEvent createEvent(String name) {
        DefaultEvent defaultEvent = new DefaultEvent();
        defaultEvent.name = name;
        return defaultEvent;
    }

    public static DefaultEvent getDefaultClearEvent() {
        return createEvent("clear_unread_hint");
    }

    public static DefaultEvent getDefaultDownloadCompleteEvent() {
        return createEvent("dl_complete");
    }
}
