/*
 * Shows a list of attachments with their transfer state in a RecyclerView. initData turns protobuf
 * attachment records into TransmissionBeans, skipping URLs already listed, choosing a local path
 * and marking each bean as downloaded or not by whether that path is valid. addOneItem,
 * removeOneItem and updateProgress then change the list and notify only the rows affected. Each
 * bean's integer status (1–9) is mapped to a label by getStatusText and decides in
 * onBindViewHolder between a progress bar and a status view. The dataLoaded flag, set once
 * initData runs, hides the operation image for rows still in progress.
 */
package ak.im.ui.view;

import ak.im.module.TransmissionBean;
import ak.im.utils.FileUtil;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.presenter.view.AttachListAdapterApi;

import com.alibaba.fastjson.JSONArray;
import com.asim.protobuf.Akeychat;
import com.daimajia.numberprogressbar.NumberProgressBar;

import ak.im.utils.Md5Util;

import app.contract.UploadPresenter;

import ak.im.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FileTransmissionAdapter extends RecyclerView.Adapter<FileTransmissionAdapter.FileViewHolder> implements AttachListAdapterApi {
    private Context context;
    private List<TransmissionBean> transmissionList;
    private View.OnClickListener downloadClickListener;
    private View.OnClickListener removeClickListener;
    private LayoutInflater inflater;
    /**
     * Starts false and is set to true by initData, including when the list it gets is empty.
     */
    private boolean dataLoaded = false;
    private String tag = "FileTransmissionAdapter";

    public FileTransmissionAdapter(Context context) {
        this.context = context;
        transmissionList = new ArrayList<>();
        inflater = LayoutInflater.from(this.context);
    }

    /**
     * Does a linear scan and returns the first bean with an equal URL, or null. url must not be
     * null.
     */
    private TransmissionBean findByUrl(String url) {

        for (TransmissionBean t : transmissionList) {
            if (url.equals(t.url)) {
                return t;
            }
        }
        return null;
    }

    /**
     * Keeps only the text after the last '/' or '\', so "a/b\c.txt" becomes "c.txt". A base name
     * of "." or ".." becomes "_", and a name ending in a separator gives "".
     */
    private static String toLocalFileName(String name) {
        int lastSeparator = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        String baseName = name.substring(lastSeparator + 1);
        if (".".equals(baseName) || "..".equals(baseName)) {
            return "_";
        }
        return baseName;
    }

    /**
     * Matches by id rather than by identity, so a different bean object with the same id is found.
     * Each listed bean's id must be non-null.
     */
    private int indexOfBean(@NonNull TransmissionBean transmissionBean) {
        if (transmissionList == null)
            return -1;
        for (TransmissionBean t : transmissionList) {
            if (t.id.equals(transmissionBean.id)) {
                return transmissionList.indexOf(t);
            }
        }
        return -1;
    }

    /**
     * 1–4 are upload states (waiting, uploading, complete, failed), 5–8 are download states (not
     * downloaded, downloading, complete, failed), and 9 is waiting to download. Any other value
     * gives an empty label.
     */
    private String getStatusText(int status) {
        if (1 == status) {
            return ResourceUtils.getString(context, R.string.waiting_upload);
        }
        if (2 == status) {
            return ResourceUtils.getString(context, R.string.uploading);
        }
        if (3 == status) {
            return ResourceUtils.getString(context, R.string.upload_complete);
        }
        if (4 == status) {
            return ResourceUtils.getString(context, R.string.upload_failed);
        }
        if (5 == status) {
            return ResourceUtils.getString(context, R.string.undownload);
        }
        if (6 == status) {
            return ResourceUtils.getString(context, R.string.downloading);
        }
        if (7 == status) {
            return ResourceUtils.getString(context, R.string.download_complete);
        }
        if (8 == status) {
            return ResourceUtils.getString(context, R.string.download_failed);
        }
        if (9 == status) {
            return ResourceUtils.getString(context, R.string.waiting_download);
        }

        return "";
    }

    /**
     * add everyone information to transmissionList
     *
     * @param list attachments
     */
    public void initData(List<Akeychat.AttachmentInfo> list, JSONArray checkLocalPath) {
        // A null list changes nothing: dataLoaded stays as it was and no notify is sent.
        if (list == null)
            return;
        int index = 0;
        for (Akeychat.AttachmentInfo attachmentInfo : list) {
            // A URL that is already listed is skipped, but index still advances below, so
            // checkLocalPath stays aligned with positions in list.
            TransmissionBean transmissionBean = findByUrl(attachmentInfo.getAttachmentUrl());
            //如果不存在的话 重新构造一下bean
            if (transmissionBean == null) {
                transmissionBean = new TransmissionBean();
                String filename = toLocalFileName(attachmentInfo.getAttachmentName());
                // Names over 50 characters that have a dot after the first character keep at most
                // 50 characters before the dot, followed by the extension. A 60-character stem
                // plus ".pdf" becomes 50 + ".pdf". If the dot sits before position 50, or there is
                // no dot, the name stays as it is.
                if (filename.length() > 50) {
                    int lastdotindex = filename.lastIndexOf(".");
                    String ending = null;
                    if (lastdotindex > 0) {
                        ending = filename.substring(lastdotindex);
                        filename = filename.substring(0, Math.min(lastdotindex, 50)) + ending;
                    }
                }
                Log.i(tag, "check filename:" + filename);
                transmissionBean.name = filename;
                transmissionBean.urlMd5 = Md5Util.MD5Encode(attachmentInfo.getAttachmentUrl());
                // The entry at the same index in checkLocalPath is a candidate path. It is used
                // only if it is non-empty and FileUtil.checkPathValid accepts it. Otherwise the
                // path is the global cache dir + URL MD5 + separator + name, so files with the
                // same name from different URLs do not collide.
                String checkPath = checkLocalPath != null ? checkLocalPath.getString(index) : null;
                if (TextUtils.isEmpty(checkPath) || !FileUtil.checkPathValid(checkPath)) {
                    transmissionBean.localPath = FileUtil.getGlobalCachePath() + transmissionBean.urlMd5 + File.separator + transmissionBean.name;
                } else {
                    transmissionBean.localPath = checkPath;
                }

                // 5: not downloaded, 7: download complete
                if (!FileUtil.checkPathValid(transmissionBean.localPath)) {
                    transmissionBean.status = 5;
                } else {
                    transmissionBean.status = 7;
                }

                // id and url are both the attachment URL, so findByUrl and indexOfBean match the
                // same beans built here.
                transmissionBean.id = transmissionBean.url = attachmentInfo.getAttachmentUrl();
                transmissionList.add(transmissionBean);
            }
            index++;
        }
        dataLoaded = true;
        notifyDataSetChanged();
    }

    @Override
    public void addOneItem(@NonNull TransmissionBean bean) {
        transmissionList.add(bean);
        // The new bean is always last, so one item is inserted at size - 1.
        notifyItemRangeInserted(transmissionList.size() - 1, 1);
    }

    @Override
    public void removeOneItem(@NonNull TransmissionBean bean) {
        int index = indexOfBean(bean);
        if (index != -1) {
            transmissionList.remove(index);
            notifyItemRemoved(index);
        }
    }

    @Override
    public void setDownloadClick(View.OnClickListener clickListener) {
        this.downloadClickListener = clickListener;
    }

    @Override
    public void updateProgress(@NonNull TransmissionBean bean) {
        // uploading -> upload complete, downloading -> download complete
        if (bean.status == 2 && bean.progress >= 100) {
            bean.status = 3;
        } else if (bean.status == 6 && bean.progress >= 100) {
            bean.status = 7;
        }
        // contains and indexOf compare with equals. A bean that is not found is only logged and no
        // row is refreshed.
        if (transmissionList.contains(bean)) {
            int position = transmissionList.indexOf(bean);
            if (position >= 0)
                notifyItemChanged(position);
        } else {
            Log.w(tag, "item doesn't exit");
        }
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        FileViewHolder fileViewHolder = new FileViewHolder(inflater.inflate(R.layout.file_transmission_item, null));

        return fileViewHolder;
    }

    @Override
    public void onBindViewHolder(FileViewHolder holder, int position) {
        FileViewHolder fileViewHolder = holder;
        TransmissionBean bean = transmissionList.get(position);
        fileViewHolder.nameText.setText(bean.name);
        fileViewHolder.operationImage.setOnClickListener(removeClickListener);
        fileViewHolder.rootView.setOnClickListener(downloadClickListener);
        // Finished, failed and waiting statuses (3, 4, 5, 7, 8, 9) hide the progress bar. Statuses
        // 1, 2, 6 and any other value show it with bean.progress. Among the first group, 5, 7 and
        // 8 always hide the operation image, while 3, 4 and 9 show it only before initData has
        // run. For example, status 4 before initData shows the image and hides the bar.
        if (bean.status == 3
                || bean.status == 4
                || bean.status == 8
                || bean.status == 7
                || bean.status == 9
                || bean.status == 5) {
            if (8 == bean.status
                    || 7 == bean.status
                    || 5 == bean.status)
                fileViewHolder.operationImage.setVisibility(View.GONE);
            else {
                if (dataLoaded) {
                    fileViewHolder.operationImage.setVisibility(View.GONE);
                } else {
                    fileViewHolder.operationImage.setVisibility(View.VISIBLE);
                }
            }
            fileViewHolder.progressBar.setVisibility(View.GONE);
        } else {
            if (dataLoaded) {
                fileViewHolder.operationImage.setVisibility(View.GONE);
            } else {
                fileViewHolder.operationImage.setVisibility(View.VISIBLE);
            }
            fileViewHolder.progressBar.setVisibility(View.VISIBLE);
            fileViewHolder.progressBar.setProgress(bean.progress);
        }
        // The shared listeners can read the bean from the clicked view's tag, and it is reset on
        // every bind to match the current row.
        fileViewHolder.operationImage.setTag(bean);
        fileViewHolder.rootView.setTag(bean);
        fileViewHolder.fileTypeImage.setImageResource(FileUtil.getImageResId(FileUtil.getFileType(bean.name, false)));
        fileViewHolder.statusText.setText(getStatusText(bean.status));
    }

    @Override
    public int getItemCount() {
        return transmissionList == null ? 0 : transmissionList.size();
    }

    @Override
    public void addAddFileClickListener(@NotNull View.OnClickListener listener) {
    }

    @Override
    public void addFileClickListener(@NotNull View.OnClickListener listener) {
    }

    @Override
    public void addRemoveClickListener(@NonNull View.OnClickListener listener) {
        removeClickListener = listener;
    }

    @Nullable
    @Override
    public UploadPresenter returnUploadPresenter() {
        return null;
    }

    @Override
    public List<TransmissionBean> getList() {
        // This returns the live list, so changes made through it send no notifications.
        return this.transmissionList;
    }

    @Override
    public boolean isAttachInList(@NonNull String filePath) {
        if (TextUtils.isEmpty(filePath))
            return false;
        if (transmissionList == null)
            return false;
        for (TransmissionBean item : transmissionList) {
            // This is an exact string match on localPath, and every listed bean must have a
            // non-null localPath.
            if (item.localPath.equals(filePath)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getRealCount() {
        return transmissionList == null ? 0 : transmissionList.size();
    }

    /**
     * The row views are looked up once per holder and reused across binds.
     */
    public static class FileViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        ImageView operationImage;//operation state
        ImageView fileTypeImage;//file type
        TextView nameText;//file name
        TextView statusText;//status
        NumberProgressBar progressBar;
        public FileViewHolder(View itemView) {
            super(itemView);
            operationImage = (ImageView) itemView.findViewById(R.id.iv_op);
            fileTypeImage = (ImageView) itemView.findViewById(R.id.iv_file_type);
            nameText = (TextView) itemView.findViewById(R.id.tv_name);
            statusText = (TextView) itemView.findViewById(R.id.tv_status);
            progressBar = (NumberProgressBar) itemView.findViewById(R.id.number_progress_bar);
            rootView = itemView;
        }
    }
}
