/*
 * RecyclerView adapter for WebFileDownloadModel rows, each showing a name, an icon chosen by file
 * type, a byte count and a download button that shows either progress or "open". The list given to
 * the constructor is kept by reference and changed in place by the add, remove and refresh
 * methods, each followed by the matching notify call. A progress update finds the row by key,
 * writes the numbers into the model and posts a ProgressPayload through notifyItemRangeChanged.
 * The payload bind then updates only the byte text and the button instead of the whole row. All
 * rows share one click and one long-click listener, which find their model through the root view's
 * tag.
 */
package ak.im.ui.view;

import ak.im.module.WebFileDownloadModel;
import ak.im.R;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.FileUtil;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.view.AKDownloadButton;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class FileDownloadAdapter extends RecyclerView.Adapter<FileDownloadAdapter.FileItemViewHolder> {


    private List<WebFileDownloadModel> list;
    private android.view.LayoutInflater inflater;
    private View.OnClickListener clickListener;
    private View.OnLongClickListener longClickListener;
    private String tag = "FileTransmissionAdapter";
    private Context context;

    public FileDownloadAdapter(Context context, List<WebFileDownloadModel> entityList) {
        this.context = context;
        this.list = entityList;
        inflater = android.view.LayoutInflater.from(context);
    }

    /**
     * Matches on key rather than object identity and returns the index of the first match. Returns
     * -1 when the list is null or nothing matches; each stored key must be non-null because equals
     * is called on it.
     */
    private int findPosition(@NonNull WebFileDownloadModel item) {
        if (list == null) {
            return -1;
        }
        for (WebFileDownloadModel current : list) {
            if (current.key.equals(item.key)) {
                return list.indexOf(current);
            }
        }

        return -1;
    }

    /**
     * Needs a non-null, modifiable list. The new row's position is size − 1 after the add.
     */
    public void addOneItem(@NonNull WebFileDownloadModel item) {
        list.add(item);
        notifyItemRangeInserted(list.size() - 1, 1);
    }

    public void addOneItemInFront(@NonNull WebFileDownloadModel item) {
        list.add(0, item);
        notifyItemRangeInserted(0, 1);
    }

    @Override
    public int getItemCount() {
        return list == null ? 0 : list.size();
    }

    public List<WebFileDownloadModel> getmList() {
        return list;
    }

    //刷新所有列表
    public void refreshList(List<WebFileDownloadModel> entityList) {
        list.clear();
        if (entityList != null) {
            list.addAll(entityList);
        }
        notifyDataSetChanged();
    }

    /**
     * Removes by key, so a different object with the same key also works; an unknown key does
     * nothing.
     */
    public void removeOneItem(@NonNull WebFileDownloadModel item) {
        int position = findPosition(item);
        if (position != -1) {
            list.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void setClick(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    public void setLongClick(View.OnLongClickListener listener) {
        this.longClickListener = listener;
    }

    /**
     * Only the first row with this key is updated. An unknown key, or a null list, leaves
     * everything unchanged.
     */
    public void updateProgress(@NonNull String key, int progress, long currentBytes, long totalBytes) {
        if (list == null) {
            return;
        }
        for (WebFileDownloadModel current : list) {
            if (!current.key.equals(key)) {
                continue;
            }
            current.progress = progress;
            current.currentBytes = currentBytes;
            current.totalBytes = totalBytes;
            updateProgress(current);
            break;
        }
    }

    @NonNull
    @Override
    public FileItemViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int position) {
        return new FileItemViewHolder(inflater.inflate(R.layout.file_download_item, null));
    }

    @Override
    public void onBindViewHolder(@NonNull FileItemViewHolder viewHolder, int position) {
        WebFileDownloadModel item = list.get(position);

        viewHolder.nameText.setText(item.name);
        viewHolder.root.setOnClickListener(clickListener);
        viewHolder.root.setOnLongClickListener(longClickListener);
        viewHolder.root.setTag(item);

        // A row stays in progress while progress < 100 and downloadStatus is not 1. Progress 40
        // with status 0 shows 40; progress 100 shows "open"; status 1 shows "open" even at
        // progress 40.
        if (item.progress < 100 && item.downloadStatus != 1) {
            String cur = AkeyChatUtils.getFormatFileSize(item.currentBytes);
            String total = AkeyChatUtils.getFormatFileSize(item.totalBytes);
            viewHolder.bytesText.setText(ResourceUtils.getString(context, R.string.file_size_format, cur, total));
            viewHolder.downloadButton.setProgressText("", item.progress);
            viewHolder.downloadButton.setState(1);
        } else {
            String sizeString = AkeyChatUtils.getFormatFileSize(item.totalBytes);
            viewHolder.bytesText.setText(ResourceUtils.getString(context, R.string.file_size_format, sizeString, sizeString));
            viewHolder.downloadButton.setState(0);
            viewHolder.downloadButton.setCurrentText(ResourceUtils.getString(context, R.string.open));
        }
        String fileType = FileUtil.getFileType(item.name, false);
        int iconId = FileUtil.getImageResId(fileType);
        viewHolder.icon.setImageResource(iconId);
    }

    /**
     * The first time progress reaches 100 while status is 0, the model and the payload are marked
     * with status 1; otherwise the payload's status stays -1. No notify is sent if the object is
     * not in the list.
     */
    public void updateProgress(@NonNull WebFileDownloadModel item) {
        ProgressPayload payload = new ProgressPayload();
        if (item.downloadStatus == 0 && item.progress >= 100) {
            item.downloadStatus = 1;
            payload.status = 1;
        }
        payload.progress = item.progress;
        payload.currentBytes = item.currentBytes;
        payload.totalBytes = item.totalBytes;
        if (list.contains(item)) {
            int i = list.indexOf(item);
            if (i >= 0) {
                notifyItemRangeChanged(i, 1, payload);
            }
        } else {
            Log.w(tag, "item doesn't exit");
        }
    }

    @Override
    public void onBindViewHolder(@NonNull FileItemViewHolder viewHolder, int position, @NonNull List<Object> payloads) {
        if (payloads == null || payloads.size() == 0) {
            super.onBindViewHolder(viewHolder, position, payloads);
        } else {
            Object payloadObj = payloads.get(0);
            if (payloadObj instanceof ProgressPayload) {
                ProgressPayload payload = (ProgressPayload) payloadObj;
                String cur = AkeyChatUtils.getFormatFileSize(payload.currentBytes);
                String total = AkeyChatUtils.getFormatFileSize(payload.totalBytes);
                viewHolder.bytesText.setText(ResourceUtils.getString(context, R.string.file_size_format, cur, total));
                if (payload.progress < 100 && payload.status != 1) {
                    viewHolder.downloadButton.setState(1);
                    viewHolder.downloadButton.setProgressText("", payload.progress);
                } else {
                    viewHolder.downloadButton.setState(0);
                    viewHolder.downloadButton.setCurrentText(ResourceUtils.getString(context, R.string.open));
                }
            }
        }
    }

    /**
     * Fields left at -1 were not set. status 1 marks a download that has just finished.
     */
    class ProgressPayload {
        int status = -1;
        int progress = -1;
        long currentBytes = -1;
        long totalBytes = -1;
    }

    public static class FileItemViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        ImageView icon;
        AKDownloadButton downloadButton;
        TextView bytesText;
        View root;

        public FileItemViewHolder(@NonNull View root) {
            super(root);
            icon = root.findViewById(R.id.iv_file_icon);
            nameText = root.findViewById(R.id.tv_file_name);
            downloadButton = root.findViewById(R.id.btn_download);
            bytesText = root.findViewById(R.id.tv_download_bytes);
            this.root = root;
        }
    }
}
