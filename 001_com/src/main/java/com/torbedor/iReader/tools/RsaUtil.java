/*
 * Wraps RSA encryption, decryption and SHA1-with-RSA signing over Base64 text. Keys arrive as
 * Base64 strings: public keys in X.509 encoding, loaded by loadPublicKey, and private keys in
 * PKCS#8 encoding. Text is converted with UTF-8 on both sides. encrypt, decryptByPublicKey and
 * decrypt all take their cipher transformation from Util.getCipherTransformation, and every public
 * method catches all exceptions, logs them, and reports failure as null or false.
 */
package com.torbedor.iReader.tools;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RsaUtil {

    public static final String SIGN_ALGORITHM = "SHA1WithRSA";

    /**
     * RSA加密
     *
     * @param content 加密内容
     * @param key     RSA_PUBLIC_KEY
     */
    public static String encrypt(String content, String key) {
        String cryContent = null;
        try {
            // The key must be Base64 of an X.509 SubjectPublicKeyInfo; anything else fails in
            // generatePublic and encrypt returns null.
            PublicKey keyObj = loadPublicKey(RSA_ALGORITHM, key);
            Cipher cipher = Cipher.getInstance(Util.getCipherTransformation());
            cipher.init(Cipher.ENCRYPT_MODE, keyObj);
            // A single doFinal call means the UTF-8 bytes must fit in one RSA block for the key
            // size and padding; longer content throws and encrypt returns null.
            byte[] dataBytes = cipher.doFinal(content.getBytes(CHARSET));
            // 加密后的字符串
            cryContent = new String(BASE64.encode(dataBytes));
        } catch (Exception e) {
            LOG.e(e);
        }
        return cryContent;
    }

    /**
     * 算法默认为RSA*
     *
     * @param algorithm       算法
     * @param base64PublicKey 公钥
     */
    private static PublicKey loadPublicKey(String algorithm, String base64PublicKey) throws Exception {
        byte[] keyBytes;
        // 解码由base64编码的公钥
        keyBytes = BASE64.decode(base64PublicKey);
        // X509EncodedKeySpec expects the DER public key bytes produced by the Base64 decode above.
        X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance(algorithm);
        return keyFactory.generatePublic(x509KeySpec);
    }

    /**
     * RSA签名
     *
     * @param content    待签名数据
     * @param privateKey 私钥
     *
     */
    public static String sign(String content, String privateKey) {
        try {
            // The private key string must be Base64 of a PKCS#8 encoded RSA key.
            PKCS8EncodedKeySpec priPKCS8 = new PKCS8EncodedKeySpec(BASE64.decode(privateKey));
            KeyFactory keyf = KeyFactory.getInstance("RSA");
            PrivateKey priKey = keyf.generatePrivate(priPKCS8);

            Signature signature = Signature.getInstance(SIGN_ALGORITHM);

            signature.initSign(priKey);
            signature.update(content.getBytes(RsaUtil.CHARSET));
            byte[] signed = signature.sign();

            // Returns the raw signature bytes as Base64 text; the null below means signing failed.
            return BASE64.encode(signed);
        } catch (Exception e) {
            LOG.e(e);
        }

        return null;
    }

    /**
     * RSA验签名检查
     *
     * @param content   待签名数据
     * @param sign      签名值
     * @param publicKey 公钥
     */
    public static boolean verify(String content, String sign, String publicKey) {
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            byte[] encodedKey = BASE64.decode(publicKey);
            PublicKey pubKey = keyFactory.generatePublic(new X509EncodedKeySpec(encodedKey));

            java.security.Signature signature = java.security.Signature
                    .getInstance(RsaUtil.SIGN_ALGORITHM);

            signature.initVerify(pubKey);
            // Content must be encoded with the same charset as in sign, or the hashes differ and
            // verification fails.
            signature.update(content.getBytes(RsaUtil.CHARSET));

            boolean bverify = signature.verify(BASE64.decode(sign));
            return bverify;

        } catch (Exception e) {
            LOG.e(e);
        }

        // A malformed key or Base64 signature also lands here, so false does not tell a bad
        // signature from bad input.
        return false;
    }

    private static final String RSA_ALGORITHM = "RSA";

    private static final String CHARSET = "UTF-8";

    /**
     * Takes raw ciphertext bytes, not Base64, and decrypts with a public key, so it pairs with
     * data encrypted under the matching private key.
     */
    public static String decryptByPublicKey(byte[] cryByte, String key) {


        String content = null;

        try {
            PublicKey keyObj = loadPublicKey(RSA_ALGORITHM, key);
            Cipher cipher = Cipher.getInstance(Util.getCipherTransformation());
            cipher.init(Cipher.DECRYPT_MODE, keyObj);
            // Plaintext bytes are decoded as UTF-8, matching the charset encrypt uses.
            content = new String(cipher.doFinal(cryByte), CHARSET);
        } catch (Exception e) {
            LOG.e(e);
        }
        return content;


    }

    /**
     * RSA解密
     *
     * @param cryContent 待解密内容，base64编码
     * @param key        RSA_PRIVATE_KEY
     */
    public static String decrypt(String cryContent, String key) {
        String content = null;

        try {
            // Both the ciphertext and the key are Base64 text here, unlike decryptByPublicKey,
            // which takes raw bytes.
            byte[] cryByte = BASE64.decode(cryContent);
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(BASE64.decode(key));

            KeyFactory keyFactory = KeyFactory.getInstance(RSA_ALGORITHM);
            PrivateKey keyObj = keyFactory.generatePrivate(keySpec);
            Cipher cipher = Cipher.getInstance(Util.getCipherTransformation());
            cipher.init(Cipher.DECRYPT_MODE, keyObj);
            content = new String(cipher.doFinal(cryByte), CHARSET);
        } catch (Exception e) {
            LOG.e(e);
        }
        // null means some step failed, including a wrong key or a padding mismatch.
        return content;

    }
}
