package app.network;

/**
 * The constructor stores its node argument as nodeId. An unset mark is 0.
 */
public class NodeData {
    @r6.c_2("nodeId")
    private String nodeId;

    @r6.c_2("mark")
    private int mark;

    public NodeData(String node, int mark) {
        nodeId = node;
        this.mark = mark;
    }

    public int getMark() {
        return mark;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setMark(int mark) {
        this.mark = mark;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }
}
