package ak.im.ui.view;

import android.view.View;
import android.view.ViewGroup;

/**
 * Gives an ObjectAnimator the properties of a view that View itself does not offer as setters:
 * width, height and bottom margin (through its layout params), and x/y kept at zero or more.
 */
public class ViewWrapper {
    private final View view;

    public ViewWrapper(View view) {
        this.view = view;
    }

    public int getWidth() {
        return view.getLayoutParams().width;
    }

    public void setWidth(int width) {
        view.getLayoutParams().width = width;
        view.requestLayout();
    }

    public int getHeight() {
        return view.getLayoutParams().height;
    }

    public void setHeight(int height) {
        view.getLayoutParams().height = height;
        view.requestLayout();
    }

    public int getMarginBottom() {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        return lp instanceof ViewGroup.MarginLayoutParams ? ((ViewGroup.MarginLayoutParams) lp).bottomMargin : 0;
    }

    public void setMarginBottom(int margin) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) lp).bottomMargin = margin;
            view.requestLayout();
        }
    }

    public float getXMustBePositive() {
        return view.getX();
    }

    public void setXMustBePositive(float x) {
        view.setX(Math.max(0f, x));
    }

    public float getYMustBePositive() {
        return view.getY();
    }

    public void setYMustBePositive(float y) {
        view.setY(Math.max(0f, y));
    }
}
