package ak.im.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that, while told to, keeps every touch that reaches it, so the views under it
 * (for example the screen beneath a guide overlay) receive none.
 */
public class AkeyRelativeRootLayout extends RelativeLayout {
    private boolean consumeTouch = false;

    public AkeyRelativeRootLayout(Context context) {
        super(context);
    }

    public AkeyRelativeRootLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AkeyRelativeRootLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void consumeTouchEvent(boolean consume) {
        consumeTouch = consume;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event) || consumeTouch;
    }
}
