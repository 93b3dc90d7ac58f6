/*
 * Checks that a push message's title and content were signed by the server. The stored server key
 * is Base64-decoded, decrypted with MsgCrypto under CRYPT_KEY, Base64-decoded again and read as an
 * X.509 RSA public key. That key then verifies the Base64 "dna" signature over title + content +
 * app secret. Any exception makes either method return false.
 */
package com.pingan.papush.push.service;

import android.content.Context;
import android.util.Base64;

import com.pingan.papush.push.entity.PushKeyProvider;
import com.pingan.papush.push.util.PushUtil;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONObject;

public class PushVerifier {
    /**
     * The algorithm name is stored encoded and decoded once, when the class loads, through
     * MsgCrypto.decodeString.
     */
    public static final String SIGN_ALGORITHM = MsgCrypto.decodeString("TUQ1d2l0aFJTQQ==");

    public static String CRYPT_KEY = MsgCrypto.decodeString("bXB1c2gyMDE1MTIwOQ==");

    /**
     * 验证消息内容签名
     *
     * @param data 待验证的数据
     * @param sign Base64编码的签名
     */
    public static boolean verifySignature(Context context, String data, String sign) {
        try {
            PublicKey publicKey = null;
            // The stored key has two layers: Base64 over encrypted bytes, and once decrypted, a
            // Base64 string of the DER public key.
            byte[] encodedKey = Base64.decode(PushKeyProvider.getServerKey(context), Base64.DEFAULT);
            byte[] decodedKey = MsgCrypto.decrypt(CRYPT_KEY, encodedKey);
            String key = new String(decodedKey);

            KeyFactory keyFactory = KeyFactory.getInstance("RSA");

            byte[] decodeBase64Key = Base64.decode(key, Base64.DEFAULT);
            X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(decodeBase64Key);
            publicKey = keyFactory.generatePublic(x509KeySpec);

            byte[] signatureBytes = Base64.decode(sign, Base64.DEFAULT);

            Signature signature = Signature.getInstance(SIGN_ALGORITHM);
            signature.initVerify(publicKey);
            // getBytes uses the platform default charset, so the signer must have encoded the same
            // text the same way for verification to match.
            signature.update(data.getBytes());

            return signature.verify(signatureBytes);
        } catch (Exception e) {

        }
        // Every parse, key or signature error ends up here, so a bad key or a malformed signature
        // reads as a failed check.
        return false;
    }

    public static boolean verifyMessage(Context context, String content) {
        try {
            JSONObject jsonObject = new JSONObject(content);
            // optString turns a missing field into an empty string. A missing dna therefore
            // reaches verifySignature as an empty signature and does not pass.
            String title = jsonObject.optString("title");
            String message = jsonObject.optString("content");
            String sign = jsonObject.optString("dna");

            String appKey = PushUtil.getAppSecret(context);

            // The three parts are joined in this order with no separator, and the signer must have
            // used the same layout.
            String data = title + message + appKey;

            return verifySignature(context, data, sign);
        } catch (Exception e) {

        }
        return false;
    }
}
