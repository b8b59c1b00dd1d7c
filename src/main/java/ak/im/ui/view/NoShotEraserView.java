package ak.im.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

/**
 * The "eraser" way of viewing a no-screenshot picture: the picture shows blurred, and only a
 * small circle under the finger shows it sharp, with the finger light drawn there, for as long as
 * the finger stays down. The logo sits in the middle third near the bottom of the picture.
 */
@SuppressLint("ClickableViewAccessibility")
public class NoShotEraserView extends View {
    private Bitmap preview;
    private Bitmap blurred;
    private final Bitmap finger;
    private final Bitmap icon;
    private final int maxHeight;
    private final Rect dstRect = new Rect();
    private final Rect logoRect = new Rect();
    private final Path clip = new Path();
    private final float radius;
    private boolean running = true;
    private boolean touching = false;
    private float touchX;
    private float touchY;

    /** maxHeight: the most height in pixels the picture may take. */
    public NoShotEraserView(Context context, Bitmap preview, Bitmap blurred, Bitmap finger, Bitmap icon, int maxHeight) {
        super(context);
        this.preview = preview;
        this.blurred = blurred;
        this.finger = finger;
        this.icon = icon;
        this.maxHeight = maxHeight;
        radius = 40 * getResources().getDisplayMetrics().density;
    }

    /** Stops showing the picture: from now on only the logo is drawn. */
    public void setNoShotEraserStop() {
        running = false;
        touching = false;
        invalidate();
    }

    /** Frees the blurred picture; the sharp one, the finger light and the logo belong to the caller. */
    public void bitmapRecycle() {
        running = false;
        if (blurred != null) {
            blurred.recycle();
            blurred = null;
        }
        preview = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = Math.min(resolveSize(maxHeight, heightMeasureSpec), maxHeight);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (blurred == null || blurred.getWidth() == 0 || blurred.getHeight() == 0) return;
        float scale = Math.min((float) w / blurred.getWidth(), (float) h / blurred.getHeight());
        int dw = (int) (blurred.getWidth() * scale);
        int dh = (int) (blurred.getHeight() * scale);
        dstRect.set((w - dw) / 2, (h - dh) / 2, (w + dw) / 2, (h + dh) / 2);
        if (icon != null && icon.getWidth() > 0) {
            int logoHeight = icon.getHeight() * w / 3 / icon.getWidth();
            logoRect.set(w / 3, dstRect.bottom - logoHeight - 20, w / 3 * 2, dstRect.bottom - 20);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (running && blurred != null && !blurred.isRecycled()) {
            canvas.drawBitmap(blurred, null, dstRect, null);
            if (touching && preview != null && !preview.isRecycled()) {
                clip.reset();
                clip.addCircle(touchX, touchY, radius, Path.Direction.CW);
                int save = canvas.save();
                canvas.clipPath(clip);
                canvas.drawBitmap(preview, null, dstRect, null);
                canvas.restoreToCount(save);
                if (finger != null && !finger.isRecycled()) {
                    canvas.drawBitmap(finger, touchX - finger.getWidth() / 2f, touchY - finger.getHeight() / 2f, null);
                }
            }
        }
        if (icon != null && !icon.isRecycled() && !logoRect.isEmpty()) {
            canvas.drawBitmap(icon, null, logoRect, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                touching = running;
                touchX = event.getX();
                touchY = event.getY();
                break;
            default:
                touching = false;
                break;
        }
        invalidate();
        return true;
    }
}
