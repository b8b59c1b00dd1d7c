/*
 * Wraps one boolean enabled flag, public and set at construction.
 */
package ak.im.event;

public class EnabledHolder {
    public boolean enabled;
    public EnabledHolder(boolean e){
        enabled = e;
    }
}
