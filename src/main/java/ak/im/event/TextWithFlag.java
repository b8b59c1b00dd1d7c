/*
 * Holds text plus a flagged boolean; there is no constructor, so text starts null.
 */
package ak.im.event;

public class TextWithFlag {
    public String text;
    public boolean flagged = false;
}
