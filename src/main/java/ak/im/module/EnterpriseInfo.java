package ak.im.module;

/**
 * The enterprise (organisation) the app logs in to: its id, name and logo, and the address its
 * server was discovered by.
 */
public class EnterpriseInfo {
    public String enterpriseID;
    public String enterpriseName;
    public String enterpriseLogoUrl;
    public String discoverServerIP;
}
