/*
 * Draws the bitmap scaled over the bounds, then tiles the text in rows rotated about the centre of
 * the bounds. Only the bitmap paint receives setAlpha and setColorFilter, so the text keeps its
 * own faint colour.
 */
package ak.im.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

/**
 * A background: the given picture stretched over the bounds, with the watermark text repeated
 * over it in faint, slanted rows.
 */
public class WatermarkDrawable extends Drawable {
    private static final float ANGLE = -30f;
    private final Bitmap background;
    private final String text;
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WatermarkDrawable(Context context, Bitmap background, String text) {
        this.background = background;
        this.text = text == null ? "" : text;
        textPaint.setColor(0x1A000000);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                context.getResources().getDisplayMetrics()));
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (background != null && !background.isRecycled()) {
            canvas.drawBitmap(background, null, bounds, bitmapPaint);
        }
        // With empty text, stepX would be zero and the inner loop would never advance.
        if (text.isEmpty()) return;
        float textWidth = textPaint.measureText(text);
        // Example: text 100 px wide gives a column step of 150 px, and rows lie six text sizes
        // apart.
        float stepX = textWidth * 1.5f;
        float stepY = textPaint.getTextSize() * 6;
        int save = canvas.save();
        // The clip is set before the rotation, so the slanted rows are cut to the unrotated
        // bounds.
        canvas.clipRect(bounds);
        canvas.rotate(ANGLE, bounds.exactCenterX(), bounds.exactCenterY());
        // The rotated rows must still cover the corners, so they run over the diagonal's length.
        float diagonal = (float) Math.hypot(bounds.width(), bounds.height());
        float left = bounds.exactCenterX() - diagonal / 2;
        float top = bounds.exactCenterY() - diagonal / 2;
        int row = 0;
        for (float y = top; y < top + diagonal; y += stepY, row++) {
            // Odd rows start half a step further left, which staggers the text instead of stacking
            // it in straight columns. Example: with stepX 150, odd rows start 75 px left of even
            // ones.
            float offset = (row % 2) * stepX / 2;
            for (float x = left - offset; x < left + diagonal; x += stepX) {
                canvas.drawText(text, x, y, textPaint);
            }
        }
        canvas.restoreToCount(save);
    }

    @Override
    public void setAlpha(int alpha) {
        bitmapPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        bitmapPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
