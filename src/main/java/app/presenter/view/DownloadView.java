package app.presenter.view;

import ak.im.module.WebFileDownloadModel;

/**
 * A list of web file downloads that follows their progress.
 */
public interface DownloadView {
    void addDownloadBean(WebFileDownloadModel webFileDownloadModel);

    void refreshDownloadProgress(String fileName, int progress, long downloadBytes, long totalBytes);

    void refreshDownloadState(WebFileDownloadModel downloadModel);
}
