package ak.im.module;

/** A session of the account on another device: its XMPP resource, device, app version, address, last login (ms). */
public class OnlineSession {
    private String resource;
    private String devicename;
    private String appversion;
    private String ip;
    private String lastlogintime;

    public OnlineSession(String resource, String devicename, String appversion, String ip, String lastlogintime) {
        this.resource = resource;
        this.devicename = devicename;
        this.appversion = appversion;
        this.ip = ip;
        this.lastlogintime = lastlogintime;
    }

    /**
     * The session is known to the server by its resource.
     */
    public String getSessionid() {
        return resource;
    }

    public String getResource() {
        return resource;
    }

    public String getDevicename() {
        return devicename;
    }

    public String getAppversion() {
        return appversion;
    }

    public String getIp() {
        return ip;
    }

    public String getLastlogintime() {
        return lastlogintime;
    }
}
