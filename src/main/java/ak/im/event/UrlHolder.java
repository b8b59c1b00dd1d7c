/*
 * Wraps one url string, public and set at construction.
 */
package ak.im.event;

public class UrlHolder {
    public String url;
    public UrlHolder(String s){
        url = s;
    }
}
