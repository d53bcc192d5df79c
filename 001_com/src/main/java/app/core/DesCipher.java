/*
 * Wraps single-DES encryption and decryption from javax.crypto, building the key from key's bytes
 * through DESKeySpec, which needs at least 8 bytes and uses the first 8. Every method logs the
 * failure and returns null instead of throwing. The CBC pair take the IV from the first 8 UTF-8
 * bytes of key, so decryptDesCbc can rebuild it from the key alone. The other two leave mode and
 * padding to the provider's defaults for plain DES.
 */
package app.core;

import com.torbedor.iReader.tools.LOG;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DesCipher {

    public static byte[] encryptDesCbc(byte[] src, String key) {
        try {
            DESKeySpec dks = new DESKeySpec(key.getBytes());
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey securekey = keyFactory.generateSecret(dks);
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            // IvParameterSpec throws when key has fewer than 8 UTF-8 bytes, which ends in the null
            // return.
            IvParameterSpec param = new IvParameterSpec(key.getBytes("UTF-8"), 0, 8);
            cipher.init(Cipher.ENCRYPT_MODE, securekey, param);
            return cipher.doFinal(src);
        } catch (Throwable e) {
            LOG.e(e);
        }
        return null;
    }

    public static byte[] encryptDesRandomIv(byte[] src, String key) {
        try {
            SecureRandom sr = new SecureRandom();
            DESKeySpec dks = new DESKeySpec(key.getBytes());
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey securekey = keyFactory.generateSecret(dks);
            Cipher cipher = Cipher.getInstance("DES");
            // The SecureRandom is handed to init as its randomness source; no IvParameterSpec is
            // given here.
            cipher.init(Cipher.ENCRYPT_MODE, securekey, sr);
            return cipher.doFinal(src);
        } catch (Throwable e) {
            LOG.e(e);
        }
        return null;
    }

    public static byte[] encryptStringDesRandomIv(String src, String key) {
        try {
            SecureRandom sr = new SecureRandom();
            DESKeySpec dks = new DESKeySpec(key.getBytes());
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey securekey = keyFactory.generateSecret(dks);
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.ENCRYPT_MODE, securekey, sr);
            // Same steps as encryptDesRandomIv, except that the text is encoded as UTF-8 before
            // encryption.
            return cipher.doFinal(src.getBytes("UTF-8"));
        } catch (Throwable e) {
            LOG.e(e);
        }
        return null;
    }

    public static String decryptDesCbc(String src, String key) {
        try {
            DESKeySpec dks = new DESKeySpec(key.getBytes());
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey securekey = keyFactory.generateSecret(dks);
            IvParameterSpec param = new IvParameterSpec(key.getBytes("UTF-8"), 0, 8);
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, securekey, param);
            // src must be Base64 text that DesCipherBase64.decode accepts; the decrypted bytes are
            // read back as UTF-8. Only Exception is caught here, unlike the Throwable in the
            // encrypt methods.
            return new String(cipher.doFinal(DesCipherBase64.decode(src)), "UTF-8");
        } catch (Exception e) {
            LOG.e(e);
        }
        return null;
    }

}
