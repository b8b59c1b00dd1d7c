package ak.im.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import ak.im.module.ChatMessage;
import ak.im.utils.FileUtil;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * One page of the picture viewer: the picture, zoomable and pannable (large ones are loaded in
 * tiles). A picture message's original can be fetched here; its thumbnail shows meanwhile, under
 * a spinner.
 */
public class PhotoPreview extends FrameLayout {
    private final SubsamplingScaleImageView imageView;
    private final ProgressBar progressBar;
    private Disposable loading;

    public PhotoPreview(Context context) {
        super(context);
        imageView = new SubsamplingScaleImageView(context);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        progressBar = new ProgressBar(context);
        progressBar.setVisibility(GONE);
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /** Declared in a layout (the reference-image preview screen). */
    public PhotoPreview(Context context, AttributeSet attrs) {
        this(context);
    }

    /** For a page of message; the caller shows imagePath (or the original) itself. */
    public PhotoPreview(Context context, ChatMessage message, String imagePath) {
        this(context);
    }

    /** Clicks reach the picture too, which otherwise keeps every touch for zooming. */
    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);
        imageView.setOnClickListener(l);
    }

    @Override
    public void setOnLongClickListener(OnLongClickListener l) {
        super.setOnLongClickListener(l);
        imageView.setOnLongClickListener(l);
    }

    /** Shows imagePath at once when given; the caller loads the message's original otherwise. */
    public void initData(ChatMessage message, String imagePath) {
        displayImageByPath(imagePath);
    }

    public void displayImageByPath(String path) {
        if (TextUtils.isEmpty(path)) return;
        imageView.setImage(ImageSource.uri(path));
    }

    /**
     * Shows the message's thumbnail, fetches the original picture in the background and shows it
     * when it is there; if the fetch fails, the thumbnail stays.
     */
    public void loadOriginImage(ChatMessage message) {
        if (message.getAttachment() != null && FileUtil.checkPathValid(message.getAttachment().getThumbUri())) {
            displayImageByPath(message.getAttachment().getThumbUri());
        }
        progressBar.setVisibility(VISIBLE);
        if (loading != null) loading.dispose();
        loading = Observable.fromCallable(() -> FileUtil.downloadImageSource(message) ? FileUtil.getImgPath(message) : "")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(path -> {
                    progressBar.setVisibility(GONE);
                    displayImageByPath(path);
                }, e -> {
                    progressBar.setVisibility(GONE);
                    e.printStackTrace();
                });
    }

    /** Stops a fetch still running and frees the picture. */
    public void onDestroy() {
        if (loading != null) loading.dispose();
        imageView.recycle();
    }
}
