/*
 * Each picked file goes through addOneUploadFileTask, which checks the count limit, a duplicate
 * path and the size limit, then adds a row and starts upload. upload copies a path-less document
 * into the cache and runs an Uploader on an RxJava io thread. Every later change to the row's bean
 * is posted back through mainHandler before refresh redraws the row. The status queries at the end
 * scan the adapter's own list, so that list is the only record of the attachments.
 */
package app.presenter;

import ak.im.listener.UploadCallback;
import ak.im.module.TransmissionBean;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.ui.activity.IBaseActivity;
import ak.im.ui.view.FileTransmissionAdapter;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.FileUtil;
import ak.im.utils.Log;
import ak.im.R;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.AttachFileAdapter;
import app.contract.UploadPresenter;
import app.im.task.Uploader;
import app.presenter.view.AttachListAdapterApi;
import app.presenter.view.AttachmentHost;

import com.asim.protobuf.Akeychat;

import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Uploads the files picked for a vote, a review or a workflow field. Each file is one row of the
 * attachment list (status 1 waiting, 2 uploading, 3 uploaded, 4 failed) and is uploaded by an
 * Uploader of its own. Type 1 shows the list of a vote or review; 2 that of a workflow field, and
 * 3 that of a document to sign, whose row offers its details.
 */
public class AttachmentPresenter implements UploadPresenter {
    private static final String TAG = "AttachmentPresenter";
    private final IBaseActivity iBase;
    private final AttachListAdapterApi iAdapter;
    /**
     * Lets the io-thread copy and the Uploader callbacks change beans and redraw rows on the main
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Both limits start at their type's maximum, so nothing is refused until a setter lowers them.
     */
    private int maxUploadCount = Integer.MAX_VALUE;
    private long maxUploadFileSize = Long.MAX_VALUE;

    /**
     * groupSimpleName names the group of a vote or review, null for a workflow; the files are
     * uploaded the same way for both.
     */
    public AttachmentPresenter(AttachmentHost host, IBaseActivity iBase, String groupSimpleName, int type) {
        this.iBase = iBase;
        Context context = iBase.getContext();
        // Type 1 gets the plain transmission list; types 2 and 3 share AttachFileAdapter, and only
        // type 3 turns on its details.
        if (type == 1) {
            iAdapter = new FileTransmissionAdapter(context);
        } else {
            AttachFileAdapter adapter = new AttachFileAdapter(context, new ArrayList<>());
            adapter.setUpload(true);
            adapter.setNeedShowDetails(type == 3);
            adapter.setMUploadPresenter(this);
            iAdapter = adapter;
        }
        iAdapter.addRemoveClickListener(this::onRemoveClick);
        // The cast assumes the adapter chosen above is also a RecyclerView.Adapter; the
        // AttachListAdapterApi type alone does not guarantee it.
        host.inflateRecyclerView((RecyclerView.Adapter) iAdapter);
    }

    public AttachListAdapterApi getIAdapter() {
        return iAdapter;
    }

    public void setMaxUploadCount(int count) {
        maxUploadCount = count;
    }

    /**
     * The largest file in bytes.
     */
    public void setMaxUploadFileSize(long size) {
        maxUploadFileSize = size;
    }

    /**
     * The row's bean travels as the view tag, and clicks on views with any other tag are ignored.
     * The row's Uploader is not stopped, so later progress for it is dropped by refresh.
     */
    private void onRemoveClick(View v) {
        Object tag = v.getTag();
        if (tag instanceof TransmissionBean) {
            iAdapter.removeOneItem((TransmissionBean) tag);
        }
    }

    @Override
    public boolean isAllowAddAttach() {
        // The comparison is >=, so with a limit of 3 and 3 rows the fourth pick is refused with a
        // toast.
        if (iAdapter.getRealCount() >= maxUploadCount) {
            iBase.showToast(iBase.getContext().getString(R.string.attach_count_limit_x, maxUploadCount));
            return false;
        }
        return true;
    }

    @Override
    public void startPickFile(String mimeType) {
        AkeyChatUtils.startFilePickActivity(iBase.getActivity(), mimeType);
    }

    @Override
    public void addOneUploadFileTask(Uri uri) {
        // isAllowAddAttach shows its own toast when it refuses.
        if (uri == null || !isAllowAddAttach()) {
            return;
        }
        Context context = iBase.getContext();
        DocumentFile doc = DocumentFile.fromSingleUri(context, uri);
        String name = doc != null && doc.getName() != null ? doc.getName() : uri.getLastPathSegment();
        // When no DocumentFile is available the size is 0, which always passes the size check
        // below.
        long size = doc != null ? doc.length() : 0L;
        String path = FileUtil.getPath(context, uri);
        // Duplicates are only detected for uris that resolve to a file path; two picks of a
        // path-less content uri are both added.
        if (path != null && iAdapter.isAttachInList(path)) {
            iBase.showToast(context.getString(R.string.attach_already_added));
            return;
        }
        // The test is strict, so a file exactly at the limit is accepted.
        if (size > maxUploadFileSize) {
            iBase.showToast(context.getString(R.string.attach_size_limit_x, FileUtil.longSizeToStr(maxUploadFileSize)));
            return;
        }
        TransmissionBean bean = new TransmissionBean();
        bean.id = uri.toString();
        bean.name = name;
        bean.fileSize = size;
        // A path-less pick keeps its uri string here until upload replaces it with the path of its
        // cache copy.
        bean.localPath = path != null ? path : uri.toString();
        // A thumbnail is only set for images that resolve to a real file path.
        if (path != null && "image".equals(FileUtil.getFileType(name, false))) {
            bean.thumbnailPath = path;
        }
        bean.status = 1;
        bean.progress = 0;
        // The row is added before the upload starts, so progress updates always find it in the
        // list.
        iAdapter.addOneItem(bean);
        upload(bean, uri);
    }

    // Uploader works on the calling thread with a local file, so a picked document that has no
    // file path is copied into the cache first, off the main thread.
    private void upload(TransmissionBean bean, Uri uri) {
        // Status 2 is set before anything is scheduled, so isUploading reports true immediately.
        bean.status = 2;
        iAdapter.updateProgress(bean);
        Context context = iBase.getContext();
        Schedulers.io().scheduleDirect(() -> {
            Uri file = uri;
            // This repeats the path lookup from addOneUploadFileTask. A non-file uri whose path
            // cannot be resolved must be copied before Uploader can read it.
            if (!"file".equals(uri.getScheme()) && FileUtil.getPath(context, uri) == null) {
                try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                    // The time prefix keeps two picks with the same name from overwriting each
                    // other's cache copy.
                    File copy = new File(context.getCacheDir(), System.currentTimeMillis() + "_" + bean.name);
                    FileUtil.copyFile(in, copy.getAbsolutePath());
                    file = Uri.fromFile(copy);
                    String copyPath = copy.getAbsolutePath();
                    mainHandler.post(() -> bean.localPath = copyPath);
                } catch (Exception e) {
                    Log.w(TAG, "copy picked file failed:" + e);
                    // A failed copy marks the row failed, and the return skips the Uploader
                    // entirely.
                    mainHandler.post(() -> {
                        bean.status = 4;
                        refresh(bean);
                    });
                    return;
                }
            }
            new Uploader(context, new Uri[]{file}, new UploadCallback() {
                @Override
                public void onProcess(long uploaded, long total) {
                    // The multiplication is done in long, so large files do not overflow. For
                    // example, 512 of 1024 bytes gives 50. A finished transfer gives 99, and only
                    // onSuccess sets 100. A total of 0 gives 0.
                    int progress = total > 0 ? (int) Math.min(99L, uploaded * 100L / total) : 0;
                    mainHandler.post(() -> {
                        bean.progress = progress;
                        refresh(bean);
                    });
                }

                @Override
                public void onSuccess(String fileKey, String remoteUrl) {
                    mainHandler.post(() -> {
                        bean.fileKey = remoteUrl;
                        // The stored url is GlideImageManager's real url for remoteUrl, and
                        // getUploadedAttachs sends it.
                        bean.url = GlideImageManager.getInstance().getRealUrl(remoteUrl);
                        bean.progress = 100;
                        refresh(bean);
                    });
                }

                @Override
                public void onFailure(Exception e) {
                    Log.w(TAG, "upload failed:" + bean.name + "," + e);
                    mainHandler.post(() -> {
                        bean.status = 4;
                        refresh(bean);
                    });
                }
            }).exec();
        });
    }

    // A row removed meanwhile is not shown again.
    private void refresh(TransmissionBean bean) {
        // This is a plain contains test on the adapter's current list, so it relies on the bean's
        // equality.
        if (iAdapter.getList().contains(bean)) {
            iAdapter.updateProgress(bean);
        }
    }

    @Override
    public boolean isUploading() {
        // A row that is waiting or uploading counts; an empty list gives false.
        for (TransmissionBean bean : iAdapter.getList()) {
            if (bean.status == 1 || bean.status == 2) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<TransmissionBean> getUploadFailedAttachs() {
        List<TransmissionBean> failed = new ArrayList<>();
        for (TransmissionBean bean : iAdapter.getList()) {
            if (bean.status == 4) {
                failed.add(bean);
            }
        }
        return failed;
    }

    @Override
    public List<TransmissionBean> getUploadedTransmissionBean() {
        List<TransmissionBean> uploaded = new ArrayList<>();
        for (TransmissionBean bean : iAdapter.getList()) {
            if (bean.status == 3) {
                uploaded.add(bean);
            }
        }
        return uploaded;
    }

    @Override
    public List<Akeychat.AttachmentInfo> getUploadedAttachs() {
        List<Akeychat.AttachmentInfo> infos = new ArrayList<>();
        // The infos follow the order of the rows and carry only each row's name and url.
        for (TransmissionBean bean : getUploadedTransmissionBean()) {
            infos.add(Akeychat.AttachmentInfo.newBuilder()
                    .setAttachmentName(bean.name)
                    .setAttachmentUrl(bean.url)
                    .build());
        }
        return infos;
    }
}
