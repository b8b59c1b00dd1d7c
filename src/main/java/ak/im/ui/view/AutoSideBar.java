/*
 * A vertical index strip that draws a column of letters and reports which one the finger is over.
 * dispatchTouchEvent maps the touch y to an index into letters. When that index changes, it
 * notifies the listener, updates an optional overlay TextView and sets the touched background.
 * ACTION_UP or resetSideBar clears the selection and hides the overlay. onMeasure and onDraw step
 * by the same per-letter height, the paint's font bottom minus top plus letterSpacing, so the
 * measured height matches what is drawn.
 */
package ak.im.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import ak.im.R;

/**
 * 自动的 快速索引侧面导航类
 *
 */
public class AutoSideBar extends View {
    /**
     * Starts as the DEFAULT_LETTERS array itself, not a copy; setB swaps in another array.
     */
    public String letters[] = DEFAULT_LETTERS;
    /**
     * -1 means no letter is selected; the listener fires only when the touched index differs from
     * this value.
     */
    private int selectedIndex = -1;
    private Paint paint = new Paint();
    private TextView textView;
    private int normalColor;
    private int chooseColor;
    private float textSize;
    private boolean show = false;
    private float letterSpacing = 10;


    /**
     * 默认字母表
     */
    public static String[] DEFAULT_LETTERS = { "@", "A", "B", "C", "D", "E", "F",
            "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S",
            "T", "U", "V", "W", "X", "Y", "Z", "#" };



    public AutoSideBar(Context context) {
        this(context, null);
    }

    /**
     * defStyle is ignored; the call goes to the two-argument constructor.
     */
    public AutoSideBar(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs);
    }
    private void initAttributes(Context context, AttributeSet attrs) {
        if(isInEditMode()){
            return;
        }
        // Outside the layout editor, attributes are required; the one-argument constructor passes
        // null and so reaches this exception.
        if(attrs==null){
            throw new IllegalArgumentException("Attributes should be provided  to this view");
        }
        TypedArray typedArray = context.obtainStyledAttributes(attrs,R.styleable.SideBar);
        // The fallback colors and a 20px text size apply when the attributes are absent.
        normalColor = typedArray.getColor(R.styleable.SideBar_normal_color,-4144960);
        chooseColor = typedArray.getColor(R.styleable.SideBar_choose_color,-13395457);
        textSize = typedArray.getDimension(R.styleable.SideBar_text_size,20.0f);
        typedArray.recycle();
        paint.setColor(normalColor);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setAntiAlias(true);
        paint.setTextSize(textSize);
    }
    public AutoSideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context,attrs);
    }

    /**
     * 处理点击事件
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getAction();
        float y = event.getY();
        int oldSelectIndex = selectedIndex;
        OnTouchingLetterChangedListener listener = touchingLetterListener;
        // Maps y proportionally onto the letters; e.g. height 560 with the 28 default letters and
        // y=100 gives 100/560*28=5, which is "E". A y above or below the view gives an index
        // outside the array, which is filtered out below.
        int c = (int) (y / getHeight() * letters.length);

        switch (action) {

            case MotionEvent.ACTION_UP:
                setBackgroundDrawable(new ColorDrawable(0x00000000));
                selectedIndex = -1;
                invalidate();
                if (textView != null) {
                    textView.setVisibility(INVISIBLE);
                }
                show = false;
                break;

            default:
                setBackgroundResource(R.drawable.sidebar_background);
                // Only a change of index notifies, so moving within one letter's band fires once.
                if (oldSelectIndex != c) {
                    if (c >= 0 && c < letters.length) {
                        if (listener != null) {
                            listener.onTouchingLetterChanged(letters[c]);
                        }

                        if (textView != null) {
                            textView.setText(letters[c]);
                            textView.setVisibility(VISIBLE);
                        }

                        selectedIndex = c;
                        invalidate();
                    }
                }
                // Every action other than UP, including CANCEL, leaves the bar marked as shown;
                // all events are consumed.
                show = true;
                break;
        }
        return true;
    }

    public boolean isShow() {
        return show;
    }

    /**
     * 颜色字母
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y=0;
        if (letters != null) {

            for (int i = 0; i < letters.length; i++) {
                float txtWidth = paint.measureText(letters[i]);
                // ascent is negative, so its absolute value plus descent plus y places the
                // baseline inside the letter's band; y then advances by bottom minus top plus
                // letterSpacing.
                float fontHeight=paint.getFontMetrics().ascent;
                canvas.drawText(letters[i], (getWidth() - txtWidth) / 2, Math.abs(fontHeight)+paint.getFontMetrics().descent + y, paint);
                y+=paint.getFontMetrics().bottom-paint.getFontMetrics().top + letterSpacing;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height=0;
        if(letters!=null){
            for(String line:letters){
                // Uses the same step as onDraw, rounded up per letter; the width is taken straight
                // from the spec.
                height+=(int) Math.ceil(paint.getFontMetrics().bottom-paint.getFontMetrics().top)+(int)letterSpacing;
            }
        }
        setMeasuredDimension(width, height);
    }

    /**
     * 设置导航字母集合
     */
    public void setB(String[] letters) {
        this.letters = letters;
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }

    private OnTouchingLetterChangedListener touchingLetterListener;

    public void setOnTouchingLetterChangedListener(
            OnTouchingLetterChangedListener onTouchingLetterChangedListener) {
        this.touchingLetterListener = onTouchingLetterChangedListener;
    }

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }

    /**
     * 重置
     */
    public void resetSideBar() {
        // Same visual reset as ACTION_UP, but show keeps its current value.
        setBackgroundDrawable(new ColorDrawable(0x00000000));
        selectedIndex = -1;
        invalidate();
        if (textView != null) {
            textView.setVisibility(INVISIBLE);
        }
    }
}
