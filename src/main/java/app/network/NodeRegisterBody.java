package app.network;

import ak.im.sdk.manager.AccountManager2;

import java.util.List;

/**
 * serialNumber and ver are read from AccountManager2 when the object is built. The login config
 * must exist by then, and later changes do not carry over.
 */
public class NodeRegisterBody {
    /**
     * serverId, url and nodeData start null and must be set by the caller.
     */
    @r6.c_2("serverId")
    private String serverId;
    @r6.c_2("serialNumber")
    private String serialNumber = AccountManager2.getInstance().getmLoginCfg().getUuid();
    @r6.c_2("productType")
    private String productType = "boxtalk";
    @r6.c_2("deviceSystem")
    private String deviceSystem = "android";
    @r6.c_2("ver")
    private String ver = AccountManager2.getInstance().getVersion();
    @r6.c_2("url")
    private String url;
    @r6.c_2("nodeData")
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
