/*
 * Turns touches into one of POINT_COUNT evenly spaced stops. left() and step() place the stops
 * inside the padding, leaving room for the thumb. onDraw uses them to draw the line, ticks and
 * thumb, and onTouchEvent uses them to map a finger x to the nearest stop. setCurrentProgress
 * clamps every index and redraws.
 */
package ak.im.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A slider with a fixed row of stops, one per text size the settings offer. Dragging or tapping
 * moves the thumb to the nearest stop; on release the listener hears the stop's index.
 */
public class SetTextSizeView extends View {
    /** One stop per font scale of the font size screen. */
    public static final int POINT_COUNT = 8;

    public interface OnPointResultListener {
        void onPointResult(int position);
    }

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 10dp; it also sets the side margins of the track and the minimum height.
     */
    private final float thumbRadius;
    private int currentProgress = 0;
    private OnPointResultListener listener;

    public SetTextSizeView(Context context) {
        this(context, null);
    }

    public SetTextSizeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        thumbRadius = 10 * density;
        linePaint.setColor(0xFFBBBBBB);
        linePaint.setStrokeWidth(density);
        thumbPaint.setColor(0xFFFFFFFF);
        thumbPaint.setShadowLayer(2 * density, 0, density, 0x66000000);
        // Software layer, so the thumb's shadow layer is rendered.
        setLayerType(LAYER_TYPE_SOFTWARE, thumbPaint);
    }

    public void setOnPointResultListener(OnPointResultListener listener) {
        this.listener = listener;
    }

    public void setCurrentProgress(int progress) {
        // Clamped to 0..POINT_COUNT-1, so any x from a touch maps to a real stop.
        currentProgress = Math.max(0, Math.min(POINT_COUNT - 1, progress));
        invalidate();
    }

    private float left() {
        // Room of 1.5 thumb radii beyond the padding, so the thumb is not cut at either end.
        return getPaddingLeft() + thumbRadius * 1.5f;
    }

    private float step() {
        // At width 720, no padding and density 2, left is 30 and the step is (720-30-30)/7, about
        // 94.3.
        return (getWidth() - getPaddingRight() - thumbRadius * 1.5f - left()) / (POINT_COUNT - 1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Four thumb radii leave room for the thumb and its shadow.
        int minHeight = (int) (thumbRadius * 4) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(minHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        float left = left();
        float step = step();
        canvas.drawLine(left, y, left + step * (POINT_COUNT - 1), y, linePaint);
        for (int i = 0; i < POINT_COUNT; i++) {
            float x = left + step * i;
            canvas.drawLine(x, y - thumbRadius / 2, x, y + thumbRadius / 2, linePaint);
        }
        canvas.drawCircle(left + step * currentProgress, y, thumbRadius, thumbPaint);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With the figures above, a touch at x=300 gives round(270/94.3) = 3; values past either
        // end are clamped.
        int nearest = Math.round((event.getX() - left()) / step());
        setCurrentProgress(nearest);
        int action = event.getActionMasked();
        // Stops parents such as a scroll view from taking the drag once it starts.
        if (action == MotionEvent.ACTION_DOWN) getParent().requestDisallowInterceptTouchEvent(true);
        // The thumb follows every move, but the listener hears only the stop where the finger is
        // lifted.
        if (action == MotionEvent.ACTION_UP && listener != null) listener.onPointResult(currentProgress);
        return true;
    }
}
