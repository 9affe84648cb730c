/*
 * Encrypts and decrypts strings with DESede in ECB mode and a fixed key. Output is Base64. ECB
 * uses no IV, so the same text always gives the same Base64 string.
 */
package app.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 3DES with the app's own fixed key, as Base64 text. Any failure, including null input, gives "".
 */
public class TripleDesCipher {
    /**
     * DESede takes a 24-byte key, and this ASCII string is exactly 24 bytes.
     */
    private static final byte[] KEY = "app-domain-store-key-001".getBytes(StandardCharsets.UTF_8);

    public static String encrypt(String text) {
        try {
            return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return "";
        }
    }

    public static String decrypt(String text) {
        try {
            // Bad Base64, a wrong length or bad padding all throw inside the try, and the method
            // returns "".
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    private static Cipher cipher(int mode) throws Exception {
        // A new Cipher is made per call, because a Cipher object is not shared between callers
        // here.
        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(KEY, "DESede"));
        return cipher;
    }
}
