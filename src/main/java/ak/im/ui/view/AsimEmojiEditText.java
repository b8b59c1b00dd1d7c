/*
 * An EditText that runs EmojiUtil over its whole content on every text change, using the emoji
 * size, alignment and system-default flag read from Emojicon XML attributes or set later. The
 * constructors pass the application context to the superclass, while initAttributes still resolves
 * the hint through the context it is given.
 */
package ak.im.ui.view;

import ak.im.utils.ResourceUtils;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.util.AttributeSet;
import android.widget.EditText;

import ak.im.utils.EmojiUtil;
import ak.im.R;

/**
 * Customized {@link android.widget.EditText}
 * <p/>
 * Automatically parse emojicons in text and display properly.
 */
public class AsimEmojiEditText extends EditText {

    private int emojiconSize;
    private int textSize;
    private int emojiconAlignment;
    private boolean useSystemDefault = false;

    public AsimEmojiEditText(Context context) {
        super(context.getApplicationContext());
        // Without attributes, the emoji size equals the text size and the alignment keeps its
        // field default of 0.
        emojiconSize = (int) getTextSize();
        textSize = (int) getTextSize();
    }

    public AsimEmojiEditText(Context context, AttributeSet attrs) {
        super(context.getApplicationContext(), attrs);
        initAttributes(attrs,context);
    }

    public AsimEmojiEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context.getApplicationContext(), attrs, defStyle);
        initAttributes(attrs,context);
    }

    /**
     * load attributes from layout xml
     */
    private void initAttributes(AttributeSet attrs, Context context) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.Emojicon);
        emojiconSize = (int) a.getDimension(R.styleable.Emojicon_emojiconSize, getTextSize());
        emojiconAlignment = a.getInt(R.styleable.Emojicon_emojiconAlignment, DynamicDrawableSpan.ALIGN_BASELINE);
        useSystemDefault = a.getBoolean(R.styleable.Emojicon_emojiconUseSystemDefault,
                false);
        // -1 marks that no hint attribute was given; a hint that resolves to empty text leaves the
        // current hint unchanged.
        int hintID = a.getResourceId(R.styleable.Emojicon_hint,-1);
        if(hintID!=-1){
            String hint = ResourceUtils.getString(context, hintID);
            if(!TextUtils.isEmpty(hint))
                setHint(hint);
        }
        a.recycle();

        // Setting the same text again after the fields are filled re-triggers onTextChanged, so
        // any initial text gets spans built with the configured sizes.
        textSize = (int) getTextSize();
        setText(getText());
    }

    private void updateEmojis() {
        EmojiUtil.addEmojis(getContext().getApplicationContext(), getText(), emojiconSize,
                emojiconAlignment, textSize, useSystemDefault);
    }

    /**
     * super is not called, and the full Editable is handed to EmojiUtil each time, not just the
     * changed range.
     */
    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        updateEmojis();
    }

    public void setEmojiconSize(int pixels) {
        emojiconSize = pixels;
        updateEmojis();
    }

    /**
     * Only stores the flag, so it takes effect at the next text change; setEmojiconSize, by
     * contrast, reprocesses the text at once.
     */
    public void setUseSystemDefault(boolean useSystemDefault) {
        this.useSystemDefault = useSystemDefault;
    }


}
