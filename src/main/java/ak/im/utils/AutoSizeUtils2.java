package ak.im.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/** Screen size and density helpers around the screen adaptation (me.jessyan.autosize). */
public class AutoSizeUtils2 {

    /** Puts the activity back on the system density, e.g. before a system dialog is shown. */
    public static void cancelAutoSize(Activity activity) {
        DisplayMetrics sys = Resources.getSystem().getDisplayMetrics();
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        dm.density = sys.density;
        dm.densityDpi = sys.densityDpi;
        dm.scaledDensity = sys.scaledDensity;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static String getScreenInfo(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return "w:" + dm.widthPixels + ",h:" + dm.heightPixels + ",density:" + dm.density
                + ",dpi:" + dm.densityDpi + ",scaled:" + dm.scaledDensity;
    }
}
