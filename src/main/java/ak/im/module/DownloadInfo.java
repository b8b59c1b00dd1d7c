package ak.im.module;

/**
 * A step of an attachment download, sent to the screens: what happened (what: 2 progress,
 * 3 downloaded, 4 cancelled, 5 failed), the message's unique id (uniID), its row (pos), the bytes
 * received of total and the percentage that makes (progress).
 */
public class DownloadInfo {
    public int what;
    public int progress;
    /**
     * Where the file was saved, once downloaded (what 3).
     */
    public String srcPath;
    private final String uniID;
    private final int pos;
    private final long currentProgerss;
    private final long total;

    public DownloadInfo(int what, String uniID, int pos, long current, long total) {
        this.what = what;
        this.uniID = uniID;
        this.pos = pos;
        this.currentProgerss = current;
        this.total = total;
        this.progress = total > 0 ? (int) (current * 100 / total) : 0;
    }

    public String getUniID() {
        return uniID;
    }

    public int getPos() {
        return pos;
    }

    public long getCurrentProgerss() {
        return currentProgerss;
    }

    public long getTotal() {
        return total;
    }

    @Override
    public String toString() {
        return "DownloadInfo{what=" + what + ", uniID=" + uniID + ", pos=" + pos + ", " + currentProgerss + "/" + total + "}";
    }
}
