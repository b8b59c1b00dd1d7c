/*
 * Maps a touch's y to one of LETTERS, rows of equal height down the view. The touch handler
 * highlights the chosen letter, fires the listener and updates the popup TextView only when the
 * index changes. Lifting or cancelling clears the highlight and hides the popup. onDraw draws each
 * letter centred in its row, with the chosen one in a different colour.
 */
package ak.im.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * The letter index at the side of a sorted list. The letters share the height of the view; while
 * a finger is on it the touched letter is reported to the listener (once per change) and shown
 * in the TextView given to setTextView.
 */
public class SideBar extends View {
    /**
     * Index order matches the rows, top to bottom.
     */
    public static final String[] LETTERS = {"@", "A", "B", "C", "D", "E", "F", "G", "H", "I",
            "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};
    private static final int NORMAL_COLOR = 0xFF818181;
    private static final int CHOOSE_COLOR = 0xFF3399FF;
    private static final int TOUCH_BACKGROUND = 0x22000000;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * -1 means no letter is chosen, so the first touch of each gesture always reports.
     */
    private int selectedIndex = -1;
    private TextView textView;
    private OnTouchingLetterChangedListener listener;

    public SideBar(Context context) {
        this(context, null);
    }

    public SideBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SideBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.listener = listener;
    }

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // At a height of 560, y=100 gives 100/560*28 = 5, which is "E".
        int index = (int) (event.getY() / getHeight() * LETTERS.length);
        int action = event.getAction();
        // End of the gesture: the background, the choice and the popup are all reset.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            setBackgroundColor(0);
            selectedIndex = -1;
            if (textView != null) textView.setVisibility(INVISIBLE);
        } else {
            setBackgroundColor(TOUCH_BACKGROUND);
            // Reports only a new, in-range letter, so a finger moving within a row does not report
            // again.
            if (index != selectedIndex && index >= 0 && index < LETTERS.length) {
                selectedIndex = index;
                if (listener != null) listener.onTouchingLetterChanged(LETTERS[index]);
                if (textView != null) {
                    textView.setText(LETTERS[index]);
                    textView.setVisibility(VISIBLE);
                }
            }
        }
        invalidate();
        // Every event is consumed here, before any touch listener, so the view handles the whole
        // gesture itself.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float rowHeight = (float) getHeight() / LETTERS.length;
        Paint.FontMetrics fm = paint.getFontMetrics();
        for (int i = 0; i < LETTERS.length; i++) {
            paint.setColor(i == selectedIndex ? CHOOSE_COLOR : NORMAL_COLOR);
            float x = (getWidth() - paint.measureText(LETTERS[i])) / 2;
            // Baseline that centres the text in its row; ascent is negative, so subtracting it and
            // descent centres the glyph box.
            float y = rowHeight * i + (rowHeight - fm.ascent - fm.descent) / 2;
            canvas.drawText(LETTERS[i], x, y, paint);
        }
    }
}
