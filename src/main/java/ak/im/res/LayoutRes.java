package ak.im.res;

import ak.im.R;

/**
 * Layout ids of R. A name is listed here once its layout file stands in res/layout.
 */
public final class LayoutRes {
    public static final int base = R.layout.base;
    public static final int akey_progress_dialog_layout = R.layout.akey_progress_dialog_layout;
}
