package ak.im.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * One line of a settings list: a horizontal row that takes the click and the focus itself, so
 * the views inside it do not.
 */
public class UniqueFocusLine extends LinearLayout {
    public UniqueFocusLine(Context context) {
        this(context, null);
    }

    public UniqueFocusLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setFocusable(true);
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
    }
}
