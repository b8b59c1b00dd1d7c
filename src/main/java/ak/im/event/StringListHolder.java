/*
 * Holds a string list by reference; getmListDatas returns that same list, not a copy.
 */
package ak.im.event;

import java.util.List;

public class StringListHolder {
    private List<String> items;

    public StringListHolder(List<String> list ){
        items = list;
    }

    public List<String> getmListDatas() {
        return items;
    }
}
