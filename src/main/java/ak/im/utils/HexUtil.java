package ak.im.utils;

import java.nio.charset.StandardCharsets;

/** Hex text (two digits per byte, either case) to bytes and to UTF-8 text. */
public class HexUtil {

    public static byte[] hexString2Bytes(String hex) {
        if (hex == null) return null;
        int n = hex.length() / 2;
        byte[] out = new byte[n];
        for (int i = 0; i < n; i++) {
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }

    public static String hexToString(String hex) {
        byte[] bytes = hexString2Bytes(hex);
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }
}
