/*
 * Wraps one boolean on flag, public and set at construction.
 */
package ak.im.event;

public class SwitchHolder {
    public boolean on;

    public SwitchHolder(boolean o) {
        on = o;
    }
}
