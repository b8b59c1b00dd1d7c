package app.network;

import ak.im.listener.DownloadCompleteListener;

import android.os.Handler;

import java.io.File;

/**
 * Downloads a firmware file from url to savePath on its own thread; the listener learns the outcome
 * on the handler's thread (the caller's, when a handler is set).
 */
public class FirmwareDownloader extends Thread {
    private final String url;
    private final String savePath;
    private Handler handler;
    private DownloadCompleteListener listener;

    public FirmwareDownloader(String url, String savePath) {
        this.url = url;
        this.savePath = savePath;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setOnDownloadCompleteListener(DownloadCompleteListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        boolean success = new FileDownloader(url, null).download(new File(savePath));
        if (listener == null) return;
        if (handler != null) {
            handler.post(() -> listener.onDownloadComplete(success));
        } else {
            listener.onDownloadComplete(success);
        }
    }
}
