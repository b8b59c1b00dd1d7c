package ak.im.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

/**
 * Draws a picture for ImagePreView: scaled by ImagePreView.initRate times the zoom level, centred
 * at first and then moved by the pans it is given, never further than the picture reaches.
 */
public class ImageDrawer {
    private final Bitmap bitmap;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();
    private float zoomLevel = 1f;
    /** Centre of the view, in picture pixels. */
    private float centerX;
    private float centerY;

    public ImageDrawer(Context context, Bitmap bitmap) {
        this.bitmap = bitmap;
        centerX = bitmap.getWidth() / 2f;
        centerY = bitmap.getHeight() / 2f;
    }

    private float scale() {
        return ImagePreView.initRate * zoomLevel;
    }

    /**
     * Moves the picture by (dx, dy) screen pixels (a drag to the left passes a positive dx) and
     * draws it. isZoomCalling: the call comes with a change of zoom, so nothing is moved.
     */
    public void drawSelf(Canvas canvas, int dx, int dy, boolean isZoomCalling) {
        if (!isZoomCalling) {
            centerX += dx / scale();
            centerY += dy / scale();
        }
        float halfW = canvas.getWidth() / 2f / scale();
        float halfH = canvas.getHeight() / 2f / scale();
        centerX = clamp(centerX, halfW, bitmap.getWidth() - halfW, bitmap.getWidth() / 2f);
        centerY = clamp(centerY, halfH, bitmap.getHeight() - halfH, bitmap.getHeight() / 2f);
        matrix.reset();
        matrix.postTranslate(-centerX, -centerY);
        matrix.postScale(scale(), scale());
        matrix.postTranslate(canvas.getWidth() / 2f, canvas.getHeight() / 2f);
        canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(bitmap, matrix, paint);
    }

    /** Keeps v in [min, max]; a picture smaller than the view stays centred (middle). */
    private static float clamp(float v, float min, float max, float middle) {
        if (min > max) return middle;
        return Math.max(min, Math.min(max, v));
    }

    public void zoom(Canvas canvas, float zoomLevel) {
        this.zoomLevel = zoomLevel;
        drawSelf(canvas, 0, 0, true);
    }
}
