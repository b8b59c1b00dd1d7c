package ak.im.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;

/**
 * The text input of the chat screens' input bar (emoji aware, as AsimEmojiEditText). switchOff
 * puts it at rest when a panel of the bar closes: it loses the focus and the soft keyboard goes.
 */
public class ChatTextInputET extends AsimEmojiEditText {
    public ChatTextInputET(Context context) {
        super(context);
    }

    public ChatTextInputET(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatTextInputET(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void switchOff() {
        clearFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }
}
