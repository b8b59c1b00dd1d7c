package ak.im.res;

import ak.im.R;

/**
 * Style ids of R: dialog and window themes and the window animations.
 */
public final class Style {
    public static final int AnimBottom = R.style.AnimBottom;
    public static final int CommonDialog = R.style.CommonDialog;
    public static final int DialogLayout = R.style.DialogLayout;
    public static final int Transparent = R.style.Transparent;
    public static final int bolaa_dialog = R.style.bolaa_dialog;
    public static final int popwindow_anim_style = R.style.popwindow_anim_style;
}
