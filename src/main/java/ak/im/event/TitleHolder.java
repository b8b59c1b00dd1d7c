/*
 * Wraps one title string, public and assigned at construction.
 */
package ak.im.event;

public class TitleHolder {
    public String title;

    public TitleHolder(String str ){
        title = str;
    }
}
