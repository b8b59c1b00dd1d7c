/*
 * Pairs a display name with an id string; neither value is checked for null.
 */
package ak.im.event;

public class ContactPair {
    public String name;
    public String id;
    public ContactPair(String nn, String jid){
        name = nn;
        id = jid;
    }
}
