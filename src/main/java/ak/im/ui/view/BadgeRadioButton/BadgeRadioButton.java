/*
 * The badge is drawn in onDraw after the button's own drawing, so it sits over the icon.
 * setBadgeNumber stores the count and invalidates, which triggers a redraw with the new text.
 */
package ak.im.ui.view.BadgeRadioButton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;

/**
 * A tab button that shows a red count badge at its top right; a count of 0 or less hides it and
 * counts above 99 read "99+".
 */
public class BadgeRadioButton extends AppCompatRadioButton {
    private final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int badgeNumber = 0;

    public BadgeRadioButton(Context context) {
        this(context, null);
    }

    public BadgeRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        badgePaint.setColor(0xFFF44336);
        textPaint.setColor(0xFFFFFFFF);
        // A size of 10 sp is converted with scaledDensity, so the badge text follows the user's
        // font scale.
        textPaint.setTextSize(10 * getResources().getDisplayMetrics().scaledDensity);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setBadgeNumber(int number) {
        badgeNumber = number;
        invalidate();
    }

    public int getBadgeNumber() {
        return badgeNumber;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (badgeNumber <= 0) return;
        // A count of 5 shows "5", and a count of 150 shows "99+".
        String text = badgeNumber > 99 ? "99+" : String.valueOf(badgeNumber);
        float density = getResources().getDisplayMetrics().density;
        float height = 16 * density;
        // The pill is 16 dp high and at least as wide as it is high, so one digit gives a circle;
        // longer text adds 4 dp on each side.
        float width = Math.max(height, textPaint.measureText(text) + 8 * density);
        // Right of the centre, over the top of the icon.
        float left = getWidth() / 2f + 4 * density;
        float top = 2 * density;
        canvas.drawRoundRect(left, top, left + width, top + height, height / 2, height / 2, badgePaint);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Because ascent is negative, top + (height - ascent - descent) / 2 puts the glyphs'
        // middle at the pill's middle.
        canvas.drawText(text, left + width / 2, top + (height - fm.ascent - fm.descent) / 2, textPaint);
    }
}
