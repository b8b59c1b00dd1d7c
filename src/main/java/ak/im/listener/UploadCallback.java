package ak.im.listener;

/**
 * Progress and result of an Uploader: onSuccess is called once per uploaded file with the key it
 * was uploaded under and the remote URL.
 */
public interface UploadCallback {
    void onFailure(Exception e);

    void onProcess(long uploaded, long total);

    void onSuccess(String fileKey, String remoteUrl);
}
