/*
 * Gson model of one node entry, a string id and an integer mark, serialized under the keys nodeId
 * and mark; NodeRegisterBody carries a list of these.
 */
package app.network;
import com.google.gson.annotations.SerializedName;

public class NodeData {
    @SerializedName("nodeId")
    private String nodeId;

    @SerializedName("mark")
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
