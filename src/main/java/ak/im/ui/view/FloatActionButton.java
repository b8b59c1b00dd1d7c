/*
 * A custom view that paints a filled circle, with an optional shadow, and an icon bitmap scaled to
 * 60% and placed at the bottom-right corner. setColor, setShadow and setDrawable change the paint
 * or the bitmap and then invalidate to redraw. The attribute constructor reads the icon from the
 * FloatingActionButton styleable, turns on drawing and switches to a software layer so the shadow
 * can render.
 */
package ak.im.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;

import ak.im.R;

public class FloatActionButton extends View {

    private Bitmap bitmap;
    private int color;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * With this constructor the view has no icon until setDrawable is called.
     */
    public FloatActionButton(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The button's circle in the colour and shadow of setColor and setShadow, inset so the
        // shadow has room; transparent until a colour is set.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2.6f, paint);

        if (bitmap != null) {
            // The bitmap's bottom-right corner lines up with the view's, so a 36×36 icon in a
            // 100×100 view is drawn at (64, 64).
            canvas.drawBitmap(bitmap, getWidth() - bitmap.getWidth(),
                    getHeight() - bitmap.getHeight(), bitmapPaint);
        }
    }

    public void setColor(int color) {
        this.color = color;
        paint.setColor(color);
        invalidate();
    }

    public void setDrawable(int resId) {
        // The cast requires a BitmapDrawable; any other drawable type throws ClassCastException.
        Bitmap b3 = ((BitmapDrawable) getResources().getDrawable(resId)).getBitmap();
        Matrix matrix = new Matrix();
        float scaleWidth = ((float) 0.6);
        float scaleHeight = ((float) 0.6);
        int w = b3.getWidth();
        int h = b3.getHeight();
        // Scaling by 0.6 on both axes turns a 100×100 image into 60×60, with filtering enabled for
        // smoother edges.
        matrix.postScale(scaleWidth, scaleHeight);
        bitmap = Bitmap.createBitmap(b3, 0, 0, w, h, matrix, true);
        invalidate();
    }

    public void setShadow(float radius, float dx, float dy, int shadowColor) {
        paint.setShadowLayer(radius, dx, dy, shadowColor);
        invalidate();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public FloatActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FloatingActionButton);
        // The icon attribute is optional; without it, no bitmap is drawn.
        Drawable src = a.getDrawable(R.styleable.FloatingActionButton_drawable);
        a.recycle();
        if (src != null) {
            Bitmap b3 = ((BitmapDrawable) src).getBitmap();
            Matrix matrix = new Matrix();
            float scaleWidth = ((float) 0.6);
            float scaleHeight = ((float) 0.6);
            int w = b3.getWidth();
            int h = b3.getHeight();
            matrix.postScale(scaleWidth, scaleHeight);
            bitmap = Bitmap.createBitmap(b3, 0, 0, w, h, matrix, true);
        }
        // Without this, a plain View skips onDraw and the circle would never appear.
        setWillNotDraw(false);

        paint.setAntiAlias(true);
        // shadow layer needs software rendering
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        Point size = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getSize(size);
    }

    public FloatActionButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}
