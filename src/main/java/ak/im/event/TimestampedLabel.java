/*
 * Pairs a long time with a label string, both public and mutable.
 */
package ak.im.event;

public class TimestampedLabel {
    public long time;
    public String label;
    public TimestampedLabel(long t, String s){
        time = t;
        label = s;
    }
}
