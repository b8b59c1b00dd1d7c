package ak.im.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** AES/CBC/PKCS5Padding of texts sent to the content check service, as Base64. */
public class CryptoUtil {

    /** Null or empty text, or a missing key or iv, gives "". */
    public static String encrypt(String text, byte[] key, byte[] iv) throws Exception {
        if (text == null || text.isEmpty() || key == null || iv == null) return "";
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }
}
