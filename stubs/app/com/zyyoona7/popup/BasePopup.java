/*
 * Stand-in for EasyPopup's BasePopup (com.zyyoona7.popup, not served on Maven Central): a
 * PopupWindow built from a layout, optionally dimming the window behind it while shown, and
 * telling an OnRealWHAlreadyListener its laid-out size once shown. EasyPopup holds the builder
 * calls. Written from the callers in this project.
 */
package com.zyyoona7.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.PopupWindow;

public class BasePopup {
    /** Called once after showing, with the popup's and the parent view's laid-out sizes. */
    public interface OnRealWHAlreadyListener {
        void onRealWHAlready(BasePopup basePopup, int popWidth, int popHeight, int parentWidth, int parentHeight);
    }

    protected final Context context;
    protected int layoutId;
    protected int width = ViewGroup.LayoutParams.WRAP_CONTENT;
    protected int height = ViewGroup.LayoutParams.WRAP_CONTENT;
    protected boolean outsideTouchable = true;
    protected boolean focusAndOutsideEnable = true;
    protected boolean backgroundDimEnable;
    protected int dimColor = Color.BLACK;
    protected float dimValue = 0.7f;
    protected OnRealWHAlreadyListener onRealWHAlreadyListener;
    protected PopupWindow.OnDismissListener onDismissListener;

    private PopupWindow popupWindow;
    private View contentView;
    private ColorDrawable dim;
    private ViewGroup dimmedRoot;

    protected BasePopup(Context context) {
        this.context = context;
    }

    /** Builds the window from the settings made so far. */
    protected void build() {
        contentView = layoutId != 0 ? LayoutInflater.from(context).inflate(layoutId, null, false) : null;
        popupWindow = new PopupWindow(contentView, width, height);
        popupWindow.setFocusable(focusAndOutsideEnable);
        popupWindow.setOutsideTouchable(outsideTouchable);
        if (outsideTouchable) {
            // a background lets a touch outside close the window
            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        popupWindow.setOnDismissListener(() -> {
            removeDim();
            if (onDismissListener != null) onDismissListener.onDismiss();
        });
    }

    public View getContentView() {
        return contentView;
    }

    public void showAtLocation(View parent, int gravity, int x, int y) {
        if (popupWindow == null) build();
        if (backgroundDimEnable && parent.getRootView() instanceof ViewGroup) {
            dimmedRoot = (ViewGroup) parent.getRootView();
            dim = new ColorDrawable(dimColor);
            dim.setBounds(0, 0, dimmedRoot.getWidth(), dimmedRoot.getHeight());
            dim.setAlpha((int) (255 * dimValue));
            dimmedRoot.getOverlay().add(dim);
        }
        popupWindow.showAtLocation(parent, gravity, x, y);
        if (onRealWHAlreadyListener != null && contentView != null) {
            contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    onRealWHAlreadyListener.onRealWHAlready(BasePopup.this, contentView.getWidth(), contentView.getHeight(),
                            parent.getWidth(), parent.getHeight());
                }
            });
        }
    }

    public void dismiss() {
        if (popupWindow != null) popupWindow.dismiss();
    }

    private void removeDim() {
        if (dimmedRoot != null && dim != null) dimmedRoot.getOverlay().remove(dim);
        dimmedRoot = null;
        dim = null;
    }
}
