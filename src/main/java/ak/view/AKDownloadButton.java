/*
 * Draws the button's outline and, while downloading, a translucent fill under the text, with the
 * text drawn by the TextView itself; setState and setProgressText call invalidate so onDraw
 * repaints with the new state or progress.
 */
package ak.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A button for a download. In the normal state (0) it shows its text on a plain outline; while
 * downloading (1) its background fills from the left with the progress and it reads the given
 * text followed by the percentage.
 */
public class AKDownloadButton extends AppCompatTextView {
    public static final int STATE_NORMAL = 0;
    public static final int STATE_DOWNLOADING = 1;
    private static final int COLOR = 0xFF3A7FD5;

    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private int state = STATE_NORMAL;
    private float progress = 0f;

    public AKDownloadButton(Context context) {
        this(context, null);
    }

    public AKDownloadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextColor(COLOR);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(getResources().getDisplayMetrics().density);
        borderPaint.setColor(COLOR);
        fillPaint.setColor(0x333A7FD5);
    }

    public void setState(int state) {
        this.state = state;
        invalidate();
    }

    public int getState() {
        return state;
    }

    public void setCurrentText(CharSequence text) {
        setText(text);
    }

    /** progress in percent, 0 to 100. */
    public void setProgressText(String text, float progress) {
        // Clamps the value into 0 to 100, so 120 shows as 100% and -5 as 0%; the text shows the
        // clamped value cut to a whole number, so 42.7 reads "42%".
        this.progress = Math.max(0f, Math.min(100f, progress));
        setText(text + (int) this.progress + "%");
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is centred on the path, so insetting the rect by half its width (1dp) keeps
        // the whole outline inside the view; a radius of half the height rounds the ends fully.
        float half = borderPaint.getStrokeWidth() / 2;
        float radius = getHeight() / 2f;
        rect.set(half, half, getWidth() - half, getHeight() - half);
        if (state == STATE_DOWNLOADING && progress > 0) {
            int save = canvas.save();
            // The fill reaches across the fraction of the width given by progress, e.g. 25 on a
            // 200px button clips it at x = 50; save and restore keep the clip off the outline and
            // text.
            canvas.clipRect(0, 0, getWidth() * progress / 100f, getHeight());
            canvas.drawRoundRect(rect, radius, radius, fillPaint);
            canvas.restoreToCount(save);
        }
        // The outline and then the text go on after the fill so they stay on top of it.
        canvas.drawRoundRect(rect, radius, radius, borderPaint);
        super.onDraw(canvas);
    }
}
