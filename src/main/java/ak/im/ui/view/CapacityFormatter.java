package ak.im.ui.view;

import android.app.Activity;
import android.os.Build;

import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Text for a storage size, and the window change that lets a swipe-back gesture show the screen
 * underneath.
 */
public class CapacityFormatter {
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    /** Bytes as text with one decimal in the largest fitting unit: 1536 gives "1.5 KB". */
    public static String getShowCapacity(long bytes) {
        double value = bytes;
        int unit = 0;
        while (Math.abs(value) >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        if (unit == 0) return bytes + " " + UNITS[0];
        return String.format(Locale.US, "%.1f %s", value, UNITS[unit]);
    }

    /**
     * Makes the activity's window translucent, so the activity below shows through while this one
     * is dragged away.
     */
    public static void convertActivityToTranslucent(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity.setTranslucent(true);
            return;
        }
        try {
            for (Method method : Activity.class.getDeclaredMethods()) {
                if ("convertToTranslucent".equals(method.getName())) {
                    method.setAccessible(true);
                    Object[] args = new Object[method.getParameterTypes().length];
                    method.invoke(activity, args);
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
