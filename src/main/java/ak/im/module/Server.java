package ak.im.module;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

/**
 * The enterprise's server as discovery describes it: where its app server (REST) and XMPP server
 * are, where files are kept and what it allows. severData keeps the JSON it was read from.
 */
public class Server {
    private String enterpriseId = "";
    private String enterpriseName;
    private String enterpriseLogo;
    private String area;
    private String providerName;
    private String svrUrltype = "https://";
    private String appSrvHost;
    private int appSrvPort;
    private String xmppDomain;
    private String xmppIP;
    private int xmppPort;
    private String cloudFS;
    private String qiniuDownloadUrlPrefix;
    private String awsDownloadUrlPrefix;
    private String aliyunfsDownloadUrlPrefix;
    private List<String> downloadPrefixList = new ArrayList<>();
    private String startupPageUrl;
    private String loginPageUrl;
    private boolean support_image_check;
    private boolean audioMcu;
    private int file_encrypt_ver;
    private List<String> allow_cc_list;
    private String allow_cc_list_type;

    private String severData;
    private String userInput;
    private boolean scan;
    private boolean effective = true;
    private boolean autoSwitchUI;

    /**
     * Reads a server from discovery's JSON; null when json is empty or not an object.
     */
    public static Server loads(String json) {
        if (TextUtils.isEmpty(json)) return null;
        Server s;
        try {
            s = JSON.parseObject(json, Server.class);
        } catch (RuntimeException e) {
            return null;
        }
        if (s != null) s.severData = json;
        return s;
    }

    /**
     * The JSON this server was read from.
     */
    public String getSeverData() {
        return severData;
    }

    public void setSeverData(String severData) {
        this.severData = severData;
    }

    /**
     * What the user typed to find this server (an enterprise id or an address).
     */
    public String getUserInput() {
        return userInput;
    }

    public void setUserInput(String userInput) {
        this.userInput = userInput;
    }

    /**
     * Found by scanning a QR code rather than by typing.
     */
    public boolean isScan() {
        return scan;
    }

    public void setScan(boolean scan) {
        this.scan = scan;
    }

    /**
     * Still good to use; false once the server has told us it moved or stopped.
     */
    /** Whether the launcher goes on to the main screen by itself once the local data is loaded. */
    public boolean isAutoSwitchUI() {
        return autoSwitchUI;
    }

    public void setAutoSwitchUI(boolean autoSwitchUI) {
        this.autoSwitchUI = autoSwitchUI;
    }

    public boolean isEffective() {
        return effective;
    }

    public void setEffective(boolean effective) {
        this.effective = effective;
    }

    public String getEnterpriseId() {
        return enterpriseId;
    }

    public void setEnterpriseId(String enterpriseId) {
        this.enterpriseId = enterpriseId;
    }

    public String getEnterpriseName() {
        return enterpriseName;
    }

    public void setEnterpriseName(String enterpriseName) {
        this.enterpriseName = enterpriseName;
    }

    public String getEnterpriseLogo() {
        return enterpriseLogo;
    }

    public void setEnterpriseLogo(String enterpriseLogo) {
        this.enterpriseLogo = enterpriseLogo;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getProviderName() {
        return providerName;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    /**
     * The URL scheme prefix of the app server, "https://" or "http://".
     */
    public String getSvrUrltype() {
        return svrUrltype;
    }

    public void setSvrUrltype(String svrUrltype) {
        this.svrUrltype = svrUrltype;
    }

    public String getAppSrvHost() {
        return appSrvHost;
    }

    public void setAppSrvHost(String appSrvHost) {
        this.appSrvHost = appSrvHost;
    }

    public int getAppSrvPort() {
        return appSrvPort;
    }

    public void setAppSrvPort(int appSrvPort) {
        this.appSrvPort = appSrvPort;
    }

    public String getXmppDomain() {
        return xmppDomain;
    }

    public void setXmppDomain(String xmppDomain) {
        this.xmppDomain = xmppDomain;
    }

    public String getXmppIP() {
        return xmppIP;
    }

    public void setXmppIP(String xmppIP) {
        this.xmppIP = xmppIP;
    }

    public int getXmppPort() {
        return xmppPort;
    }

    public void setXmppPort(int xmppPort) {
        this.xmppPort = xmppPort;
    }

    /**
     * The file store: "seaweedfs", "qiniu", "aws" or "aliyunfs".
     */
    public String getCloudFS() {
        return cloudFS;
    }

    public void setCloudFS(String cloudFS) {
        this.cloudFS = cloudFS;
    }

    public String getQiniuDownloadUrlPrefix() {
        return qiniuDownloadUrlPrefix;
    }

    public void setQiniuDownloadUrlPrefix(String qiniuDownloadUrlPrefix) {
        this.qiniuDownloadUrlPrefix = qiniuDownloadUrlPrefix;
    }

    public String getAwsDownloadUrlPrefix() {
        return awsDownloadUrlPrefix;
    }

    public void setAwsDownloadUrlPrefix(String awsDownloadUrlPrefix) {
        this.awsDownloadUrlPrefix = awsDownloadUrlPrefix;
    }

    public String getAliyunfsDownloadUrlPrefix() {
        return aliyunfsDownloadUrlPrefix;
    }

    public void setAliyunfsDownloadUrlPrefix(String aliyunfsDownloadUrlPrefix) {
        this.aliyunfsDownloadUrlPrefix = aliyunfsDownloadUrlPrefix;
    }

    /**
     * Backup download URL prefixes, tried when the main one fails.
     */
    public List<String> getDownloadPrefixList() {
        return downloadPrefixList;
    }

    public void setDownloadPrefixList(List<String> downloadPrefixList) {
        this.downloadPrefixList = downloadPrefixList == null ? new ArrayList<>() : downloadPrefixList;
    }

    public String getStartupPageUrl() {
        return startupPageUrl;
    }

    public void setStartupPageUrl(String startupPageUrl) {
        this.startupPageUrl = startupPageUrl;
    }

    public String getLoginPageUrl() {
        return loginPageUrl;
    }

    public void setLoginPageUrl(String loginPageUrl) {
        this.loginPageUrl = loginPageUrl;
    }

    public boolean isSupport_image_check() {
        return support_image_check;
    }

    public void setSupport_image_check(boolean support_image_check) {
        this.support_image_check = support_image_check;
    }

    public boolean isAudioMcu() {
        return audioMcu;
    }

    public void setAudioMcu(boolean audioMcu) {
        this.audioMcu = audioMcu;
    }

    public int getFile_encrypt_ver() {
        return file_encrypt_ver;
    }

    public void setFile_encrypt_ver(int file_encrypt_ver) {
        this.file_encrypt_ver = file_encrypt_ver;
    }

    /**
     * Regions whose phone numbers may sign up; null or empty allows all.
     */
    public List<String> getAllow_cc_list() {
        return allow_cc_list;
    }

    public void setAllow_cc_list(List<String> allow_cc_list) {
        this.allow_cc_list = allow_cc_list;
    }

    /**
     * "partial" when only some regions may sign up.
     */
    public String getAllow_cc_list_type() {
        return allow_cc_list_type;
    }

    public void setAllow_cc_list_type(String allow_cc_list_type) {
        this.allow_cc_list_type = allow_cc_list_type;
    }

    @Override
    public String toString() {
        return "Server{" + enterpriseId + ",app=" + appSrvHost + ":" + appSrvPort + ",xmpp=" + xmppDomain + "@" + xmppIP
                + ":" + xmppPort + ",fs=" + cloudFS + "}";
    }
}
