package ak.im.res;

import ak.im.R;

/**
 * Layout ids of R. A name is listed here once its layout file stands in res/layout.
 */
public final class LayoutRes {
    public static final int base = R.layout.base;
    public static final int akey_progress_dialog_layout = R.layout.akey_progress_dialog_layout;
    public static final int feedback_code_login = R.layout.feedback_code_login;
    public static final int loading_anim = R.layout.loading_anim;
    public static final int popu_account = R.layout.popu_account;
    public static final int popuwindow_privacy_layout = R.layout.popuwindow_privacy_layout;
    public static final int verify_code = R.layout.verify_code;
}
