/*
 * Converts between density-independent units and pixels using the display metrics' density or
 * scaledDensity, and parses strings into booleans and numbers. Each unit conversion adds 0.5
 * before truncating to int, so it rounds to the nearest pixel for positive values. The parsers
 * return the caller's default, instead of throwing, for input that StringUtils.isNullOrEmpty
 * rejects or that cannot be parsed.
 */
package ak.im.utils;

import ak.application.AKApplication;

import ak.im.res.BroadcastHelper;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class ValueConvertUtils {


    /**
     * Scales by the screen density and rounds, e.g. 10dp at density 2.75 gives 27.5 + 0.5 = 28.0,
     * so 28. With a null context it truncates the dp value unchanged, as if density were 1.
     */
    public static int dip2px(float dpValue, Context context) {
        if (context == null){
            return (int)dpValue;
        }
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * density + 0.5f);
    }

    /**
     * Uses the application context, so a null appContext falls back to the unscaled value.
     */
    public static int dip2px(float dpValue) {

        return dip2px(dpValue, AKApplication.appContext);
    }

    /**
     * The context must be non-null. The float from applyDimension is truncated, not rounded: 10dp
     * at density 2.75 gives 27 here but 28 from dip2px.
     */
    public static int dipToPX(Context context, float dip)
    {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, metrics);
    }

    /**
     * Divides by density and rounds, e.g. 28px at density 2.75 gives 10.18 + 0.5, so 10. Resources
     * come from BroadcastHelper.get(), and there is no null fallback.
     */
    public static int px2dip(float pxValue) {
        final float scale = BroadcastHelper.get().getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    public static int sp2px(float spValue)
    {
        if (AKApplication.appContext == null) {
            return (int) spValue;
        }
        // scaledDensity includes the user's font-size setting, so the result changes with that
        // setting and not only with the screen.
        final float scale = AKApplication.appContext.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * scale + 0.5f);
    }

    public static int px2sp(float pxValue)
    {
        final float scale = BroadcastHelper.get().getResources().getDisplayMetrics().scaledDensity;
        return (int) (pxValue / scale + 0.5f);
    }


    public static boolean toBoolean(String value) {
        return toBoolean(value, false);
    }

    /**
     * Only "true" or "false" in any letter case, or exactly "1" or "0", are recognised. Text such
     * as "yes" or " true" returns the default.
     */
    public static boolean toBoolean(String value, boolean defaultValue) {
        if (StringUtils.isNullOrEmpty(value)) {
            return defaultValue;
        }
        if ("false".equalsIgnoreCase(value) || "0".equals(value)) {
            return false;
        } else if ("true".equalsIgnoreCase(value) || "1".equals(value)) {
            return true;
        }

        return defaultValue;
    }

    public static float toFloat(String value) {
        return toFloat(value, 0.0F);
    }

    public static float toFloat(String value, float defaultValue) {
        if (StringUtils.isNullOrEmpty(value)) {
            return defaultValue;
        }

        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static int toInt(String value) {
        return toInt(value, 0);
    }

    /**
     * Values outside the int range, such as "3000000000", and decimals such as "1.5" throw
     * NumberFormatException and yield the default.
     */
    public static int toInt(String value, int defaultValue) {
        if (StringUtils.isNullOrEmpty(value)) {
            return defaultValue;
        }

        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static long toLong(String value) {
        return toLong(value, 0L);
    }

    public static long toLong(String value, long defaultValue) {
        if (StringUtils.isNullOrEmpty(value)) {
            return defaultValue;
        }

        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static short toShort(String value) {
        return toShort(value, (short) 0);
    }

    /**
     * Values outside the short range, such as "40000", yield the default.
     */
    public static short toShort(String value, short defaultValue) {
        if (StringUtils.isNullOrEmpty(value)) {
            return defaultValue;
        }

        try {
            return Short.parseShort(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Gives "" for null or for whatever StringUtils.isNullOrEmpty treats as empty; otherwise gives
     * the object's own toString.
     */
    public static String toString(Object oValue) {
        if (StringUtils.isNullOrEmpty(oValue)) {
            return "";
        }

        return oValue.toString();
    }

    public static String toString(String value) {
        if (StringUtils.isNullOrEmpty(value)) {
            return "";
        }

        return value;
    }



}
