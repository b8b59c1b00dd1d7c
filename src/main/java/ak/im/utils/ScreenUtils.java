package ak.im.utils;

import ak.application.AKApplication;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.DisplayMetrics;
import android.util.Patterns;

import java.security.MessageDigest;
import java.util.regex.Pattern;

/** Screen sizes, and the patterns that make links of chat texts. */
public class ScreenUtils {
    /** Addresses that carry their scheme ("https://...", "ftp://..."). */
    public static final Pattern LINK_PATTERN = Pattern.compile("(?i)\\b(?:https?|ftp)://[\\w\\-.~:/?#\\[\\]@!$&'()*+,;=%]+");
    /** Web addresses without a scheme ("www.example.com/a"); linked with http://. */
    public static final Pattern WEB_PATTERN = Pattern.compile("(?i)(?<![\\w/@.])www\\.[\\w\\-]+(?:\\.[\\w\\-]+)+[\\w\\-.~:/?#\\[\\]@!$&'()*+,;=%]*");

    private static DisplayMetrics metrics() {
        return AKApplication.appContext.getResources().getDisplayMetrics();
    }

    public static int screenWidth() {
        return metrics().widthPixels;
    }

    public static int screenHeight() {
        return metrics().heightPixels;
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /** Width over height of the activity's screen. */
    public static double getRatioPixel(Activity activity) {
        DisplayMetrics dm = (activity != null ? activity.getResources() : AKApplication.appContext.getResources()).getDisplayMetrics();
        return dm.heightPixels == 0 ? 0 : (double) dm.widthPixels / dm.heightPixels;
    }

    /** Phone numbers in a text (linked with tel:). */
    public static Pattern getPattern() {
        return Patterns.PHONE;
    }

    /** The SHA-1 of the package's signing certificate as hex, or "" when it can't be read. */
    public static String getSignature(Context context, String packageName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (info.signatures == null || info.signatures.length == 0) return "";
            Signature s = info.signatures[0];
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(s.toByteArray());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) sb.append(String.format("%02X", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            Log.w("ScreenUtils", "no signature of " + packageName + ":" + e.getMessage());
            return "";
        }
    }
}
