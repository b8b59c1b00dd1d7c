/*
 * Paints a translucent black rounded rectangle inside the drawable's bounds. The rectangle starts
 * at the left edge and is cut to maxWidth pixels when that is smaller than the bounds.
 */
package ak.im.ui.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * A dark, rounded tip background, no wider than maxWidth pixels (the room left on screen beside
 * the view it points at).
 */
public class RoundedBackgroundDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int maxWidth;
    /**
     * Corner radius in raw pixels, not scaled by density.
     */
    private final float radius = 16f;

    public RoundedBackgroundDrawable(int maxWidth) {
        this.maxWidth = maxWidth;
        paint.setColor(0xCC000000);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // A maxWidth of zero or less means no cap. With bounds 400 wide and maxWidth 300, 300
        // pixels from the left edge are drawn.
        float width = maxWidth > 0 ? Math.min(b.width(), maxWidth) : b.width();
        canvas.drawRoundRect(new RectF(b.left, b.top, b.left + width, b.bottom), radius, radius, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because of the 0xCC alpha and any alpha set later.
        return PixelFormat.TRANSLUCENT;
    }
}
