package ak.smack;

import java.util.List;

/**
 * One page of a department's members and sub-departments, and the total member count.
 */
public class PageResult {
    public List<Object> items;
    private final long totalCount;

    public PageResult(List<Object> items, long totalCount) {
        this.items = items;
        this.totalCount = totalCount;
    }

    public long getTotalCount() {
        return totalCount;
    }
}
