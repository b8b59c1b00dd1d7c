/*
 * Stand-in for EasyPopup's EasyPopup (com.zyyoona7.popup, not served on Maven Central): the
 * builder of a BasePopup. Set the layout, size and behaviour, then apply() builds the window.
 * Written from the callers in this project.
 */
package com.zyyoona7.popup;

import android.content.Context;
import android.widget.PopupWindow;

public class EasyPopup extends BasePopup {
    private EasyPopup(Context context) {
        super(context);
    }

    public static EasyPopup create(Context context) {
        return new EasyPopup(context);
    }

    public EasyPopup setContentView(int layoutId) {
        this.layoutId = layoutId;
        return this;
    }

    public EasyPopup setSize(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    /** Whether a touch outside the popup closes it. */
    public EasyPopup setOutsideTouchable(boolean touchable) {
        this.outsideTouchable = touchable;
        return this;
    }

    /** Whether the popup takes focus (keys, soft keyboard). */
    public EasyPopup setFocusAndOutsideEnable(boolean enable) {
        this.focusAndOutsideEnable = enable;
        return this;
    }

    /** Whether the window behind is dimmed while the popup shows. */
    public EasyPopup setBackgroundDimEnable(boolean enable) {
        this.backgroundDimEnable = enable;
        return this;
    }

    public EasyPopup setDimColor(int color) {
        this.dimColor = color;
        return this;
    }

    /** Dim strength from 0 (none) to 1 (opaque). */
    public EasyPopup setDimValue(float value) {
        this.dimValue = value;
        return this;
    }

    public EasyPopup setOnRealWHAlreadyListener(OnRealWHAlreadyListener listener) {
        this.onRealWHAlreadyListener = listener;
        return this;
    }

    public EasyPopup setOnDismissListener(PopupWindow.OnDismissListener listener) {
        this.onDismissListener = listener;
        return this;
    }

    public EasyPopup apply() {
        build();
        return this;
    }
}
