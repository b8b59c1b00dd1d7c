/*
 * Pairs an int count with a boolean flag, both public and unvalidated.
 */
package ak.im.event;

public class CountFlag {
    public int count;
    public boolean enabled;
    public CountFlag(int c, boolean e){
        count = c;
        enabled = e;
    }
}
