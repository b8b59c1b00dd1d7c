package ak.im.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import ak.im.R;

/**
 * The button row of a CommonDialog: up to three buttons side by side, the first with id
 * dialog_btn1, then dialog_btn2 and dialog_btn3, so a listener can tell them apart.
 */
public class DialogButtons extends LinearLayout {
    private static final int[] IDS = {R.id.dialog_btn1, R.id.dialog_btn2, R.id.dialog_btn3};

    public DialogButtons(Context context) {
        this(context, null);
    }

    public DialogButtons(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /** One button per text, in order, at most three; all share the listener. */
    public void setButtons(String[] texts, View.OnClickListener listener) {
        removeAllViews();
        for (int i = 0; i < texts.length && i < IDS.length; i++) {
            Button button = new Button(getContext());
            button.setId(IDS[i]);
            button.setText(texts[i]);
            button.setOnClickListener(listener);
            addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
    }
}
