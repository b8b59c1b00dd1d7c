/*
 * Wraps a string; instances come only from getInstance, because the constructor is private.
 */
package ak.im.event;

public class TextWrapper {
    public String text;

    private TextWrapper(String t) {
        text = t;
    }

    public static TextWrapper getInstance(String s) {
        return new TextWrapper(s);
    }
}
