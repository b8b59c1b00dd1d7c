/*
 * Sets a view's visibility only when the view is not null, so callers can pass a view that may be
 * absent without checking; dp2px hands the conversion to ValueConvertUtils.dip2px.
 */
package ak.im.utils;

import android.content.Context;
import android.view.View;

/** Visibility helpers that accept null views, and dp to pixel conversion. */
public class ViewUtils {

    public static void visible(View view) {
        if (view != null) view.setVisibility(View.VISIBLE);
    }

    public static void invisible(View view) {
        if (view != null) view.setVisibility(View.INVISIBLE);
    }

    public static void gone(View view) {
        if (view != null) view.setVisibility(View.GONE);
    }

    public static int dp2px(float dp, Context context) {
        return ValueConvertUtils.dip2px(dp, context);
    }
}
