package ak.im.listener;

/** Told once when a download has ended, with whether it succeeded. */
public interface DownloadCompleteListener {
    void onDownloadComplete(boolean success);
}
