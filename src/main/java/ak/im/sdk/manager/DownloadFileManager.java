/*
 * Each accepted message download becomes a FutureTask on a three-thread pool and is recorded in
 * the downloading map under its unique id until it ends. The task streams the file into the chat's
 * folder and posts messages to its handler: progress (2) after each block, then success (3) with
 * the saved path, cancellation (4) or failure (5). The handler holds the screens registered at
 * queue time. stopDownloadingFile cancels a task by interrupting it. The web-download records live
 * in the in-memory webRecords list and are split by downloadStatus == 1 into finished and running
 * lists.
 */
package ak.im.sdk.manager;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Pair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.module.DownloadFileHandler;
import ak.im.module.DownloadInfo;
import ak.im.module.WebFileDownloadModel;
import ak.im.utils.FileUtil;
import ak.im.utils.HttpURLTools;
import ak.im.utils.Log;
import app.presenter.view.DownloadView;
import app.presenter.view.AttachmentDownloadView;
import io.reactivex.Observable;

/**
 * Downloads the files of received messages one runnable per message (progress, result and
 * cancellation go to the screens through a DownloadFileHandler, what 2/3/4/5), and keeps the
 * records of files downloaded from web pages for the download screens.
 */
public class DownloadFileManager {
    private static final String TAG = "DownloadFileManager";
    private static final DownloadFileManager instance = new DownloadFileManager();

    /**
     * At most three downloads run at once; further tasks wait in the pool's queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    /**
     * Maps a unique id to its task; an entry means queued or running. It is removed by the task
     * itself on every ending path or by a successful cancel.
     */
    private final ConcurrentHashMap<String, Future<?>> downloading = new ConcurrentHashMap<>();
    /**
     * Copied into each new handler at queue time, so a screen that registers later does not get
     * messages for downloads already queued.
     */
    private final List<AttachmentDownloadView> uiList = new ArrayList<>();
    private final List<DownloadView> downloadViews = new ArrayList<>();
    private final List<WebFileDownloadModel> webRecords = new ArrayList<>();

    public static DownloadFileManager getInstance() {
        return instance;
    }

    public boolean isDownloading(String uniqueId) {
        return uniqueId != null && downloading.containsKey(uniqueId);
    }

    public boolean addDownloadFileRunnable(ChatMessage message, String uniqueId, Activity activity) {
        // pos is -1 when the message has no list position.
        return addDownloadFileRunnable(message, uniqueId, activity, message == null ? null : message.getChatType(), -1);
    }

    /** Queues the download of the message's file; false when there is nothing to fetch or it already runs. */
    public boolean addDownloadFileRunnable(ChatMessage message, String uniqueId, Activity activity, String chatType, int pos) {
        if (message == null || uniqueId == null || message.getAttachment() == null || isDownloading(uniqueId)) return false;
        Attachment att = message.getAttachment();
        // A download needs either a server key or an http source URI; for example, an empty key
        // with a local path returns false.
        if (TextUtils.isEmpty(att.getKey()) && (att.getSrcUri() == null || !att.getSrcUri().startsWith("http"))) return false;
        DownloadFileHandler handler = new DownloadFileHandler(uniqueId, activity);
        synchronized (uiList) {
            for (AttachmentDownloadView v : uiList) handler.registerView(v);
        }
        Log.i(TAG, "download " + uniqueId + " of " + chatType);
        // Wrapped in a FutureTask with a null result so that stopDownloadingFile can cancel it
        // with an interrupt.
        FutureTask<Void> task = new FutureTask<>(() -> download(message, uniqueId, pos, handler), null);
        // Put into the map before execute, so isDownloading sees the task at once.
        downloading.put(uniqueId, task);
        executor.execute(task);
        return true;
    }

    private void download(ChatMessage message, String uniqueId, int pos, DownloadFileHandler handler) {
        Attachment att = message.getAttachment();
        // The file name is the last path part of the attachment's filename, or the unique id when
        // the filename is empty.
        String name = TextUtils.isEmpty(att.getFilename()) ? uniqueId : new File(att.getFilename()).getName();
        File target = new File(FileUtil.getFilePathByWith(message.getWith()) + name);
        boolean ok = false;
        try {
            // The second argument is true only when getAntiShot() is 0.
            Pair<String, Boolean> url = FileUtil.getDownloadUrlByAtt(att, att.getAntiShot() == 0);
            InputStream in = HttpURLTools.getInputStreamFromOkHttpsUrl(url.first, 60 * 1000,
                    AccountManager2.getInstance().getAccessToken(), AccountManager2.getInstance().getServerIdFromChatMessage(message));
            if (in != null) {
                long total = 0;
                try {
                    // An unparseable size leaves total at 0.
                    total = Long.parseLong(att.getSize());
                } catch (Exception ignored) {
                }
                try (InputStream is = in; OutputStream os = new FileOutputStream(target)) {
                    byte[] buf = new byte[8192];
                    long current = 0;
                    int n;
                    while ((n = is.read(buf)) != -1) {
                        // Cancellation is checked between blocks, so a blocked read ends only when
                        // the stream returns.
                        if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
                        os.write(buf, 0, n);
                        current += n;
                        // The total is at least the bytes read, so progress never passes 100%:
                        // with size "0" and 5000 bytes read it reports 5000 of 5000.
                        handler.obtainMessage(2, new DownloadInfo(2, uniqueId, pos, current, Math.max(total, current))).sendToTarget();
                    }
                }
                // A null stream leaves ok false, and the download ends with failure message 5.
                ok = true;
            }
        } catch (InterruptedException e) {
            // On cancel the partial file is deleted and the entry removed before message 4 is
            // posted.
            target.delete();
            downloading.remove(uniqueId);
            handler.obtainMessage(4, new DownloadInfo(4, uniqueId, pos, 0, 0)).sendToTarget();
            return;
        } catch (Exception e) {
            Log.w(TAG, "download " + uniqueId + " failed:" + e.getMessage());
        }
        // Removed before the result is posted, so a screen that reacts to it can queue the same id
        // again.
        downloading.remove(uniqueId);
        if (ok) {
            // The local path becomes the attachment's source URI and is stored through
            // MessageManager.
            att.setSrcUri(target.getAbsolutePath());
            MessageManager.getInstance().updateFileSrcUriOrDownloadStatus(uniqueId, att);
            DownloadInfo info = new DownloadInfo(3, uniqueId, pos, 0, 0);
            info.srcPath = target.getAbsolutePath();
            handler.obtainMessage(3, info).sendToTarget();
        } else {
            // On failure any partial file is deleted.
            target.delete();
            handler.obtainMessage(5, new DownloadInfo(5, uniqueId, pos, 0, 0)).sendToTarget();
        }
    }

    public void stopDownloadingFile(String uniqueId) {
        Future<?> f = uniqueId == null ? null : downloading.get(uniqueId);
        // The two-argument remove drops the entry only while it still maps to this future; cancel
        // returns false once the task has finished.
        if (f != null && f.cancel(true)) downloading.remove(uniqueId, f);
    }

    public void registerUI(AttachmentDownloadView ui) {
        synchronized (uiList) {
            if (!uiList.contains(ui)) uiList.add(ui);
        }
    }

    public void unregisterUI(AttachmentDownloadView ui) {
        synchronized (uiList) {
            uiList.remove(ui);
        }
    }

    public void registerDownloadView(DownloadView view) {
        synchronized (downloadViews) {
            if (!downloadViews.contains(view)) downloadViews.add(view);
        }
    }

    public void unregisterDownloadView(DownloadView view) {
        synchronized (downloadViews) {
            downloadViews.remove(view);
        }
    }

    private Observable<List<WebFileDownloadModel>> loadByStatus(boolean done) {
        return Observable.fromCallable(() -> {
            List<WebFileDownloadModel> list = new ArrayList<>();
            synchronized (webRecords) {
                // A downloadStatus of 1 counts as finished; any other value counts as running.
                for (WebFileDownloadModel m : webRecords) if ((m.downloadStatus == 1) == done) list.add(m);
            }
            return list;
        });
    }

    public Observable<List<WebFileDownloadModel>> loadDownloading() {
        return loadByStatus(false);
    }

    public Observable<List<WebFileDownloadModel>> loadDownload() {
        return loadByStatus(true);
    }

    /** The number of finished records, which the screen has now shown. */
    public Observable<Integer> clearUnreadStatusInWebDownloadRecord() {
        // Counts the finished records without changing them.
        return loadDownload().map(List::size);
    }

    /** Removes one record and its file. */
    public Observable<Boolean> deleteADownloadRecord(WebFileDownloadModel model) {
        return Observable.fromCallable(() -> {
            synchronized (webRecords) {
                webRecords.remove(model);
            }
            // The record is removed before its file; the delete result is ignored, so the
            // Observable always emits true.
            if (model.localPath != null) new File(model.localPath).delete();
            return true;
        });
    }

    /** Removes every finished record and its file. */
    public Observable<Boolean> deleteDownloadRecordWithRX(Activity activity) {
        return loadDownload().map(list -> {
            for (WebFileDownloadModel m : list) {
                // The lock is taken once per record, not for the whole pass.
                synchronized (webRecords) {
                    webRecords.remove(m);
                }
                if (m.localPath != null) new File(m.localPath).delete();
            }
            return true;
        });
    }
}
