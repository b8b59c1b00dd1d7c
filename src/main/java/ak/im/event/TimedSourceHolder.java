/*
 * Bundles a long time with text and source strings; the constructor takes them in the order time,
 * text, source.
 */
package ak.im.event;

public class TimedSourceHolder {
    public long time;
    public String text;
    public String source;

    public TimedSourceHolder(long time, String text, String source){
        this.time = time;
        this.text = text;
        this.source = source;
    }
}
