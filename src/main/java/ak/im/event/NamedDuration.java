/*
 * Pairs a name with a long duration; no unit is enforced here.
 */
package ak.im.event;

public class NamedDuration {
    public String name;
    public long duration;
    public NamedDuration(String s, long d){
        name = s;
        duration = d;
    }
}
