package ak.im.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** AES decryption of texts the server encrypted for the app. */
public class AesEcbCipher {

    /** AES/ECB/PKCS5Padding. */
    public static byte[] ecbModeDecryption(byte[] data, byte[] key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }

    private static byte[] base64(String s) {
        return Base64.decode(s.replace('-', '+').replace('_', '/'), Base64.DEFAULT);
    }

    /**
     * AES/GCM with a 128-bit tag. Data, key and nonce are Base64 (either alphabet); aad is the
     * associated text. Throws when the key or nonce is missing or the data does not authenticate.
     */
    public static String decryptGcm(String data, String key, String nonce, String aad) throws Exception {
        if (data == null || key == null || nonce == null) throw new IllegalArgumentException("no data, key or nonce");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(base64(key), "AES"), new GCMParameterSpec(128, base64(nonce)));
        if (aad != null) cipher.updateAAD(aad.getBytes(StandardCharsets.UTF_8));
        return new String(cipher.doFinal(base64(data)), StandardCharsets.UTF_8);
    }
}
