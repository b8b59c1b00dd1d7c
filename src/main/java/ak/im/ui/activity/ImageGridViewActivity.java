/*
 * Lists every picture and video in the device's media store, newest first, for multi-selection. A
 * background query fills a map from content-uri string to MediaInfo and a list of those keys. The
 * grid adapter shares that list and map. Each selection change arrives as an event and updates the
 * send button's count. On send, the chosen pictures go to the preview screen together with any
 * videos and their cached thumbnails. A result from that screen is passed on as this screen's
 * result. When only videos are chosen, they are returned at once without opening the preview.
 */
package ak.im.ui.activity;

import ak.im.R;
import ak.im.ui.view.ImageGridAdapter;
import ak.im.utils.EventBusUtils;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.TextView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * The gallery picker: the phone's pictures and videos, newest first. The chosen ones go through
 * ImageSelectPreviewActivity, and its result ("imageUrl", "videoUrl", "videoThumbUrl") is this
 * screen's result. Extras: "maxNum" (default 9), "purpose".
 */
public class ImageGridViewActivity extends SlideBaseActivity {
    private static final String TAG = "ImageGridViewActivity";
    /**
     * onActivityResult forwards only results that carry this code.
     */
    private static final int REQUEST_PREVIEW = 18;

    /**
     * Filled during the background query and handed to the adapter, so the adapter and onSendClick
     * look items up by the same uri keys.
     */
    private final HashMap<String, MediaInfo> mediaInfo = new HashMap<>();
    /**
     * The adapter holds this same list, so the query result is copied into it rather than put in
     * its place.
     */
    private final List<String> items = new ArrayList<>();
    private ImageGridAdapter adapter;
    private TextView sendButton;
    private int maxNum;

    /** A picture or video of the gallery, keyed by its content uri. */
    public static class MediaInfo {
        private final Uri uri;
        private final String filePath;
        private final String duration;
        private String thumbPath;

        MediaInfo(Uri uri, String filePath, String duration) {
            this.uri = uri;
            this.filePath = filePath;
            this.duration = duration;
        }

        public Uri getUri() {
            return uri;
        }

        public String getFilePath() {
            return filePath;
        }

        /** Empty for a picture; "m:ss" for a video. */
        public String getDuration() {
            return duration;
        }

        public String getThumbPath() {
            return thumbPath;
        }

        boolean isVideo() {
            return duration != null && !duration.isEmpty();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_grid);
        // Clamped to at least 1: a "maxNum" of 0 or -3 becomes 1, and a missing extra gives 9.
        maxNum = Math.max(1, getIntent().getIntExtra("maxNum", 9));
        findViewById(R.id.tv_title_back).setOnClickListener(v -> finish());
        sendButton = findViewById(R.id.sendBtn);
        sendButton.setOnClickListener(this::onSendClick);
        GridView grid = findViewById(R.id.image_grid_view);
        // The adapter lets maxCount + 1 items be chosen.
        adapter = new ImageGridAdapter(this, items, R.layout.image_grid_item, "", true, maxNum - 1, mediaInfo);
        grid.setAdapter(adapter);
        // Keeps the send button in step with the adapter's selection events until onDestroy
        // unregisters.
        EventBusUtils.register(this);
        // Runs before the gallery loads, so the button starts disabled and shows "0/9" with the
        // default limit.
        refreshSendButton();
        // The media query runs on the io thread and the list is swapped in on the main thread; a
        // failure is only logged and leaves the grid empty.
        Observable.fromCallable(this::queryGallery)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> {
                    items.clear();
                    items.addAll(list);
                    adapter.refreshData("", items, true, mediaInfo);
                }, e -> Log.w(TAG, "query gallery failed," + e.getMessage()));
    }

    @Override
    protected void onDestroy() {
        EventBusUtils.unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ImageGridAdapter.SelectionChangedEvent event) {
        refreshSendButton();
    }

    private void refreshSendButton() {
        int n = adapter.getSelectedImagePathList().size();
        // With 3 of 9 picked the button is enabled and reads with "3/9".
        sendButton.setEnabled(n > 0);
        sendButton.setText(ResourceUtils.getString(this, R.string.confirm_x, n + "/" + maxNum));
    }

    private List<String> queryGallery() {
        // One DATE_ADDED value per key, index-aligned with keys, so the sort below can order keys
        // by date.
        List<long[]> dated = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, dated, keys);
        query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, dated, keys);
        // Newest first over pictures and videos together.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < keys.size(); i++) order.add(i);
        // Sorts indexes by date, newest first; List.sort is stable, so equal dates keep query
        // order. Dates [100, 300, 200] give order [1, 2, 0].
        order.sort((a, b) -> Long.compare(dated.get(b)[0], dated.get(a)[0]));
        List<String> result = new ArrayList<>();
        for (int i : order) result.add(keys.get(i));
        return result;
    }

    private void query(Uri base, boolean video, List<long[]> dated, List<String> keys) {
        String[] columns = video
                ? new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DATE_ADDED, MediaStore.Video.VideoColumns.DURATION}
                : new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DATE_ADDED};
        // try-with-resources closes the cursor; a null cursor adds nothing.
        try (Cursor c = getContentResolver().query(base, columns, null, null, null)) {
            if (c == null) return;
            while (c.moveToNext()) {
                // Column indexes follow the columns array: 0 _ID, 1 DATA, 2 DATE_ADDED and, for
                // videos, 3 DURATION.
                Uri uri = ContentUris.withAppendedId(base, c.getLong(0));
                // The empty string for pictures is what MediaInfo.isVideo tests.
                String duration = video ? formatDuration(c.getLong(3)) : "";
                String key = uri.toString();
                mediaInfo.put(key, new MediaInfo(uri, c.getString(1), duration));
                keys.add(key);
                dated.add(new long[]{c.getLong(2)});
            }
        }
    }

    private static String formatDuration(long ms) {
        // Whole seconds, at least one: 500 ms gives "0:01", 75,000 ms gives "1:15", and minutes
        // are not capped (3,600,000 ms gives "60:00").
        long s = Math.max(1, ms / 1000);
        return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    private void onSendClick(View view) {
        ArrayList<String> photos = new ArrayList<>();
        ArrayList<Uri> photoUris = new ArrayList<>();
        ArrayList<String> videos = new ArrayList<>();
        ArrayList<String> thumbs = new ArrayList<>();
        // A key with no MediaInfo is skipped; photos and photoUris grow together, and so do videos
        // and thumbs.
        for (String key : adapter.getSelectedImagePathList()) {
            MediaInfo info = mediaInfo.get(key);
            if (info == null) continue;
            if (info.isVideo()) {
                videos.add(info.getFilePath());
                thumbs.add(videoThumb(info));
            } else {
                photos.add(info.getFilePath());
                photoUris.add(info.getUri());
            }
        }
        if (photos.isEmpty()) {
            // videos only: the preview pages through pictures, so they are this screen's result as they are
            setResult(RESULT_OK, new Intent().putStringArrayListExtra("imageUrl", photos).putStringArrayListExtra("videoUrl", videos)
                    .putStringArrayListExtra("videoThumbUrl", thumbs));
            finish();
            return;
        }
        // Pictures are sent as paths and as uris in parallel lists; the video lists are added only
        // when videos were chosen.
        Intent preview = new Intent(this, ImageSelectPreviewActivity.class);
        preview.putExtra("purpose", getIntent().getStringExtra("purpose"));
        preview.putStringArrayListExtra("photodata", photos);
        preview.putParcelableArrayListExtra("photodata_uri", photoUris);
        if (!videos.isEmpty()) {
            preview.putStringArrayListExtra("videodata", videos);
            preview.putStringArrayListExtra("videothumbdata", thumbs);
        }
        startActivityForResult(preview, REQUEST_PREVIEW);
    }

    /** A frame of the video as a JPEG in the cache folder, made once. */
    private String videoThumb(MediaInfo info) {
        if (info.thumbPath != null) return info.thumbPath;
        // The name comes from the path's hash, so a thumbnail saved to the cache folder earlier is
        // reused without decoding the video again.
        File f = new File(getCacheDir(), "video_thumb_" + Math.abs(info.getFilePath().hashCode()) + ".jpg");
        if (!f.exists()) {
            Bitmap bm = ThumbnailUtils.createVideoThumbnail(info.getFilePath(), MediaStore.Images.Thumbnails.MINI_KIND);
            if (bm != null) {
                // The JPEG is written to a ".tmp" file and renamed only after compress succeeds,
                // so an unfinished file never sits under the final name; on failure the temp file
                // is deleted.
                File tmp = new File(getCacheDir(), f.getName() + ".tmp");
                boolean ok;
                try (FileOutputStream out = new FileOutputStream(tmp)) {
                    ok = bm.compress(Bitmap.CompressFormat.JPEG, 80, out);
                } catch (Exception e) {
                    ok = false;
                    Log.w(TAG, "save video thumb failed," + e.getMessage());
                }
                if (!ok || !tmp.renameTo(f)) tmp.delete();
            }
        }
        // Gives null when no frame could be saved; the null still takes its slot in thumbs,
        // keeping it aligned with videos.
        if (!f.exists()) return null;
        info.thumbPath = f.getAbsolutePath();
        return info.thumbPath;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled preview or another request code leaves this screen open with the selection
        // kept.
        if (requestCode == REQUEST_PREVIEW && resultCode == RESULT_OK) {
            // an emoticon's preview answers with its purpose only: the picture to add is the one picked here
            if (data != null && "add_emoticon".equals(data.getStringExtra("add_emoticon")))
                data.putExtra("add_emoticon", mediaInfo.get(adapter.getSelectedImagePathList().get(0)).getFilePath());
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
