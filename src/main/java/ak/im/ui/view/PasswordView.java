/*
 * Turns an EditText into six password boxes. The constructor limits input to six number digits and
 * hides the cursor and the usual background, and onDraw paints boxes and dots instead of the text.
 * A TextWatcher redraws after each edit and reports it to the listener.
 */
package ak.im.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * A field for a six-digit payment password, drawn as six boxes that fill with dots. The listener
 * hears each change, the moment the sixth digit is typed, and the Enter key.
 */
public class PasswordView extends AppCompatEditText {
    public static final int PASSWORD_LENGTH = 6;

    public interface PasswordListener {
        void passwordChange(String text);

        void passwordComplete();

        /** flag: whether the password was complete when Enter was pressed. */
        void keyEnterPress(String text, boolean flag);
    }

    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();
    private PasswordListener listener;

    public PasswordView(Context context) {
        this(context, null);
    }

    public PasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // The length filter keeps the text at six characters or fewer, so the completion check can
        // match only at exactly six.
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(PASSWORD_LENGTH)});
        setCursorVisible(false);
        setLongClickable(false);
        setBackground(null);
        float density = getResources().getDisplayMetrics().density;
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(density);
        borderPaint.setColor(0xFFCCCCCC);
        dotPaint.setColor(0xFF333333);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Redraws even when there is no listener, so the dots always follow the text.
                invalidate();
                if (listener == null) return;
                listener.passwordChange(s.toString());
                // Fires after passwordChange on every edit that leaves the length at six.
                if (s.length() == PASSWORD_LENGTH) listener.passwordComplete();
            }
        });
    }

    public void setPasswordListener(PasswordListener listener) {
        this.listener = listener;
    }

    public String getPassword() {
        return getText() == null ? "" : getText().toString();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Enter is consumed only when a listener is set; otherwise it goes to the normal editor
        // handling.
        if (keyCode == KeyEvent.KEYCODE_ENTER && listener != null) {
            String text = getPassword();
            listener.keyEnterPress(text, text.length() == PASSWORD_LENGTH);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Each box is a sixth of the width: 600 px wide gives 100 px cells. Each box is inset by
        // half the stroke width, so its border lies fully inside the cell.
        float cell = (float) getWidth() / PASSWORD_LENGTH;
        float half = borderPaint.getStrokeWidth() / 2;
        int length = getPassword().length();
        for (int i = 0; i < PASSWORD_LENGTH; i++) {
            box.set(i * cell + half, half, (i + 1) * cell - half, getHeight() - half);
            canvas.drawRect(box, borderPaint);
            // The dot radius is an eighth of the smaller of cell width and height: 100 by 80 gives
            // a radius of 10.
            if (i < length) canvas.drawCircle(box.centerX(), box.centerY(), Math.min(cell, getHeight()) / 8, dotPaint);
        }
    }
}
