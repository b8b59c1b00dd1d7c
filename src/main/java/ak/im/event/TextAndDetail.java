/*
 * Holds text and an optional detail; the one-argument constructor leaves detail null.
 */
package ak.im.event;

public class TextAndDetail {
    public String text;
    public String detail;

    public TextAndDetail(String one){
        text = one;
    }
    public TextAndDetail(String one, String two){
        text = one;
        detail = two;
    }
}
