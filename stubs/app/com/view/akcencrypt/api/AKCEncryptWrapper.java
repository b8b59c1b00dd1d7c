/*
 * Stand-in for the AKC encryption library's AKCEncryptWrapper (com.view.akcencrypt.api, native
 * code with no public artifact): derives a file key from a seed. NativeHKDF is HKDF (RFC 5869)
 * with HMAC-SHA256, an all-zero salt and no info, done with the JDK's crypto; totalLen() is the
 * length of the key material of one file: a 32-byte AES-256 key followed by a 16-byte IV.
 * Written from the callers in this project.
 */
package com.view.akcencrypt.api;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class AKCEncryptWrapper {
    private static final String HMAC = "HmacSHA256";
    private static final int HASH_LEN = 32;
    private static final AKCEncryptWrapper INSTANCE = new AKCEncryptWrapper();

    private AKCEncryptWrapper() {
    }

    public static AKCEncryptWrapper getInstance() {
        return INSTANCE;
    }

    /** Bytes of key material for one file: key (32) + IV (16). */
    public int totalLen() {
        return 32 + 16;
    }

    /** HKDF-SHA256 of seed into length bytes. */
    public byte[] NativeHKDF(byte[] seed, int length) {
        if (seed == null || length <= 0 || length > 255 * HASH_LEN) {
            throw new IllegalArgumentException("bad HKDF input");
        }
        try {
            // extract: PRK = HMAC(salt = zeros, seed)
            Mac mac = Mac.getInstance(HMAC);
            mac.init(new SecretKeySpec(new byte[HASH_LEN], HMAC));
            byte[] prk = mac.doFinal(seed);
            // expand: T(i) = HMAC(PRK, T(i-1) | i), output T(1) | T(2) | ... cut to length
            mac.init(new SecretKeySpec(prk, HMAC));
            ByteArrayOutputStream out = new ByteArrayOutputStream(length);
            byte[] t = new byte[0];
            for (int i = 1; out.size() < length; i++) {
                mac.update(t);
                mac.update((byte) i);
                t = mac.doFinal();
                out.write(t, 0, Math.min(t.length, length - out.size()));
            }
            return out.toByteArray();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("HmacSHA256 is not available", e);
        }
    }
}
