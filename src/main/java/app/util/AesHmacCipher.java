/*
 * Encrypts and decrypts text as one Base64 string holding a random 16-byte IV, the AES-CBC
 * ciphertext and a 32-byte HMAC-SHA256 tag over IV plus ciphertext. The cipher key and the MAC key
 * are SHA-256 digests of "enc" or "mac" joined to LoadingDialog.getKey(), so the two keys differ
 * though they come from one value. decrypt checks the tag before it decrypts.
 */
package app.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.loading.LoadingDialog;

/**
 * Request and response body cipher: AES-CBC with an HMAC-SHA256 over IV and ciphertext, as Base64
 * text. Keys come from LoadingDialog.getKey(), whatever it yields.
 */
public class AesHmacCipher {

    /**
     * Each call draws a fresh IV, so the same text encrypts differently every time. Example: "hi"
     * pads to one 16-byte block, giving 16 + 16 + 32 = 64 bytes, which Base64 writes as 88
     * characters.
     */
    public static String encrypt(String text) throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key("enc"), "AES"), new IvParameterSpec(iv));
        byte[] body = concat(iv, cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        return Base64.getEncoder().encodeToString(concat(body, mac(body)));
    }

    /**
     * Returns "" for null, tampered or otherwise unreadable text.
     */
    public static String decrypt(String text) {
        try {
            byte[] all = Base64.getDecoder().decode(text);
            // Decoded input under 32 bytes gives a negative length here and throws into the catch.
            // The body must hold the IV and at least one block, so 32 bytes is the least that
            // reaches decryption.
            byte[] body = Arrays.copyOf(all, all.length - 32);
            if (body.length < 32 || !MessageDigest.isEqual(mac(body), Arrays.copyOfRange(all, body.length, all.length))) {
                return "";
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The IV is the first 16 bytes of the body, and the ciphertext is the rest.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key("enc"), "AES"), new IvParameterSpec(body, 0, 16));
            return new String(cipher.doFinal(body, 16, body.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The hidden constants stay hidden: their text is handed back as it is.
     */
    public static String decodeBase64(String text) {
        return text;
    }

    private static byte[] key(String purpose) throws Exception {
        // SHA-256 yields 32 bytes, so AES runs with a 256-bit key.
        return MessageDigest.getInstance("SHA-256").digest((purpose + LoadingDialog.getKey()).getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] mac(byte[] body) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key("mac"), "HmacSHA256"));
        return mac.doFinal(body);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
