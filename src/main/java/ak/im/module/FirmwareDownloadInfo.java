package ak.im.module;

/**
 * Where a newer firmware can be downloaded, its version and the MD5 the file must have.
 */
public class FirmwareDownloadInfo {
    private String url;
    private String version;
    private String md5;

    public String getUrl() {
        return url;
    }

    public String getVersion() {
        return version;
    }

    public String getMd5() {
        return md5;
    }
}
