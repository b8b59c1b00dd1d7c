/*
 * Holds text; a null constructor argument leaves the empty-string default in place.
 */
package ak.im.event;

public class DefaultTextHolder {
    public String text = "";
    public DefaultTextHolder(String t){
        if (t != null){
            text = t;
        }
    }
}
