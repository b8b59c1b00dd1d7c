package ak.im.ui.view;

import java.util.ArrayList;
import java.util.List;

/**
 * One section of the contact screen: a title (with its count) and the items listed under it.
 */
public class ContactGroup<T> {
    public List<T> children = new ArrayList<>();
    private String title;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setItems(List<T> items) {
        children = items == null ? new ArrayList<>() : items;
    }
}
