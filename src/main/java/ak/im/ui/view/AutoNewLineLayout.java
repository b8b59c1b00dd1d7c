/*
 * A flow layout that places children left to right and moves to a new row when the next child
 * would run past the right padding. onMeasure measures each child with its margins and sums row
 * widths and heights to size itself when the spec is not EXACTLY. onLayout repeats the same
 * wrapping walk to set each child's position. horizontalSpace separates neighbours on a row and
 * verticalSpace separates rows; both are read from XML attributes. The generateLayoutParams
 * overrides make sure every child carries MarginLayoutParams, which both passes cast to.
 */
package ak.im.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import ak.im.R;

public class AutoNewLineLayout extends ViewGroup {
    /**
     * Gaps in pixels; they stay 0 when the attributes are absent.
     */
    protected float horizontalSpace=0.0f;
    protected float verticalSpace=0.0f;
    public AutoNewLineLayout(Context context) {
        this(context,null,0);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(),attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Wrapping uses the final width assigned by the parent, not the measure spec.
        int contentWidth=right-left;
        int currentLeft=getPaddingLeft();
        int currentTop=getPaddingTop();
        int childCount=getChildCount();
        int lineHeight=0;
        int lineCount=0;
        for(int i=0;i<childCount;i++){
            View child=getChildAt(i);
            if(child.getVisibility()==View.GONE){
                continue;
            }
            MarginLayoutParams mLP=(MarginLayoutParams)child.getLayoutParams();
            int lineWidth=mLP.leftMargin+child.getMeasuredWidth()+mLP.rightMargin;
            // The check includes the right padding; e.g. width 300, paddings 10, currentLeft 250
            // and a child 50 wide with margins gives 250+50+10=310>300, so the child starts a new
            // row at the previous top plus the row height plus verticalSpace.
            if(currentLeft+lineWidth+getPaddingRight()>contentWidth){
                // start a new line
                currentLeft=getPaddingLeft();
                currentTop=(int)(currentTop+(lineHeight+verticalSpace));
                lineHeight=0;
                lineCount=0;
            }
            child.layout(currentLeft+mLP.leftMargin,mLP.topMargin+currentTop,
                    mLP.leftMargin+currentLeft+child.getMeasuredWidth(),
                    mLP.topMargin+currentTop+child.getMeasuredHeight());
            // Advances past the child and both of its margins; the row height tracks the tallest
            // child including its vertical margins.
            currentLeft+=lineWidth;
            int childHeight=mLP.topMargin+child.getMeasuredHeight()+mLP.bottomMargin;
            if(lineCount!=childCount-1){
                currentLeft=(int)(currentLeft+horizontalSpace);
            }
            lineHeight=Math.max(lineHeight,childHeight);
            lineCount++;
        }
    }

    public AutoNewLineLayout(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    public AutoNewLineLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AutoNewLineLayout);
        horizontalSpace=a.getDimension(R.styleable.AutoNewLineLayout_horizontalSpace,0.0f);
        verticalSpace=a.getDimension(R.styleable.AutoNewLineLayout_vertivalSpace,0.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super sets a provisional size; setMeasuredDimension at the end replaces it.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthMode=MeasureSpec.getMode(widthMeasureSpec);
        int widthSize=MeasureSpec.getSize(widthMeasureSpec);
        int heightMode=MeasureSpec.getMode(heightMeasureSpec);
        int heightSize=MeasureSpec.getSize(heightMeasureSpec);

        //the width and height which the view need
        int width = 0;
        int height = 0;
        int count = getChildCount();
        int lineWidth = 0;
        int lineHeight = 0;
        int lineCount=0;
        for (int i = 0; i < count; i++){
            View child=getChildAt(i);
            if(child.getVisibility()==GONE){
                // A GONE last child still has to flush the open row into the totals, because the
                // flush at the bottom of the loop is skipped by continue.
                if(i==count-1) {
                    height+=lineHeight;
                    width = Math.max(width, lineWidth);
                }
                continue;
            }
            measureChildWithMargins(child,widthMeasureSpec,0,heightMeasureSpec,0);
            MarginLayoutParams lp = (MarginLayoutParams) child
                    .getLayoutParams();
            int childWidth = child.getMeasuredWidth() + lp.leftMargin
                    + lp.rightMargin;
            int childHeight = child.getMeasuredHeight() + lp.topMargin
                    + lp.bottomMargin;

            int newLineWidth = lineWidth + childWidth;
            float horizontalOffset = 0;
            // The gap counts only when the row already holds a child; e.g. widthSize 300 with no
            // padding, lineWidth 180, child 100 and gap 30 gives 280+30=310>300, so the child
            // wraps.
            if(lineCount>0)
                horizontalOffset = horizontalSpace;

            if (newLineWidth + horizontalOffset > widthSize - getPaddingLeft() - getPaddingRight()) {
                // the child does not fit, it starts a new line
                width = Math.max(width, lineWidth);
                // The finished row adds its height plus verticalSpace, and the new row begins with
                // just this child.
                height = (int) (height + (lineHeight + verticalSpace));
                lineWidth = childWidth;
                lineHeight = childHeight;
                lineCount = 0;
            } else {
                if (lineCount > 0)
                    newLineWidth = (int) (newLineWidth + horizontalOffset);
                lineHeight = Math.max(lineHeight, childHeight);
                lineWidth = newLineWidth;
            }

            // After the last child the still-open row is added, since rows are otherwise flushed
            // only when a later child overflows.
            if(i==count-1){
                width = Math.max(lineWidth, width);
                height += lineHeight;
            }
            lineCount++;
        }
        int measureWidth=widthSize;
        int measureHeight = heightSize;
        // In EXACTLY mode the spec size is used; in any other mode the content plus padding is
        // used, with no clamp to an AT_MOST limit.
        if (widthMode != MeasureSpec.EXACTLY) {
            measureWidth = width+ getPaddingLeft()
                    + getPaddingRight();
        }
        if (heightMode != MeasureSpec.EXACTLY) {
            measureHeight = height+ getPaddingTop()
                    + getPaddingBottom();
        }
        setMeasuredDimension(measureWidth, measureHeight);
    }
}
