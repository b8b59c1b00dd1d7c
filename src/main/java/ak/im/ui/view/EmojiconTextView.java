/*
 * Shows text with emoji codes turned into pictures. Every setText wraps non-null text in a
 * SpannableStringBuilder, and EmojiUtil.addEmojis marks it up using the size, alignment, text size
 * and system-default flag held in the fields. The XML constructors read those fields from the
 * Emojicon attributes and then set the text again.
 */
package ak.im.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.SpannableStringBuilder;
import android.text.style.DynamicDrawableSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import ak.im.R;
import ak.im.utils.EmojiUtil;

/**
 * A TextView that shows the emoji codes in its text as emoji pictures, like AsimEmojiEditText
 * does for input.
 */
public class EmojiconTextView extends AppCompatTextView {
    private int emojiconSize;
    private int emojiconAlignment = DynamicDrawableSpan.ALIGN_BASELINE;
    private int textSize;
    private boolean useSystemDefault = false;

    public EmojiconTextView(Context context) {
        super(context);
        emojiconSize = (int) getTextSize();
        textSize = (int) getTextSize();
    }

    public EmojiconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
    }

    public EmojiconTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(attrs);
    }

    private void initAttributes(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.Emojicon);
        // Without an emojiconSize attribute, the emoji take the current text size, so they match
        // the letters.
        emojiconSize = (int) a.getDimension(R.styleable.Emojicon_emojiconSize, getTextSize());
        emojiconAlignment = a.getInt(R.styleable.Emojicon_emojiconAlignment, DynamicDrawableSpan.ALIGN_BASELINE);
        useSystemDefault = a.getBoolean(R.styleable.Emojicon_emojiconUseSystemDefault, false);
        a.recycle();
        textSize = (int) getTextSize();
        // The text the superclass set from XML went through setText while emojiconSize was still
        // 0, so it stayed plain; setting it again now adds the emoji.
        setText(getText());
    }

    /** Runs during the superclass constructor too, before the sizes are read: then plain text. */
    @Override
    public void setText(CharSequence text, BufferType type) {
        // Null text goes to the superclass unchanged.
        if (text != null && emojiconSize > 0) {
            SpannableStringBuilder builder = new SpannableStringBuilder(text);
            EmojiUtil.addEmojis(getContext(), builder, emojiconSize, emojiconAlignment, textSize, useSystemDefault);
            text = builder;
        }
        super.setText(text, type);
    }
}
