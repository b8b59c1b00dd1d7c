/*
 * Runs the camera preview while the surface exists and the screen is resumed, and feeds preview
 * frames one at a time to a DecodeHandler on DecodeThread. Results come back as messages to the
 * main-thread handler: a success goes to onDecoded, a failure asks for the next frame. The
 * handling flag stops both new frames and further results while one text is handled, until a
 * ScanAlertDismissedEvent clears it. Album pictures are downsampled and decoded on an IO thread
 * and rejoin the same path through a decode_succeeded message.
 */
package app.scan;

import ak.im.R;
import ak.im.event.ScanAlertDismissedEvent;
import ak.im.ui.activity.IBaseActivity;
import ak.im.ui.activity.OldActivity;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.Log;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import app.scan.beep.BeepManager;
import app.scan.camera.CameraManager;
import app.scan.decode.DecodeHandler;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * The QR code scanner. Preview frames of the camera are decoded by DecodeHandler on a thread of
 * their own, inside the scan window; a picture picked from the album is decoded here. A decoded
 * text beeps and goes to AkeyChatUtils' QR code handling with the "purpose" extra. When that
 * handling fails it shows an alert, whose dismissal (ScanAlertDismissedEvent) starts scanning again.
 */
public class CaptureActivity extends OldActivity implements SurfaceHolder.Callback {
    private static final String TAG = "CaptureActivity";
    /**
     * Request code of the album pick, checked in onActivityResult.
     */
    private static final int REQUEST_PICK_IMAGE = 1;
    /**
     * Longest side, in pixels, an album picture is decoded at; the sample size doubles until both
     * sides fit.
     */
    private static final int MAX_IMAGE_SIDE = 1024;

    private CameraManager cameraManager;
    private BeepManager beepManager;
    /**
     * Set only while a camera runs; stopCamera sets it back to null, and requestFrame asks for
     * nothing while it is null.
     */
    private DecodeThread decodeThread;
    private SurfaceView previewView;
    private View cropView;
    /**
     * Written on the main thread; volatile so a reader on another thread, such as the decode
     * thread, sees the newest Rect.
     */
    private volatile Rect cropRect;
    /**
     * True between surfaceCreated and surfaceDestroyed; onResume starts the camera at once only
     * when it is true.
     */
    private boolean hasSurface;
    /**
     * True from a decoded text until the alert's dismissal event; while it is true onDecoded drops
     * results and requestFrame asks for no frames.
     */
    private boolean handling;
    /**
     * The "purpose" extra, passed unchanged to the QR code handling subscriber.
     */
    private String purpose;

    /**
     * On the main looper, so results from the decode thread and from the album are handled on the
     * UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            // decode_succeeded carries the zxing Result in obj.
            if (message.what == R.id.decode_succeeded) {
                onDecoded((Result) message.obj);
            } else if (message.what == R.id.decode_failed) {
                // A frame without a code just asks for the next one, so scanning goes on one frame
                // at a time.
                requestFrame();
            }
        }
    };

    public CameraManager getCameraManager() {
        return cameraManager;
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * The scan window in the coordinates of a preview frame turned to portrait, or null before the
     * preview is laid out.
     */
    public Rect getCropRect() {
        return cropRect;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, hence before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        purpose = getIntent().getStringExtra("purpose");
        previewView = findViewById(R.id.capture_preview);
        cropView = findViewById(R.id.capture_crop_view);
        findViewById(R.id.capture_back).setOnClickListener(v -> finish());
        findViewById(R.id.capture_album).setOnClickListener(v -> pickImage());
        cameraManager = new CameraManager();
        beepManager = new BeepManager(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only while started, so alert dismissals are heard only then.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SurfaceHolder holder = previewView.getHolder();
        // Back from a pause with the surface kept, the camera starts at once; otherwise
        // surfaceCreated starts it.
        if (hasSurface) {
            startCamera(holder);
        } else {
            holder.addCallback(this);
        }
    }

    @Override
    protected void onPause() {
        // The camera and the decode thread are released on every pause; onResume starts them
        // again.
        stopCamera();
        beepManager.close();
        // With a surface the callback stays, so surfaceDestroyed can still clear hasSurface;
        // otherwise the flag would stay true after the surface went away.
        if (!hasSurface) {
            previewView.getHolder().removeCallback(this);
        }
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Ignores a second surfaceCreated while the flag is already set.
        if (!hasSurface) {
            hasSurface = true;
            startCamera(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera isn't closed here; onPause closes it.
        hasSurface = false;
    }

    private void startCamera(SurfaceHolder holder) {
        // Makes repeated calls, from onResume and from surfaceCreated, do nothing while the camera
        // is open.
        if (cameraManager.isOpen()) {
            return;
        }
        try {
            cameraManager.openDriver(holder);
        } catch (IOException | RuntimeException e) {
            // Without a camera only the album stays usable.
            Log.w(TAG, "open camera failed:" + e.getMessage());
            cameraManager.closeDriver();
            Toast.makeText(this, R.string.permission_camera, Toast.LENGTH_SHORT).show();
            // No decode thread is started on this path, so requestFrame asks for nothing.
            return;
        }
        cameraManager.startPreview();
        // A new decode thread for each start; stopCamera ends it.
        decodeThread = new DecodeThread(this);
        decodeThread.start();
        // Posted so the crop is worked out after the preview view is laid out and has a size.
        previewView.post(this::initCrop);
        // Asks for the first frame; each later frame is asked for once the previous result
        // arrives.
        requestFrame();
    }

    private void stopCamera() {
        if (decodeThread != null) {
            // getHandler blocks until the thread has made its handler, so the message never goes
            // to a null target.
            Message.obtain(decodeThread.getHandler(), R.id.quit).sendToTarget();
            try {
                // Waits at most half a second for the thread to end; the reference is dropped
                // either way.
                decodeThread.join(500L);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller.
                Thread.currentThread().interrupt();
            }
            decodeThread = null;
        }
        cameraManager.closeDriver();
        // Drops results already queued from the old thread, so none reach onDecoded after the
        // pause.
        handler.removeMessages(R.id.decode_succeeded);
        handler.removeMessages(R.id.decode_failed);
    }

    private void requestFrame() {
        // No frame while no decode thread runs or a result is being handled.
        if (decodeThread != null && !handling) {
            cameraManager.requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
        }
    }

    // Maps the scan window from screen pixels of the preview to pixels of a portrait frame.
    private void initCrop() {
        // Example: a 1920x1080 preview gives a 1080x1920 portrait frame; in a 1080x2160 view, a
        // 600x600 window at 240,500 from the view's corner gives left 240, top 500*1920/2160 =
        // 444, right 840, bottom 444 + 533 = 977.
        Camera.Size size = cameraManager.getPreviewSize();
        int viewWidth = previewView.getWidth();
        int viewHeight = previewView.getHeight();
        // Without a camera size or a laid-out view it leaves cropRect as it was, which is null
        // until a crop has been worked out.
        if (size == null || viewWidth == 0 || viewHeight == 0) {
            return;
        }
        // Width and height swap, turning the camera's frame to portrait as getCropRect promises.
        int frameWidth = size.height;
        int frameHeight = size.width;
        int[] cropLocation = new int[2];
        int[] previewLocation = new int[2];
        cropView.getLocationInWindow(cropLocation);
        previewView.getLocationInWindow(previewLocation);
        // Offsets are relative to the preview view in window coordinates; multiplying before
        // dividing keeps integer precision, and the clamps keep the window inside the frame.
        int left = Math.max(0, (cropLocation[0] - previewLocation[0]) * frameWidth / viewWidth);
        int top = Math.max(0, (cropLocation[1] - previewLocation[1]) * frameHeight / viewHeight);
        int right = Math.min(frameWidth, left + cropView.getWidth() * frameWidth / viewWidth);
        int bottom = Math.min(frameHeight, top + cropView.getHeight() * frameHeight / viewHeight);
        // An empty or inverted window leaves cropRect as it was.
        if (right > left && bottom > top) {
            cropRect = new Rect(left, top, right, bottom);
        }
    }

    private void onDecoded(Result result) {
        // A second result, from a frame or the album, is dropped while one is handled.
        if (handling) {
            return;
        }
        handling = true;
        beepManager.playBeepSoundAndVibrate();
        String text = result.getText();
        // Only the length is logged, not the scanned text.
        Log.i(TAG, "scanned text length:" + (text == null ? 0 : text.length()));
        IBaseActivity base = getIBaseActivity();
        base.showPGDialog(null, getString(R.string.recognising_qr__code));
        // The text is worked on an IO thread and the subscriber, built for this activity and
        // purpose, runs on the main thread.
        AkeyChatUtils.flatRecognisedQRCodeData(text)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(AkeyChatUtils.generateUGCHandleSubscriber(base, this, true, purpose));
    }

    /**
     * Posted when the alert about an unusable code is dismissed: scanning goes on.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ScanAlertDismissedEvent event) {
        // Cleared first, since requestFrame asks for nothing while handling is set.
        handling = false;
        requestFrame();
    }

    private void pickImage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_PICK_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or one without a content Uri, does nothing.
        if (requestCode != REQUEST_PICK_IMAGE || resultCode != Activity.RESULT_OK
                || data == null || data.getData() == null) {
            return;
        }
        Uri uri = data.getData();
        // A result is posted as decode_succeeded, so it takes the same path and the same handling
        // guard as a camera frame.
        Observable.fromCallable(() -> decodeImage(uri))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> handler.obtainMessage(R.id.decode_succeeded, result).sendToTarget(),
                        e -> onImageNotDecoded(e));
    }

    private void onImageNotDecoded(Throwable e) {
        Log.w(TAG, "no code in picked image:" + e);
        Toast.makeText(this, R.string.can_read_info_from_qr_code, Toast.LENGTH_SHORT).show();
    }

    // Throws NotFoundException (or an IOException) when the picture holds no readable code.
    private Result decodeImage(Uri uri) throws Exception {
        // The first pass reads only the picture's size, not its pixels.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        int sample = 1;
        // Example: 4000x3000 goes through 1, 2 and 4; at 4 both sides, 1000 and 750, are within
        // 1024.
        while (options.outWidth / sample > MAX_IMAGE_SIDE || options.outHeight / sample > MAX_IMAGE_SIDE) {
            sample *= 2;
        }
        // Fresh options turn inJustDecodeBounds off for the real decode; the stream is opened
        // again because the first one was read.
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        // decodeStream gives null for data it can't decode; the IOException ends up in
        // onImageNotDecoded.
        if (bitmap == null) {
            throw new IOException("not an image: " + uri);
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // The pixels are copied out first, so the bitmap can be freed before decoding.
        bitmap.recycle();
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        Map<DecodeHintType, Object> hints = decodeHints();
        // decodeHints builds a new map on each call, so TRY_HARDER added here doesn't reach the
        // hints the frame decoder got.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        return new MultiFormatReader().decode(binaryBitmap, hints);
    }

    /**
     * Static and package-private so DecodeThread can build the frame decoder's hints: QR codes
     * only, read as UTF-8.
     */
    static Map<DecodeHintType, Object> decodeHints() {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        return hints;
    }

    /**
     * The thread that runs DecodeHandler; the handler exists once the thread's looper is ready.
     */
    private static final class DecodeThread extends Thread {
        private final CaptureActivity activity;
        /**
         * Counted down once the handler exists; getHandler waits on it.
         */
        private final CountDownLatch ready = new CountDownLatch(1);
        private Handler decodeHandler;

        DecodeThread(CaptureActivity activity) {
            super("qr-decode");
            this.activity = activity;
        }

        /**
         * Called from the main thread just after start(), possibly before run has made the
         * handler, so it blocks until then; if interrupted it returns what is set, which may be
         * null.
         */
        Handler getHandler() {
            try {
                ready.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return decodeHandler;
        }

        @Override
        public void run() {
            // A looper must exist on this thread before a Handler can be made on it.
            Looper.prepare();
            decodeHandler = new DecodeHandler(activity, decodeHints());
            ready.countDown();
            // Handles decode messages on this thread until its looper quits.
            Looper.loop();
        }
    }
}
