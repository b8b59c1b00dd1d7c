/*
 * Gson request body that describes this client and a list of NodeData entries. Serial number and
 * version are read from AccountManager2 when the object is built, and product type and device
 * system start as fixed strings. serverId, url and nodeData stay null until set.
 */
package app.network;

import ak.im.sdk.manager.AccountManager2;

import java.util.List;
import com.google.gson.annotations.SerializedName;

public class NodeRegisterBody {
    @SerializedName("serverId")
    private String serverId;
    @SerializedName("serialNumber")
    private String serialNumber = AccountManager2.getInstance().getmLoginCfg().getUuid();
    @SerializedName("productType")
    private String productType = "boxtalk";
    @SerializedName("deviceSystem")
    private String deviceSystem = "android";
    @SerializedName("ver")
    private String ver = AccountManager2.getInstance().getVersion();
    @SerializedName("url")
    private String url;
    @SerializedName("nodeData")
    private List<NodeData> nodeData;

    public String getDeviceSystem() {
        return deviceSystem;
    }

    public List<NodeData> getNodeData() {
        return nodeData;
    }

    public String getProductType() {
        return productType;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getServerId() {
        return serverId;
    }

    public String getUrl() {
        return url;
    }

    public String getVer() {
        return ver;
    }

    public void setDeviceSystem(String deviceSystem) {
        this.deviceSystem = deviceSystem;
    }

    public void setNodeData(List<NodeData> nodeData) {
        this.nodeData = nodeData;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }
}
