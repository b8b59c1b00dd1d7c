/*
 * Holds title and subtitle strings with no constructor, so both start null.
 */
package ak.im.event;

public class TitleSubtitle {
    public String title;
    public String subtitle;
}
