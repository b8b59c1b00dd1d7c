/*
 * Carries toast content as either a text string or an int resource id.
 */
package ak.im.event;

public class ToastEvent {
    public String text;
    public int resId;

    /**
     * Sets only text; the static factories are the non-deprecated way to build one.
     */
    @Deprecated
    public ToastEvent(String t) {
        text = t;
    }

    /**
     * Sets only text; resId keeps its default of 0.
     */
    public static ToastEvent newToastEvent(String t) {
        ToastEvent event = new ToastEvent();
        event.text = t;
        return event;
    }

    private ToastEvent() {

    }

    /**
     * Sets only resId; text stays null.
     */
    public static ToastEvent newToastEvent(int rsId) {
        ToastEvent event = new ToastEvent();
        event.resId = rsId;
        return event;
    }
}
