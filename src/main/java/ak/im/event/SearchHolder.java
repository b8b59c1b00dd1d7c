/*
 * Wraps one query string, public and set at construction.
 */
package ak.im.event;

public class SearchHolder {
    public String query;

    public SearchHolder(String q) {
        query = q;
    }
}
