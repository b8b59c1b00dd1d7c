package ak.im.module;

/**
 * A classification (folder) of the private cloud's files: its id, its parent's id, its name and
 * how many files it holds. The setters chain. Items sort by id, so the default (0) and the
 * collection (1) folders come first.
 */
public class AsimMiYunClassifyItem implements Comparable<AsimMiYunClassifyItem> {
    private long directoryId;
    private long parentId;
    private String name;
    private long count;

    public long getDirectoryId() {
        return directoryId;
    }

    public AsimMiYunClassifyItem setDirectoryId(long directoryId) {
        this.directoryId = directoryId;
        return this;
    }

    public long getParentId() {
        return parentId;
    }

    public AsimMiYunClassifyItem setParentId(long parentId) {
        this.parentId = parentId;
        return this;
    }

    public String getName() {
        return name;
    }

    public AsimMiYunClassifyItem setName(String name) {
        this.name = name;
        return this;
    }

    public long getCount() {
        return count;
    }

    public AsimMiYunClassifyItem setCount(long count) {
        this.count = count;
        return this;
    }

    @Override
    public int compareTo(AsimMiYunClassifyItem other) {
        return Long.compare(directoryId, other.directoryId);
    }

    @Override
    public String toString() {
        return "AsimMiYunClassifyItem{directoryId=" + directoryId + ", parentId=" + parentId + ", name=" + name + ", count=" + count + "}";
    }
}
