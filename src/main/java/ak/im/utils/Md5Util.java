/*
 * Turns strings (as UTF-8) or bytes into their MD5 digest as hex text.
 */
package ak.im.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** MD5 digests as 32 lower-case hex digits; a null input gives null. */
public class Md5Util {

    public static String MD5Encode(String text) {
        return text == null ? null : MD5Encode(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String MD5Encode(byte[] data) {
        if (data == null) return null;
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder sb = new StringBuilder(digest.length * 2);
            // "& 0xff" turns the signed byte into 0 to 255, so byte -1 gives "ff" and 5 gives
            // "05".
            for (byte b : digest) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform provides MD5.
            throw new IllegalStateException(e);
        }
    }
}
