/*
 * Holds text, a long time and a source; the constructor takes time first.
 */
package ak.im.event;

public class TimedTextHolder {
    public String text;
    public long time;
    public String source;

    public TimedTextHolder(long t, String l, String s){
        time = t;
        text = l;
        source = s;
    }
}
