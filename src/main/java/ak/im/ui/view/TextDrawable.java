/*
 * Draws a CharSequence with a TextPaint through a StaticLayout whose width is the text's own
 * desired width. The setters for text, size and alignment rebuild the layout in measure, so the
 * intrinsic size follows the current text. draw then places the layout inside the bounds.
 */
package ak.im.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;

import android.graphics.drawable.Drawable;

/**
 * A drawable that draws a piece of text on one line (for example a label shown inside an
 * ImageSpan). Its natural size is the size of the text.
 */
public class TextDrawable extends Drawable {
    private final Context context;
    private final TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    private CharSequence text = "";
    private Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
    private StaticLayout layout;

    public TextDrawable(Context context) {
        this.context = context;
        // This runs measure, so the layout exists before any size query or draw.
        setTextSize(15);
    }

    public void setText(CharSequence text) {
        this.text = text == null ? "" : text;
        measure();
    }

    public CharSequence getText() {
        return text;
    }

    /** Size in sp. */
    public void setTextSize(float sp) {
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                context.getResources().getDisplayMetrics()));
        measure();
    }

    public void setTextColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    public void setTextAlign(Layout.Alignment alignment) {
        this.alignment = alignment;
        measure();
    }

    private void measure() {
        int width = (int) Math.ceil(Layout.getDesiredWidth(text, paint));
        // The layout is at least 1 px wide, since empty text measures 0. Because the layout is
        // exactly as wide as the text, its own alignment has no room to act, so draw applies the
        // alignment across the bounds.
        layout = new StaticLayout(text, paint, Math.max(width, 1), alignment, 1f, 0f, false);
        invalidateSelf();
    }

    @Override
    public int getIntrinsicWidth() {
        return layout.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return layout.getHeight();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        int save = canvas.save();
        // Centred vertically in the bounds; the alignment places it across them.
        float dx = bounds.left;
        // Example: with bounds 100 wide and a layout 40 wide, centre alignment adds 30 to the left
        // edge and opposite alignment adds 60.
        if (alignment == Layout.Alignment.ALIGN_CENTER) dx += (bounds.width() - layout.getWidth()) / 2f;
        else if (alignment == Layout.Alignment.ALIGN_OPPOSITE) dx += bounds.width() - layout.getWidth();
        canvas.translate(dx, bounds.top + (bounds.height() - layout.getHeight()) / 2f);
        layout.draw(canvas);
        canvas.restoreToCount(save);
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
        return PixelFormat.TRANSLUCENT;
    }
}
