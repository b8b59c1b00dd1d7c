package ak.im.module;

import java.util.ArrayList;
import java.util.List;

import ak.im.R;

/**
 * A node of a tree shown as an indented list (the organisation tree): its id, its parent's id
 * (pId) and name, its place in the tree (parent, children, level) and whether it is expanded.
 * mObj is the item a leaf stands for (a User), null for an organisation.
 */
public class BaseNode {
    private final String id;
    private final String pId;
    private final String name;
    private boolean isExpand;
    private BaseNode parent;
    private final List<BaseNode> children = new ArrayList<>();
    public Object mObj;

    public BaseNode(String id, String pId, String name) {
        this.id = id;
        this.pId = pId;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getpId() {
        return pId;
    }

    public String getName() {
        return name;
    }

    public BaseNode getParent() {
        return parent;
    }

    public void setParent(BaseNode parent) {
        this.parent = parent;
    }

    public List<BaseNode> getChildren() {
        return children;
    }

    public boolean isRoot() {
        return parent == null;
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }

    /** The depth in the tree: 0 for a root. */
    public int getLevel() {
        return parent == null ? 0 : parent.getLevel() + 1;
    }

    /** Whether every node above this one is expanded, so that it shows. */
    public boolean isParentExpand() {
        return parent == null || (parent.isExpand() && parent.isParentExpand());
    }

    public boolean isExpand() {
        return isExpand;
    }

    /** Expands or collapses this node; collapsing also collapses everything below it. */
    public void setExpand(boolean expand) {
        isExpand = expand;
        if (!expand) {
            for (BaseNode child : children) {
                child.setExpand(false);
            }
        }
    }

    /** The arrow drawn beside a node that has children (down when expanded); -1 for a leaf. */
    public int getIcon() {
        if (isLeaf()) {
            return -1;
        }
        return isExpand ? R.drawable.arrow_down : R.drawable.arrow_right;
    }

    /** The number of items (users) anywhere below this node. */
    public int getAllChildCount() {
        int count = 0;
        for (BaseNode child : children) {
            if (child.mObj != null) {
                count++;
            }
            count += child.getAllChildCount();
        }
        return count;
    }

    @Override
    public String toString() {
        return "BaseNode{id=" + id + ", pId=" + pId + ", name=" + name + ", expand=" + isExpand + "}";
    }
}
