package ak.im.utils;

import ak.application.AKApplication;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;

/**
 * Texts of the app. A text that the server sent for the current language (the language packs that
 * InitConfigTask saves) wins over the packaged one of the same name.
 */
public class ResourceUtils {
    private static final String TAG = "ResourceUtils";

    public static String getString(Context context, int resId) {
        Context c = context != null && context != AKApplication.appContext ? context : AKApplication.getResourceForString(); // the app's own context keeps the phone's language
        return getString(c.getResources(), resId);
    }

    /** The same for a screen given as its IBaseActivity (presenters hold the screen so). */
    public static String getString(ak.im.ui.activity.IBaseActivity base, int resId) {
        return getString(base != null ? base.getContext() : null, resId);
    }

    public static String getString(ak.im.ui.activity.IBaseActivity base, int resId, Object... formatArgs) {
        return getString(base != null ? base.getContext() : null, resId, formatArgs);
    }

    public static String getString(Context context, int resId, Object... formatArgs) {
        return String.format(getString(context, resId), formatArgs);
    }

    public static String getString(Resources res, int resId) {
        String server = null;
        try {
            server = AKApplication.serverStrings.getServerString(res.getResourceEntryName(resId));
        } catch (Resources.NotFoundException e) {
            Log.w(TAG, "no resource name for " + resId);
        }
        return !TextUtils.isEmpty(server) ? server : res.getString(resId);
    }

    /**
     * The text named key: the server's, else the packaged string of that name, else null.
     */
    public static String getStringByKey(String key) {
        if (TextUtils.isEmpty(key)) return null;
        String server = AKApplication.serverStrings.getServerString(key);
        if (!TextUtils.isEmpty(server)) return server;
        Context c = AKApplication.getResourceForString();
        int id = c.getResources().getIdentifier(key, "string", c.getPackageName());
        return id == 0 ? null : c.getString(id);
    }

    public static boolean isRtl(Context context) {
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }
}
