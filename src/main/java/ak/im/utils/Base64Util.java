package ak.im.utils;

import android.util.Base64;

/** Base64 of android.util.Base64; the flag-less forms use DEFAULT. */
public class Base64Util {

    public static byte[] decode(byte[] input) {
        return Base64.decode(input, Base64.DEFAULT);
    }

    public static byte[] decode(String input, int flags) {
        return Base64.decode(input, flags);
    }

    public static byte[] decode(String input) {
        return Base64.decode(input, Base64.DEFAULT);
    }

    public static String encodeBytes(byte[] input) {
        return Base64.encodeToString(input, Base64.NO_WRAP);
    }
}
