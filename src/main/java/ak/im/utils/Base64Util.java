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

    /** Throws IOException when input is not Base64. */
    public static byte[] decode(String input) throws java.io.IOException {
        try {
            return Base64.decode(input, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new java.io.IOException(e.getMessage(), e);
        }
    }

    public static String encodeBytes(byte[] input) {
        return Base64.encodeToString(input, Base64.NO_WRAP);
    }
}
