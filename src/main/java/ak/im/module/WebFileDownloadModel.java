package ak.im.module;

/**
 * A file downloaded from a web page, as listed on the download screens. key names the download
 * (its file name); downloadStatus is 0 while downloading and 1 once the file is complete at
 * localPath; progress is a percentage of totalBytes.
 */
public class WebFileDownloadModel {
    public String key;
    public String name;
    public String url;
    public String localPath;
    public int downloadStatus;
    public int progress;
    public long currentBytes;
    public long totalBytes;
}
