/*
 * Encrypts and decrypts with AES in CBC mode with PKCS5 padding. The key comes from a string's
 * bytes and the IV from the shared static ivParameter, which must be set before any call. encode
 * returns Base64 text without line breaks, and decode returns the raw plaintext bytes. decodeValue
 * reverses encode for strings and returns an empty string on any failure.
 */
package com.pingan.datalib.sec;

import android.annotation.SuppressLint;
import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES {

    public static final String ALGORITHM_AES = "AES/CBC/PKCS5Padding";

    /**
     * Shared by every call. Its bytes must be 16 long for AES-CBC, or cipher init throws.
     */
    public static String ivParameter;

    public static String encode(String key, String content) throws Exception {
        // The content string is converted with the platform default charset.
        return encode(key, content.getBytes());
    }

    @SuppressLint("NewApi")
    public static String encode(String key, byte[] content) throws Exception {
        try {
            // The key bytes must be 16, 24 or 32 long to form a valid AES key.
            SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance(ALGORITHM_AES);
            IvParameterSpec iv = new IvParameterSpec(ivParameter.getBytes());
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, iv);

            byte[] encryptedValue = cipher.doFinal(content);
            String encodeToString = Base64.encodeToString(encryptedValue, Base64.NO_WRAP);
            return encodeToString;
        } catch (Exception e) {
            // Any failure, including a null key or IV, is rethrown as a checked Exception with the
            // original as its cause.
            throw new Exception(e);
        }
    }

    public static byte[] decode(String key, byte[] content) throws Exception {
        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance(ALGORITHM_AES);
            IvParameterSpec iv = new IvParameterSpec(ivParameter.getBytes());
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, iv);
            byte[] encryptedValue = cipher.doFinal(content);
            return encryptedValue;
        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    @SuppressLint("NewApi")
    public static String decodeValue(String key, String value) {
        String result = "";
        try {
            // Base64.DEFAULT accepts input with or without line breaks, so it reads encode's
            // NO_WRAP output.
            byte[] decodeVal = decode(key, Base64.decode(value, Base64.DEFAULT));
            result = new String(decodeVal);
        } catch (Exception e) {
        }
        // Failures yield "", which callers cannot tell apart from an empty plaintext.
        return result;
    }
}
