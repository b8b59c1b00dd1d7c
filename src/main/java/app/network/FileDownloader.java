package app.network;

import ak.im.listener.DownloadCompleteListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads the file at url on a thread of its own. A failure goes to the error handler, then the
 * result to the listener of startDownloadFile; both are called on the download thread.
 */
public class FileDownloader {

    /**
     * Told why a download failed.
     */
    public interface ErrorHandler {
        void onError(String url, Exception e);
    }

    private final String url;
    private final ErrorHandler errorHandler;

    public FileDownloader(String url, ErrorHandler errorHandler) {
        this.url = url;
        this.errorHandler = errorHandler;
    }

    /**
     * Saves the download as file, replacing it; on failure file is removed.
     */
    public void startDownloadFile(File file, DownloadCompleteListener listener) {
        new Thread(() -> {
            boolean success = download(file);
            if (listener != null) listener.onDownloadComplete(success);
        }, "file-downloader").start();
    }

    /**
     * Downloads to file on the calling thread; true when it is complete.
     */
    boolean download(File file) {
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                throw new java.io.IOException("download failed with " + response.code());
            }
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) dir.mkdirs();
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            return true;
        } catch (Exception e) {
            file.delete();
            if (errorHandler != null) errorHandler.onError(url, e);
            return false;
        }
    }
}
