/*
 * Pairs a name with a long time value, both public fields.
 */
package ak.im.event;

public class NamedTimestamp {
    public String name;
    public long time;
    public NamedTimestamp(String n, long t){
        name = n;
        time = t;
    }
}
