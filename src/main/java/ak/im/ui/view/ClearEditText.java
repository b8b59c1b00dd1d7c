/*
 * An EditText that shows its right-hand (or end) compound drawable as a clear button only while it
 * has focus and holds text, and empties the text when that icon is tapped. A focus listener and a
 * text watcher both decide the icon's visibility and pass it to setClearDrawableVisible, which
 * swaps the right drawable between the stored icon and null. Every text change also runs an emoji
 * pass using the size, alignment and system-default flag that init reads from the Emojicon
 * attributes.
 */
package ak.im.ui.view;

import ak.im.R;
import ak.im.utils.ResourceUtils;
import ak.im.utils.ValueConvertUtils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewDebug;
import android.widget.EditText;

import ak.im.utils.EmojiUtil;

/**
 * 自定义输入框
 * 可以显示按钮
 */
public class ClearEditText extends EditText {

    private final String tag="ClearEditText";

    @ViewDebug.ExportedProperty(category = "ClearEditText")
    private Drawable clearDrawable;// 右边的drawable

    /**
     * 5dp converted to pixels; it widens the tap band for the clear icon by this much on each
     * side.
     */
    int touchSlop = ValueConvertUtils.dip2px(5.0F);

    /**
     * Mirrors the last focus state delivered to FocusChangeListener.
     */
    private boolean focused;// 是否定义输入框获取了焦点

    /**
     * Kept in a field so the same watcher instance can be removed on detach and re-added on
     * attach.
     */
    private TextWatcher textWatcher ;//内容发生改变的监听器

    private int emojiconSize;

    private int emojiconAlignment;

    /**
     * Text size in pixels captured at the end of init and passed to every emoji pass.
     */
    private int defaultTextSize;

    private boolean useSystemDefault = false;

    /**
     * 创建时加载属性
     * @param context
     * @param attrs
     */
    public ClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs,context);
    }

    /**
     * 创建时不加载属性
     * @param context
     */
    public ClearEditText(Context context) {
        super(context);
        init(null,context);
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs,context);
    }

    /**
     * 初始化成员变量
     * @param context 环境上下文
     * @param attrs 属性
     */
    private void init(AttributeSet attrs,Context context) {
        Drawable[] drawables = this.getCompoundDrawables();
        Drawable[] rightDrawables  = this.getCompoundDrawablesRelative();
        // Index 2 is the right drawable; if none is set, the relative end drawable is used, so
        // either attribute supplies the icon. If neither is set, clearDrawable stays null and no
        // icon ever shows.
        clearDrawable = drawables[2] !=null ? drawables[2] : rightDrawables[2];
        // A View holds one focus listener, so a later setOnFocusChangeListener call from outside
        // replaces this one and the icon stops following focus.
        this.setOnFocusChangeListener(new FocusChangeListener());
        this.addTextChangedListener(textWatcher = new TextVisibilityWatcher());
        // The icon starts hidden; from here on the listener and watcher decide its visibility.
        setClearDrawableVisible(false);

        if(attrs!= null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.Emojicon);
            // The emoji size defaults to the current text size when the attribute is absent.
            emojiconSize = (int) a.getDimension(R.styleable.Emojicon_emojiconSize, getTextSize());
            emojiconAlignment = a.getInt(R.styleable.Emojicon_emojiconAlignment,1);
            useSystemDefault = a.getBoolean(R.styleable.Emojicon_emojiconUseSystemDefault,false);
            // -1 marks an absent hint reference; a reference that resolves to an empty string
            // leaves the existing hint.
            int hintId = a.getResourceId(R.styleable.Emojicon_hint,-1) ;
            if(hintId!=-1){
                String hintStr = ResourceUtils.getString(context,hintId);
                if(!TextUtils.isEmpty(hintStr)){
                    setHint(hintStr);
                }
            }
            a.recycle();
        }else{
            emojiconSize = (int) getTextSize();
        }
        defaultTextSize = (int) getTextSize();
        // Setting the current text again fires onTextChanged, so the emoji pass runs again now
        // that the Emojicon settings are loaded.
        setText(getText());
    }

    /**
     * 检测emoji
     */
    private void updateEmojis() {
        // Works on the live Editable from getText with the four stored settings.
        EmojiUtil.addEmojis(getContext(), getText(),emojiconSize,emojiconAlignment,defaultTextSize, useSystemDefault);
    }

    /**
     * 移除监听器
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeTextChangedListener(textWatcher);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing first keeps the watcher registered exactly once, whether or not a detach
        // already removed it.
        removeTextChangedListener(textWatcher);
        addTextChangedListener(textWatcher);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        // Runs on every text change, including the setText in init and the clear tap.
        updateEmojis();
    }

    // 当我们按下的位置  在  EditText的宽度 - 图标到控件右边的间距 - 图标的宽度  和
    // EditText的宽度 - 图标到控件右边的间距之间  我们就认为是点击了删除图标
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Worked example: width 300, total right padding 60, right padding 10, slop 5 gives a
            // hit band of 235 < x < 295. The text is only cleared while the icon is showing, so a
            // tap there with no right drawable does nothing.
            boolean isInnerWidth = (event.getX() + touchSlop > getWidth() - getTotalPaddingRight()) && (event.getX() - touchSlop < getWidth() - getPaddingRight());
            // The current right drawable is checked, so a tap clears only while the icon is
            // visible and the view is enabled; the event still goes to super afterwards, so normal
            // cursor handling proceeds.
            if (isInnerWidth && isEnabled() && getCompoundDrawables()[2] != null) {
                setText("");// 设置文本为空
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * 设置mClearDrawable的可见性，mClearDrawable在初始化时取自Xml设置的右侧drawable
     * @param visible 是否可见
     */
    public void setClearDrawableVisible(boolean visible) {
        Drawable right = visible ? clearDrawable : null;
        // The left, top and bottom drawables are kept and only the right slot changes;
        // setCompoundDrawables keeps whatever bounds the icon already has.
        setCompoundDrawables(getCompoundDrawables()[0],getCompoundDrawables()[1],right,getCompoundDrawables()[3]);
    }

    /**
     * 实现View的OnFocusChangeListener接口，在焦点改变的时候，设置一下自己mClearDrawable属性
     */
    private class FocusChangeListener implements View.OnFocusChangeListener{

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            focused =  hasFocus;
            if(focused){
                // On gaining focus the icon shows only if there is at least one character.
                boolean visible = getText().toString().length() >= 1;
                setClearDrawableVisible(visible);
            }else{
                setClearDrawableVisible(false);
            }

        }

    }

    /**
     * 给输入框添加TextWatcher实现类，改变删除的按钮的可见性
     */
    private class TextVisibilityWatcher implements TextWatcher{

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Visibility needs both non-empty text and focus; for example, text set in code while
            // the view is unfocused keeps the icon hidden.
            boolean visible = getText().toString().length() >= 1;
            visible&=hasFocus();
            setClearDrawableVisible(visible);
        }
    }

    public void setEmojiconSize(int emojiconSize){

        this.emojiconSize = emojiconSize;
        // The new size is applied to the current text right away.
        updateEmojis();
    }

    public void setUseSystemDefault(boolean useSystemDefault) {
        // This takes effect only on the next text change, since no emoji pass runs here.
        this.useSystemDefault = useSystemDefault;
    }
}
