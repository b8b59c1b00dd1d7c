/*
 * Fills a grid of image thumbnails and tracks which ones the user has ticked. An item is either a
 * system gallery entry, optionally backed by a MediaInfo with URI, thumbnail path and video
 * duration, or a file name inside folder. convert redraws a reused cell and wires its click to
 * toggleSelection. toggleSelection edits selectedPaths, enforces the limit and posts a
 * SelectionChangedEvent on the default EventBus. refreshData swaps in a new source and redraws.
 */
package ak.im.ui.view;

import ak.im.ui.activity.ImageGridViewActivity;
import ak.im.utils.EventBusUtils;
import ak.im.utils.ResourceUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.Size;
import android.view.View;
import android.widget.ImageView;

import ak.im.event.ToastEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import ak.im.R;

/**
 * 图片浏览的adapter
 */
public class ImageGridAdapter extends CommonAdapter<String> {
    private String folder;
    private boolean isSystemGallery;
    /**
     * In gallery mode this holds the plain items, in folder mode folder + "/" + item, so bind and
     * toggle must build the same key. setSelectedImage replaces this list, and
     * getSelectedImagePathList hands out this same list.
     */
    private ArrayList<String> selectedPaths = new ArrayList<>();
    private View.OnClickListener clickListener = null;
    /**
     * An add is accepted while the list holds at most maxCount entries, so up to maxCount + 1 can
     * be picked. For example, with maxCount 8 the ninth pick is the last, and the toast reports 9.
     */
    private int maxCount;
    private HashMap<String, ImageGridViewActivity.MediaInfo> mediaInfo;

    public ImageGridAdapter(Context context, List<String> mDatas, int itemLayoutId, String folder, boolean isGallery, int maxCount) {
        super(context, mDatas, itemLayoutId);
        this.folder = folder;
        this.isSystemGallery = isGallery;
        this.maxCount = maxCount;
    }

    public ImageGridAdapter(Context context, List<String> mDatas,
        int itemLayoutId, String folder, boolean isGallery, int maxCount,
        HashMap<String, ImageGridViewActivity.MediaInfo> mediaInfo) {
        super(context, mDatas, itemLayoutId);
        this.folder = folder;
        this.isSystemGallery = isGallery;
        this.maxCount = maxCount;
        this.mediaInfo = mediaInfo;
    }

    public ArrayList<String> getSelectedImagePathList() {
        return this.selectedPaths;
    }

    public void refreshData(String folder, List<String> mDatas, boolean isGallery, HashMap<String, ImageGridViewActivity.MediaInfo> mediaInfo) {
        this.folder = folder;
        this.isSystemGallery = isGallery;
        this.setmDatas(mDatas);
        // A null map arriving when a map already exists clears that map in place, so the field
        // stays non-null but empty. Otherwise the new map, possibly null, replaces the field.
        if (null == mediaInfo && this.mediaInfo != null) {
            this.mediaInfo.clear();
        } else {
            this.mediaInfo = mediaInfo;
        }
        notifyDataSetChanged();
    }

    public void setSelectedImage(ArrayList<String> selectedPaths) {
        this.selectedPaths = selectedPaths;
    }

    @Override
    public void convert(CommonViewHolder helper, String item) {
        // Duration, image and check box are reset first because cells are reused and would
        // otherwise keep the previous item's state.
        helper.setText(R.id.iv_video_duration, "");
        ImageGridViewActivity.MediaInfo mediaInfo = null;
        if (this.mediaInfo != null) {
            mediaInfo = this.mediaInfo.get(item);
            if (mediaInfo != null) {
                String duration = mediaInfo.getDuration();
                if (!TextUtils.isEmpty(duration)){
                    helper.setText(R.id.iv_video_duration, duration );
                }
            }
        }
        helper.setIamgeResource(R.id.id_item_image, R.drawable.pictures_no);
        helper.setIamgeResource(R.id.id_item_select, R.drawable.content_checkbox_default);
        if (isSystemGallery) {
            if (mediaInfo != null) {
                Bitmap thumbnail = null;
                // ContentResolver.loadThumbnail exists only from API 29. On older versions, or
                // after an IOException, thumbnail stays null and the path-based load below is
                // used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    try {
                        thumbnail = mContext.getContentResolver().loadThumbnail(
                                mediaInfo.getUri(), new Size(480, 640), null);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (thumbnail != null) {
                    helper.setImageBitmap(R.id.id_item_image, thumbnail);
                } else {
                    // Uses the stored thumbnail path and falls back to the full file path when it
                    // is empty.
                    String filePath = mediaInfo.getThumbPath();
                    if (TextUtils.isEmpty(filePath)) {
                        filePath = mediaInfo.getFilePath();
                    }
                    helper.setImageByUrl(R.id.id_item_image, filePath);
                }
            } else {
                // Without a MediaInfo, the item itself is passed on as the image path or URL.
                helper.setImageByUrl(R.id.id_item_image, item);
            }
        } else {
            helper.setImageByUrl(R.id.id_item_image, folder + "/" + item);
        }
        ImageView mImageView = helper.getView(R.id.id_item_image);
        ImageView mSelect = helper.getView(R.id.id_item_select);
        ImageView ivImageType = helper.getView(R.id.iv_img_type);

         // Only an all-lower or all-upper extension shows the badge; .Gif does not.
         if(item.endsWith(".gif") || item.endsWith(".GIF")){
            ivImageType.setVisibility(View.VISIBLE);
         }else{
            ivImageType.setVisibility(View.GONE);
        }
        // Removes the tint a reused selected cell may still carry, before the check below
        // reapplies it.
        mImageView.setColorFilter(null);
        final View.OnClickListener listener = v -> toggleSelection(mImageView, item, mSelect, v);
        clickListener = listener;
        mImageView.setOnClickListener(listener);
        if (isSystemGallery) {
            if (selectedPaths.contains(item)) {
                mSelect.setImageResource(R.drawable.content_checkbox_focused);
                mImageView.setColorFilter(Color.parseColor("#77000000"));
            }

        } else {
            if (selectedPaths.contains(folder + "/" + item)) {
                mSelect.setImageResource(R.drawable.content_checkbox_focused);
                mImageView.setColorFilter(Color.parseColor("#77000000"));
            }
        }
    }

    private void toggleSelection(ImageView mImageView, String item, ImageView mSelect, View v) {
        Context ctx = mImageView.getContext();
        // Built before the mode branch. The number shown is maxCount + 1, the real upper bound of
        // the checks below.
        String msg = ResourceUtils.getString(ctx, R.string.maxCount_image, (maxCount + 1));
        if (isSystemGallery) {
            if (selectedPaths.contains(item)) {
                selectedPaths.remove(item);
                mSelect.setImageResource(R.drawable.content_checkbox_default);
                mImageView.setColorFilter(null);
            } else {
                // A full list stops the add with a toast and returns before any event is posted.
                // Removals are never limited.
                if (selectedPaths.size() > maxCount) {
                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(msg));
                    return;
                }
                selectedPaths.add(item);
                mSelect.setImageResource(R.drawable.content_checkbox_focused);
                mImageView.setColorFilter(Color.parseColor("#77000000"));
            }
            // The event carries no data, so receivers must read the selection from the adapter.
            EventBus.getDefault().post(new SelectionChangedEvent());

        } else {
            if (selectedPaths.contains(folder + "/" + item)) {
                selectedPaths.remove(folder + "/" + item);
                mSelect.setImageResource(R.drawable.content_checkbox_default);
                mImageView.setColorFilter(null);
            } else {
                if (selectedPaths.size() > maxCount) {
                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(msg));
                    return;
                }
                selectedPaths.add(folder + "/" + item);
                mSelect.setImageResource(R.drawable.content_checkbox_focused);
                mImageView.setColorFilter(Color.parseColor("#77000000"));
            }
            EventBus.getDefault().post(new SelectionChangedEvent());
        }
    }

    /**
     * Inner non-static class, so creating one needs an enclosing adapter instance.
     */
    public class SelectionChangedEvent {

    }
}
