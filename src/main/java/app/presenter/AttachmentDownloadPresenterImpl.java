/*
 * Builds the attachment list, keeps each row's download state in its TransmissionBean and reacts
 * to row taps. Data arrives through inflateData and inflateTransmissionData. Unless the
 * transmission adapter is in use, inflateData turns attachment infos into beans with a local path
 * and an initial status, and inflateTransmissionData adds the beans not yet listed. A tap either
 * opens a downloaded file or starts a download on an IO thread. Progress, completion and failure
 * are posted through mainHandler, so the adapter is updated on the main thread.
 */
package app.presenter;

import ak.im.listener.KvCallback;
import ak.im.module.TransmissionBean;
import ak.im.sdk.manager.AccountManager2;
import ak.im.ui.activity.IBaseActivity;
import ak.im.ui.view.FileTransmissionAdapter;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.FileUtil;
import ak.im.utils.HttpURLTools;
import ak.im.utils.Log;
import ak.im.utils.Md5Util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.adapter.AttachFileAdapter;
import app.presenter.contract.AttachmentDownloadPresenter;
import app.presenter.view.AttachListAdapterApi;
import app.presenter.view.AttachmentHost;

import com.alibaba.fastjson.JSONArray;
import com.asim.protobuf.Akeychat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.schedulers.Schedulers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Shows the attachments of a vote or review (type 1) or of an approval (2; 3 for a document to
 * sign) and downloads one when its row is tapped (status 5 not downloaded, 6 downloading, 7
 * downloaded, 8 failed). A downloaded attachment opens on the next tap; the PDF of a document to
 * sign goes to the handler given by configDocApprovalAndSignatureHandler.
 */
public class AttachmentDownloadPresenterImpl implements AttachmentDownloadPresenter {
    private static final String TAG = "AttachmentDownloadPresenterImpl";
    private final IBaseActivity iBase;
    private final int type;
    private final AttachListAdapterApi iAdapter;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private KvCallback docHandler;

    public AttachmentDownloadPresenterImpl(AttachmentHost host, IBaseActivity iBase, int type) {
        this.iBase = iBase;
        this.type = type;
        Context context = iBase.getContext();
        // Type 1 uses the transmission adapter. Every other type gets an attachment adapter in
        // download mode, with details shown only for type 3.
        if (type == 1) {
            iAdapter = new FileTransmissionAdapter(context);
        } else {
            AttachFileAdapter adapter = new AttachFileAdapter(context, new ArrayList<>());
            adapter.setUpload(false);
            adapter.setNeedShowDetails(type == 3);
            adapter.setMDownloadPresenter(this);
            iAdapter = adapter;
        }
        iAdapter.setDownloadClick(this::onDownloadClick);
        host.inflateRecyclerView((RecyclerView.Adapter) iAdapter);
    }

    @Override
    public void inflateData(List<Akeychat.AttachmentInfo> list, JSONArray checkLocalPath) {
        // The transmission adapter builds its own rows from the infos and saved paths, so none of
        // the conversion below runs for it.
        if (iAdapter instanceof FileTransmissionAdapter) {
            ((FileTransmissionAdapter) iAdapter).initData(list, checkLocalPath);
            return;
        }
        if (list == null) {
            return;
        }
        List<TransmissionBean> beans = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            Akeychat.AttachmentInfo info = list.get(i);
            TransmissionBean bean = new TransmissionBean();
            // id and url are both the attachment URL, and the MD5 of that URL names the bean's
            // cache folder.
            bean.id = bean.url = info.getAttachmentUrl();
            bean.name = new File(info.getAttachmentName()).getName();
            bean.urlMd5 = Md5Util.MD5Encode(bean.url);
            // A saved path is used when it sits at the same index and is still valid; otherwise
            // the cache path is used. For example, the name "docs/a.pdf" becomes a.pdf inside the
            // URL's MD5 folder under the cache root.
            String saved = checkLocalPath != null && i < checkLocalPath.size() ? checkLocalPath.getString(i) : null;
            bean.localPath = saved != null && FileUtil.checkPathValid(saved) ? saved
                    : FileUtil.getGlobalCachePath() + bean.urlMd5 + File.separator + bean.name;
            // Status is 7 when the file already exists at that path, so it opens on the first tap;
            // otherwise it is 5.
            bean.status = FileUtil.checkPathValid(bean.localPath) ? 7 : 5;
            beans.add(bean);
        }
        inflateTransmissionData(beans);
    }

    @Override
    public void inflateTransmissionData(List<TransmissionBean> list) {
        if (list == null) {
            return;
        }
        for (TransmissionBean bean : list) {
            if (!iAdapter.getList().contains(bean)) {
                iAdapter.addOneItem(bean);
            }
        }
    }

    @Override
    public String getPDFFilePath() {
        for (TransmissionBean bean : iAdapter.getList()) {
            // Returns the first attachment whose name ends in .pdf in any letter case, e.g.
            // REPORT.PDF, or null when there is none.
            if (bean.name != null && bean.name.toLowerCase().endsWith(".pdf")) {
                return bean.localPath;
            }
        }
        return null;
    }

    @Override
    public void configDocApprovalAndSignatureHandler(KvCallback handler) {
        docHandler = handler;
    }

    private void onDownloadClick(View v) {
        Object tag = v.getTag();
        if (!(tag instanceof TransmissionBean)) {
            return;
        }
        TransmissionBean bean = (TransmissionBean) tag;
        // Taps are ignored during a running download (6) and at status 9, so a second tap does not
        // start a second download.
        if (bean.status == 6 || bean.status == 9) {
            return;
        }
        // A row marked downloaded whose file has since gone is downloaded again instead of opened,
        // as are rows that are not downloaded or that failed.
        if (bean.status == 7 && FileUtil.checkPathValid(bean.localPath)) {
            open(bean);
        } else {
            download(bean);
        }
    }

    private void open(TransmissionBean bean) {
        boolean pdf = bean.name != null && bean.name.toLowerCase().endsWith(".pdf");
        // Only the PDF of a document-signing approval with a handler set goes to the handler,
        // under the key pdf_path; everything else opens through openFile.
        if (type == 3 && pdf && docHandler != null) {
            docHandler.handleKV("pdf_path", bean.localPath);
        } else {
            AkeyChatUtils.openFile(iBase.getActivity(), bean.localPath);
        }
    }

    private void download(TransmissionBean bean) {
        // Status and zero progress are shown before the request starts, and that status is what
        // makes later taps on this row be ignored.
        bean.status = 6;
        bean.progress = 0;
        iAdapter.updateProgress(bean);
        String url = bean.url;
        String target = bean.localPath;
        Schedulers.io().scheduleDirect(() -> {
            try {
                OkHttpClient client = HttpURLTools.getOkHttpClientBuilder(url, AccountManager2.getInstance().getAccessToken(), false).build();
                try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
                    ResponseBody body = response.body();
                    if (!response.isSuccessful() || body == null) {
                        throw new java.io.IOException("download " + url + " answered " + response.code());
                    }
                    File file = new File(target);
                    File dir = file.getParentFile();
                    if (dir != null && !dir.exists() && !dir.mkdirs()) {
                        throw new java.io.IOException("can not create " + dir);
                    }
                    long total = body.contentLength();
                    long done = 0;
                    byte[] buffer = new byte[8192];
                    try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                            done += n;
                            // With an unknown or zero length, no intermediate progress is posted.
                            // Example: 500 of 1000 bytes gives 50; the last chunk would give 100
                            // but is capped at 99, which leaves 100 for after the streams close.
                            if (total > 0) {
                                int progress = (int) Math.min(99L, done * 100L / total);
                                mainHandler.post(() -> {
                                    bean.progress = progress;
                                    refresh(bean);
                                });
                            }
                        }
                    }
                }
                // Posted only after the file and the response are closed, so 100 means the whole
                // file is on disk.
                mainHandler.post(() -> {
                    bean.progress = 100;
                    refresh(bean);
                });
            } catch (Exception e) {
                Log.w(TAG, "download failed:" + bean.name + "," + e);
                // The partly written file is removed so that a later inflateData does not find a
                // valid path and mark it as downloaded.
                File partial = new File(target);
                if (partial.exists() && !partial.delete()) {
                    Log.w(TAG, "can not delete " + partial);
                }
                mainHandler.post(() -> {
                    bean.status = 8;
                    refresh(bean);
                });
            }
        });
    }

    private void refresh(TransmissionBean bean) {
        if (iAdapter.getList().contains(bean)) {
            iAdapter.updateProgress(bean);
        }
    }
}
