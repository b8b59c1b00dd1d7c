/*
 * Wraps a single org.json JSONArray, keeping the same reference that was passed in.
 */
package ak.im.event;

import org.json.JSONArray;

public class ArrayHolder {
    public JSONArray array;

    public ArrayHolder(JSONArray jsonArray){
        array = jsonArray;
    }
}
