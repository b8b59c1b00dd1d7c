package ak.im.ui.view;

import java.util.ArrayList;
import java.util.List;

import ak.im.module.BaseNode;

/**
 * Builds the tree that TreeNodeAdapter shows from its data (BaseNodes linked by id and parent id)
 * and picks the nodes that are visible.
 */
public class TreeNodeUtils {

    /**
     * Links the nodes of data into trees and returns them in display order (each node followed by
     * its subtree). Unless keepExpandState, the nodes above defaultExpandLevel start expanded and
     * the others collapsed. Data that are not BaseNodes are refused.
     */
    public static <T> List<BaseNode> getSortedNodes(List<T> data, int defaultExpandLevel, boolean keepExpandState)
            throws IllegalArgumentException, IllegalAccessException {
        List<BaseNode> nodes = new ArrayList<>();
        if (data != null) {
            for (T t : data) {
                if (!(t instanceof BaseNode)) {
                    throw new IllegalArgumentException("not a tree node: " + t);
                }
                BaseNode n = (BaseNode) t;
                n.setParent(null);
                n.getChildren().clear();
                nodes.add(n);
            }
        }
        for (BaseNode n : nodes) {
            if (n.getpId() == null) continue;
            for (BaseNode p : nodes) {
                if (p != n && n.getpId().equals(p.getId())) {
                    n.setParent(p);
                    p.getChildren().add(n);
                    break;
                }
            }
        }
        List<BaseNode> sorted = new ArrayList<>(nodes.size());
        for (BaseNode n : nodes) {
            if (n.isRoot()) {
                addNode(sorted, n, defaultExpandLevel, keepExpandState);
            }
        }
        return sorted;
    }

    private static void addNode(List<BaseNode> sorted, BaseNode node, int defaultExpandLevel, boolean keepExpandState) {
        sorted.add(node);
        if (!keepExpandState) {
            node.setExpand(node.getLevel() < defaultExpandLevel);
        }
        for (BaseNode child : node.getChildren()) {
            addNode(sorted, child, defaultExpandLevel, keepExpandState);
        }
    }

    /** The nodes that show: roots, and nodes whose every ancestor is expanded. */
    public static List<BaseNode> filterVisibleNode(List<BaseNode> nodes) {
        List<BaseNode> visible = new ArrayList<>();
        for (BaseNode n : nodes) {
            if (n.isRoot() || n.isParentExpand()) {
                visible.add(n);
            }
        }
        return visible;
    }
}
