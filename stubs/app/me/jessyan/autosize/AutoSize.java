/*
 * Stand-in for AndroidAutoSize's AutoSize (me.jessyan.autosize, not served on Maven Central),
 * which rescales screen density to a design width. This stand-in keeps the system density, so
 * layouts show at their plain dp sizes. Written from the callers in this project.
 */
package me.jessyan.autosize;

import android.app.Activity;
import android.content.Context;

public final class AutoSize {
    private AutoSize() {
    }

    /** Sets up the scaling for a secondary process. */
    public static void initCompatMultiProcess(Context context) {
        AutoSizeConfig.getInstance().init(context);
    }

    /** Applies the scaled density to the activity; the stand-in keeps the system density. */
    public static void autoConvertDensityOfGlobal(Activity activity) {
        AutoSizeConfig.getInstance().init(activity);
    }
}
