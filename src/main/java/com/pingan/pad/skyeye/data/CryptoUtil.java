package com.pingan.pad.skyeye.data;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts or decrypts a string with AES.
 */
public final class CryptoUtil {

    private static final String transformation = new String(Base64.decode("QUVTL0NCQy9QS0NTN1BhZGRpbmc=", Base64.NO_WRAP));

    /**
     * Fixed initialization vector used for every encryption and decryption.
     */
    private static final byte[] iv = Base64.decode("AAAAAAAAAAAAAAAAAAAAAA==", Base64.NO_WRAP);

    /**
     * @param  plaintext the string to encode.
     * @return           the encrypted string as base64, or null on failure.
     */
    public static String encrypt(String plaintext) {
        try {
            return Base64.encodeToString(encryptBytes(getCachedKey(SdkConfig.getAppId(SdkConfig.appContext)), iv, plaintext.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Throwable throwable) {
            Logger.logThrowable(throwable);
            return null;
        }
    }

    /**
     * @param  key        the secret key.
     * @param  iv         the initialisation vector.
     * @param  plaintext  the plain text to encrypt.
     * @return            the encrypted bytes.
     */
    private static byte[] encryptBytes(SecretKeySpec key, byte[] iv, byte[] plaintext) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        return cipher.doFinal(plaintext);
    }

    /**
     * @param  base64 the base64 encoded cipher text to decrypt.
     * @return        the plain text.
     */
    public static String decrypt(String base64) {
        try {
        	SecretKeySpec key;
        	String encode64Key = SkyEyePrefs.getLongtimeString();
            if(encode64Key==null){
            	key = getCachedKey(SdkConfig.getAppId(SdkConfig.appContext));
            }else{
            	key = new SecretKeySpec(Base64.decode(encode64Key, Base64.NO_WRAP),"AES");
            }
            byte[] cipherText = Base64.decode(base64, Base64.NO_WRAP);
            byte[] plaintext = decryptBytes(key, iv, cipherText);
            return new String(plaintext, "UTF-8");
        } catch (Throwable throwable) {
            Logger.logThrowable(throwable);
            return null;
        }
    }

    /**
     * @param  key        the secret key.
     * @param  iv         the initialisation vector.
     * @param  cipherText the cipher text to decrypt.
     * @return            the plain text bytes.
     */
    private static byte[] decryptBytes(SecretKeySpec key, byte[] iv, byte[] cipherText) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
        return cipher.doFinal(cipherText);
    }

    /**
     * Use SHA-256 to create an AES key by hashing a string.
     *
     * @param  secret     the secret key source.
     * @return            the secret key.
     */
    private static SecretKeySpec deriveKey(String secret) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] bytes = secret.getBytes("UTF-8");
        digest.update(bytes, 0, bytes.length);
        byte[] key = digest.digest();
        return new SecretKeySpec(key, "AES");
    }

    /**
     * Lazily initialized cached key to prevent excessive rehashes.
     */
    private static SecretKeySpec cachedKey;

    /**
     * @param  secret            the secret key.
     * @return                   the cached key or derive it if the cache is not initialized.
     */
    private static SecretKeySpec getCachedKey(String secret) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        if (cachedKey == null) {
            cachedKey = deriveKey(secret);
        }
        return cachedKey;
    }
}
