/*
 * True on Meizu devices: the display build string mentions Flyme, or the manufacturer is Meizu.
 */
package ak.im.utils;

import android.os.Build;

public class MeizuUtils {

    public static boolean isMeizuFlymeOS() {
        return Build.DISPLAY != null && Build.DISPLAY.toLowerCase().contains("flyme")
                || "meizu".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
