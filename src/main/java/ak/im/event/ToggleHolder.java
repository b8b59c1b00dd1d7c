/*
 * Wraps one boolean toggled flag, public and set at construction.
 */
package ak.im.event;

public class ToggleHolder {
    public boolean toggled;

    public ToggleHolder(boolean ex) {
        toggled = ex;
    }
}
