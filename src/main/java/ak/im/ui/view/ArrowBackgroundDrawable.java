/*
 * Each draw rebuilds one Path from the current bounds: a rounded box, shrunk by the arrow height
 * on the arrow's side, plus a triangle whose base lies on that box edge and whose tip touches the
 * bounds edge. The path is filled with a single paint. getPadding reports the same inset so that
 * hosted content stays in the box. Alpha and colour filter are applied to that paint.
 */
package ak.im.ui.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * A popup background: a rounded box in one colour with a triangular arrow on its top or bottom
 * side. The arrow's centre lies arrowOffset pixels from the left or right edge (align).
 */
public class ArrowBackgroundDrawable extends Drawable {
    public static final int ARROW_TOP = 0;
    public static final int ARROW_BOTTOM = 1;
    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_RIGHT = 1;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * One Path is reused across draws and reset each time, so drawing allocates no new path.
     */
    private final Path path = new Path();
    private final int arrowSide;
    private final int align;
    private final int arrowOffset;
    private final int arrowWidth;
    private final int arrowHeight;
    /**
     * The corner radius is a fixed 12 pixels on both axes.
     */
    private final float radius = 12f;

    public ArrowBackgroundDrawable(int color, int arrowSide, int align, int arrowOffset, int arrowWidth, int arrowHeight) {
        paint.setColor(color);
        this.arrowSide = arrowSide;
        this.align = align;
        this.arrowOffset = arrowOffset;
        this.arrowWidth = arrowWidth;
        this.arrowHeight = arrowHeight;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        RectF box = new RectF(b.left, b.top, b.right, b.bottom);
        // With bounds 0..100 high and an arrowHeight of 10 on top, the box spans 10..100, leaving
        // the top strip for the arrow.
        if (arrowSide == ARROW_TOP) box.top += arrowHeight;
        else box.bottom -= arrowHeight;
        // With bounds from 0 to 200 and an offset of 30, the centre is 30 for ALIGN_LEFT and 170
        // otherwise. Any value other than ALIGN_LEFT counts as right, and any side other than
        // ARROW_TOP counts as bottom.
        float centre = align == ALIGN_LEFT ? b.left + arrowOffset : b.right - arrowOffset;
        path.reset();
        path.addRoundRect(box, radius, radius, Path.Direction.CW);
        if (arrowSide == ARROW_TOP) {
            // With a centre of 30 and an arrowWidth of 20, the base runs from 20 to 40 on the box
            // edge and the tip is at the top of the bounds.
            path.moveTo(centre - arrowWidth / 2f, box.top);
            path.lineTo(centre, b.top);
            path.lineTo(centre + arrowWidth / 2f, box.top);
        } else {
            path.moveTo(centre - arrowWidth / 2f, box.bottom);
            path.lineTo(centre, b.bottom);
            path.lineTo(centre + arrowWidth / 2f, box.bottom);
        }
        path.close();
        canvas.drawPath(path, paint);
    }

    /** The arrow's side gets padding of the arrow's height, so content stays inside the box. */
    @Override
    public boolean getPadding(Rect padding) {
        padding.set(0, arrowSide == ARROW_TOP ? arrowHeight : 0, 0, arrowSide == ARROW_TOP ? 0 : arrowHeight);
        return true;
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
        // The drawable is translucent because the rounded corners and the strip beside the arrow
        // are left unpainted.
        return PixelFormat.TRANSLUCENT;
    }
}
