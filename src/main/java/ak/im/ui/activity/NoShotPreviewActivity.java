/*
 * Shows a full-screen preview of an image message and lets the user choose between an animated
 * no-shot effect and an eraser effect before sending. The message comes from a temporary store
 * keyed by an intent extra, and its image is loaded off the main thread. When the attachment is
 * anti-shot, a worker thread builds a scaled preview, a blurred copy, frames and icons. A posted
 * UI task then builds both effect views and wires the buttons. Send writes the chosen effect into
 * the attachment and returns the message as the result. The worker and releaseResources share the
 * activity's lock, and a null loadedBitmap marks that resources are freed.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import ak.im.module.ChatMessage;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.ui.view.BitmapSlideView;
import ak.im.ui.view.NoShotEraserView;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.EventBusUtils;
import ak.im.utils.ImageUtil;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.im.utils.ScreenUtils;
import ak.im.utils.ValueConvertUtils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.reactivex.android.schedulers.AndroidSchedulers;

import io.reactivex.schedulers.Schedulers;

import ak.im.event.ToastEvent;

import ak.im.res.ActionConstants;
import ak.im.R;

import java.util.List;

import ak.im.net.ApiObserver;

public class NoShotPreviewActivity extends ActivitySupport {

    private NoShotEraserView eraserView;
    private BitmapSlideView animationView;
    private TextView titleBackView;
    private Button defaultButton;
    private Button eraserButton;
    private TextView sendButton;
    private RelativeLayout container;
    /**
     * Filled in init from MessageManager's temporary store; its attachment decides which URI is
     * loaded and receives the chosen effect on send.
     */
    private ChatMessage message = null;
    private Context contextRef;
    /**
     * Besides holding the image, this doubles as an open flag: set in onNext, nulled in
     * releaseResources, and checked by the worker and UI task before using bitmaps.
     */
    private Bitmap loadedBitmap;
    private Bitmap iconBitmap;
    private Bitmap previewBitmap;
    private Bitmap fingerBitmap;
    /**
     * Stays null until a mode button is tapped; on send both null and "animation_no_shot_type" map
     * to "default".
     */
    private String noShotType = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (!AKApplication.isAppDebug()) {
            // In non-debug builds the secure flag blocks screenshots and screen recording of this
            // window.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.activity_noshot_preview);
        // init must come before loadPreviewImage, which reads the message, and before
        // applyTitleTheme, which styles views init looks up.
        init();
        contextRef = this;
        loadPreviewImage();
        applyTitleTheme();
    }

    /**
     * Picks the secure or non-secure color and selectors for the title bar, back view and send
     * button from AKeyManager.isSecurity().
     */
    private void applyTitleTheme() {
        View titleLayout = findViewById(R.id.main_head);
        if (AKeyManager.isSecurity()) {
            titleLayout.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBackView.setBackgroundResource(R.drawable.sec_title_selector);
            sendButton.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            titleLayout.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBackView.setBackgroundResource(R.drawable.unsec_title_selector);
            sendButton.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    /**
     * Runs the heavy bitmap work on a new thread, then posts view creation to the UI thread;
     * effect views are built only if frames, blurred copy and preview are all non-null.
     */
    private void prepareAntiShotViews(final Bitmap antiShotBitmap) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = antiShotBitmap;
                final Bitmap blurredBitmap;
                final List<Bitmap> frames;
                final int originTextLen;
                // releaseResources takes the same lock, so it never recycles these bitmaps while
                // they are made; once it has run (loadedBitmap is null) none are made.
                synchronized (NoShotPreviewActivity.this) {
                    if (loadedBitmap == null) {
                        return;
                    }
                    // Fits the image into the screen width and screen height minus 115 dp; e.g. at
                    // 3 px per dp, a 1920 px tall screen leaves 1920 - 345 = 1575 px.
                    previewBitmap = ImageUtil.zoomBitmapV2(bitmap, ScreenUtils.screenWidth(), ScreenUtils.screenHeight() - ValueConvertUtils.dip2px(115.0F));
                    blurredBitmap = ImageUtil.blur(getApplicationContext(), previewBitmap);
                    // The frames are built from the sharp preview and its blurred copy for
                    // BitmapSlideView to play.
                    frames = ImageUtil.getImageFrames(previewBitmap, blurredBitmap, context);
                    // Read under the lock so the value captured for the UI task matches the
                    // message at build time; zero selects the false flag below.
                    originTextLen = message.getAttachment().getOriginTextLen();
                    iconBitmap = ImageUtil.makeIcon(NoShotPreviewActivity.this.context);
                    fingerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.fingerlight);
                }

                if (frames != null && blurredBitmap != null && previewBitmap != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Closes the loading dialog opened in init.
                            getIBaseActivity().dismissPGDialog();
                            // Checked again because releaseResources may run after the worker
                            // leaves the lock but before this task runs.
                            if (loadedBitmap == null) {
                                // The screen was closed while these were made: free them, show nothing.
                                blurredBitmap.recycle();
                                for (Bitmap frame : frames) {
                                    frame.recycle();
                                }
                                return;
                            }
                            if (originTextLen == 0) {
                                animationView = new BitmapSlideView(context, frames, false, iconBitmap);
                            } else {
                                animationView = new BitmapSlideView(context, frames, true, iconBitmap);
                            }
                            // Puts the view's surface above the window and makes it translucent so
                            // transparent pixels show what lies beneath.
                            animationView.setZOrderOnTop(true);
                            animationView.getHolder().setFormat(PixelFormat.TRANSLUCENT);

                            // The eraser view gets the same height as the preview so both effects
                            // cover the same area.
                            eraserView = new NoShotEraserView(context, previewBitmap, blurredBitmap, fingerBitmap, iconBitmap, ScreenUtils.screenHeight() - ValueConvertUtils.dip2px(115.0F));

                            // The animation view is shown first, matching the green default
                            // button.
                            container.addView(animationView);
                            defaultButton.setBackgroundResource(R.drawable.flash_green);
                            defaultButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    defaultButton.setBackgroundResource(R.drawable.flash_green);
                                    eraserButton.setBackgroundResource(R.drawable.natural_write);
                                    // Clearing the container first keeps exactly one effect view
                                    // in it, so switching modes never stacks views.
                                    container.removeAllViewsInLayout();
                                    container.addView(animationView);
                                    noShotType = "animation_no_shot_type";
                                }
                            });
                            eraserButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    defaultButton.setBackgroundResource(R.drawable.flash_white);
                                    eraserButton.setBackgroundResource(R.drawable.natural_green);
                                    container.removeAllViewsInLayout();
                                    container.addView(eraserView);
                                    noShotType = "erase_no_shot_type";
                                }
                            });

                            sendButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    stopAnimation();
                                    Intent intent = new Intent();
                                    // E.g. after tapping the eraser button, noShotType is
                                    // "erase_no_shot_type", which is neither the animation value
                                    // nor null, so "gesture" is stored.
                                    String typeNoshot = "animation_no_shot_type".equals(noShotType) ? "default" :
                                            noShotType == null ? "default" : "gesture";
                                    message.getAttachment().setNoshotEffect(typeNoshot);
                                    intent.putExtra("no_shot_type_key", message);
                                    setResult(RESULT_OK, intent);
                                    // Freeing before finish releases the bitmaps at once; nulled
                                    // bitmap fields make the later onDestroy call skip them.
                                    releaseResources();
                                    finish();
                                }
                            });
                        }
                    });
                }
            }
        }).start();
    }

    private void stopAnimation() {
        if (animationView != null) {
            animationView.setRun(false);
        }
    }

    /**
     * Zero enter and exit animations make the screen close with no transition.
     */
    private void closeActivity() {
        finish();
        overridePendingTransition(0, 0);
    }


    private void init() {
        // The message is fetched from a temporary store by the key passed in the intent, not
        // parsed from the intent itself.
        message = MessageManager.getTmpMsg(getIntent().getStringExtra("message.im.key"));
        container = (RelativeLayout) findViewById(R.id.noshot_preview_layout);
        defaultButton = (Button) findViewById(R.id.noshot_default);
        eraserButton = (Button) findViewById(R.id.noshot_eraser);
        sendButton = (TextView) findViewById(R.id.noshot_send);
        titleBackView = (TextView) findViewById(R.id.tv_title_back);
        // Back in the title bar frees bitmaps before closing, like the system back key.
        titleBackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                releaseResources();
                closeActivity();
            }
        });
        // The dialog stays up until the posted UI task dismisses it after the effects are ready.
        getIBaseActivity().showPGDialog(ResourceUtils.getString(context, R.string.loading_no_shot_effect));

        IntentFilter localIntentFilter = new IntentFilter();
        localIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        localIntentFilter.addAction(ActionConstants.SHOW_NO_SHOT_VIEW);
    }

    @Override
    public void onBackPressed() {
        releaseResources();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        releaseResources();
        super.onDestroy();
    }

    /**
     * Synchronized on the activity, the same lock the worker holds while building bitmaps, so
     * recycling never overlaps their creation.
     */
    private synchronized void releaseResources() {
        if (animationView != null) {
            animationView.setRun(false);
            animationView.bitmapRecycle();
        }
        if (eraserView != null) {
            eraserView.setNoShotEraserStop();
            eraserView.bitmapRecycle();
        }

        // Nulling loadedBitmap tells a worker not yet in its lock to stop, and tells a pending UI
        // task to recycle its frames.
        if (loadedBitmap != null) {
            loadedBitmap.recycle();
            loadedBitmap = null;
        }
        if (iconBitmap != null) {
            iconBitmap.recycle();
            iconBitmap = null;
        }
        if (fingerBitmap != null) {
            fingerBitmap.recycle();
            fingerBitmap = null;
        }
        if (previewBitmap != null) {
            previewBitmap.recycle();
            previewBitmap = null;
        }
        if (loadedBitmap != null) {
            loadedBitmap.recycle();
            loadedBitmap = null;
        }
    }

    private void loadPreviewImage() {
        // Anti-shot attachments load the original URI; others load the source URI.
        AkeyChatUtils.loadBitmapWithRx(message.getAttachment().getAntiShot() == 1 ? message.getAttachment().getOriginUri() :
                message.getAttachment().getSrcUri()).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver<Bitmap>() {
                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        Log.w("NoShotPreviewActivity", "load error");
                        EventBusUtils.sendEvent(ToastEvent.newToastEvent(ResourceUtils.getString(context,
                                R.string.load_failed)));
                        // On load failure a toast event is sent and the screen closes.
                        finish();
                    }

                    @Override
                    public void onNext(Bitmap loadedImage) {
                        // Stored before the worker starts, so the worker's null check passes
                        // unless the screen was closed.
                        loadedBitmap = loadedImage;
                        Log.d("NoShotPreviewActivity", "image load onLoadingComplete: ");
                        // Only anti-shot attachments get effect views; otherwise the buttons keep
                        // no click listeners.
                        if (message.getAttachment().getAntiShot() == 1) {
                            prepareAntiShotViews(loadedImage);
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
