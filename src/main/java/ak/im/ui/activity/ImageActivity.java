/*
 * Shows one image full screen in a zoomable PhotoView and closes when the photo is tapped.
 * onCreate builds the layout in code and then calls init, which reads the "image_uri" extra. init
 * first tries the value as base64 bitmap data, then as an http or https URL, and otherwise as a
 * key that is turned into a download URL for Glide to load.
 */
package ak.im.ui.activity;

import ak.im.utils.AkeyChatUtils;
import ak.im.utils.FileUtil;
import ak.im.utils.Log;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.request.RequestOptions;

import com.github.chrisbanes.photoview.PhotoView;

import com.bumptech.glide.Glide;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import ak.im.res.BroadcastHelper;
import ak.im.R;

/**
 * @ClassName: ImageActivity
 * 显示图片的页面
 */
public class ImageActivity extends SlideBaseActivity {
    /**
     * Created in onCreate before init runs, because both init and loadImage draw into it.
     */
    private PhotoView photoView;

    private void onPhotoTap(ImageView v, float x, float y) {
        finish();
    }

    private void loadImage(String url, int default_image_id){
        // Loads through Glide with the BroadcastHelper context, skipping the memory cache and
        // caching only the fetched data on disk.
        Glide.with(BroadcastHelper.get())
                .load(url)
                .apply(
                        new RequestOptions().skipMemoryCache(true)
                                .diskCacheStrategy(DiskCacheStrategy.DATA)
                )
                .into(photoView);
    }

    private void init(){
        String imagePath = getIntent().getStringExtra("image_uri");
        String imageType = getIntent().getStringExtra("image_type");
        Log.d("ImageActivity","get image path:"+imagePath);
        // A "file" image type returns before anything is loaded into the view.
        if("file".equals(imageType)){
            return;
        }

        // Base64 decoding is tried first; a null bitmap means the value is treated as a URL or a
        // key.
        Bitmap bitmap = AkeyChatUtils.getBitmapByBase64Data(imagePath);
        if(bitmap != null){
            photoView.setImageBitmap(bitmap);
        }else {
            String url = imagePath;
            boolean isHttp = !TextUtils.isEmpty(imagePath) && imagePath.startsWith("http://");
            isHttp = isHttp || (!TextUtils.isEmpty(imagePath) && imagePath.startsWith("https://"));
            if(!isHttp){
                url = FileUtil.getDownloadUrlByKey(imagePath);
            }
            loadImage(url, 0);
        }
    }


    @Override
    public void finish() {
        super.finish();
        // Zero animation resources make the viewer close without a transition.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set together with the full-screen and no-title requests before super.onCreate and
        // setContentView, since window features must be requested before content is added.
        doNotRefreshTitle = true;
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getIBaseActivity().requestFullScreen();
        super.onCreate(savedInstanceState);
        LinearLayout mLayout = new LinearLayout(this);
        mLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        mLayout.setBackgroundColor(getResources().getColor(R.color.black));

        // Now create a PhotoView
        photoView = new PhotoView(this);
        photoView.setLayoutParams(params);

        photoView.setOnPhotoTapListener((view, x, y) -> onPhotoTap(view, x, y));
        mLayout.addView(photoView);
        setContentView(mLayout);
        init();

    }

}
