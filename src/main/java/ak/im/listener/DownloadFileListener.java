package ak.im.listener;

/**
 * Takes the progress and the result of a file download from DownloadFileHandler in place of the
 * event bus: bytes received of the total, and whether the file identified by id was saved.
 */
public interface DownloadFileListener {
    void onRecvProgress(long current, long total, String id);

    void onRecvResult(boolean success, String id, String description);
}
