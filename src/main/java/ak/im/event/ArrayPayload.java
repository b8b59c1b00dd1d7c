/*
 * Bundles a name, an integer count and a JSONArray; count is stored as given, not derived from the
 * array's length.
 */
package ak.im.event;

import org.json.JSONArray;

public class ArrayPayload {
    public String name;
    public int count;
    public JSONArray items;
    public ArrayPayload(String n, int c, JSONArray a){
        name = n;
        count = c;
        items = a;
    }
}
