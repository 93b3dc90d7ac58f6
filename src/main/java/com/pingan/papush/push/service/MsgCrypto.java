package com.pingan.papush.push.service;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The socket payload's encryption ("aes" in the handshake): AES/CBC/PKCS5Padding with the MD5 of
 * the key string (the device id) as key; the 16-byte IV leads the encrypted bytes.
 */
public class MsgCrypto {

    private static final String MODE = "AES/CBC/PKCS5Padding";

    public static byte[] encrypt(String key, byte[] data) throws GeneralSecurityException {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(MODE);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new IvParameterSpec(iv));
        byte[] body = cipher.doFinal(data);
        byte[] out = Arrays.copyOf(iv, iv.length + body.length);
        System.arraycopy(body, 0, out, iv.length, body.length);
        return out;
    }

    public static byte[] decrypt(String key, byte[] data) throws GeneralSecurityException {
        if (data == null || data.length < 16) {
            throw new GeneralSecurityException("no iv");
        }
        Cipher cipher = Cipher.getInstance(MODE);
        cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new IvParameterSpec(data, 0, 16));
        return cipher.doFinal(data, 16, data.length - 16);
    }

    private static SecretKeySpec secretKey(String key) throws GeneralSecurityException {
        try {
            return new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8")), "AES");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new GeneralSecurityException(e);
        }
    }

    /**
     * The code's encoded constants stay as written: no decoder for them ships here, so the
     * string comes back unchanged.
     */
    public static String decodeString(String encoded) {
        return encoded;
    }
}
