package ak.im.module;

import java.util.HashMap;
import java.util.Map;

/**
 * The "load more" row under a department of the address book (id "0": the people without one).
 * status: 0 more can be loaded, 1 loading, 2 all loaded, 3 the last load failed.
 */
public class AddressLoadStatus {
    private static final Map<String, AddressLoadStatus> statuses = new HashMap<>();

    private final String id;
    private int level;
    private int status;

    private AddressLoadStatus(String id, int level) {
        this.id = id;
        this.level = level;
    }

    /**
     * The row of department id, kept so that its state survives rebuilding the tree.
     */
    public static synchronized AddressLoadStatus getLoadStatus(String id, int level) {
        AddressLoadStatus s = statuses.get(id);
        if (s == null) {
            s = new AddressLoadStatus(id, level);
            statuses.put(id, s);
        }
        s.level = level;
        return s;
    }

    public String getId() {
        return id;
    }

    /**
     * Depth of the department in the tree, for the row's indent.
     */
    public int getLevel() {
        return level;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
