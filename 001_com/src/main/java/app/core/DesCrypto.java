/*
 * DES helpers that build the key from the first eight bytes of a string and encrypt or decrypt
 * with it. Any caught failure is logged and the method returns null. encrypt and decrypt both use
 * CBC with PKCS5 padding and take the IV from the same key string, so they form a pair. encrypt
 * returns raw bytes while decrypt expects Base64 text, so the caller must Base64-encode between
 * them. The two random variants use the provider's default DES transformation and pass a fresh
 * SecureRandom to init.
 */
package app.core;

import com.torbedor.iReader.tools.BASE64;
import com.torbedor.iReader.tools.LOG;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DesCrypto
{
    public static byte[] encrypt(byte[] srcData, String szKey)
    {
        try
        {
            DESKeySpec dks = new DESKeySpec(szKey.getBytes());
            // 创建一个密匙工厂
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey securekey = keyFactory.generateSecret(dks);

            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            // The IV is the whole UTF-8 key byte array, and DES in CBC mode needs an IV of exactly
            // eight bytes. A key that is not exactly eight UTF-8 bytes makes init throw, and the
            // method returns null.
            IvParameterSpec IvParameters = new IvParameterSpec(szKey.getBytes("UTF-8"));  
            cipher.init(Cipher.ENCRYPT_MODE, securekey, IvParameters);

            return cipher.doFinal(srcData);
        }
        catch (Throwable e)
        {
            LOG.e(e);
        }
        return null;
    }
    
    public static byte[] encryptWithRandomIv(byte[] srcData, String szKey)
    {
        try
        {
            SecureRandom sr = new SecureRandom();
            // 从原始密匙数据创建DESKeySpec对象
            DESKeySpec dks = new DESKeySpec(szKey.getBytes());
            // 创建一个密匙工厂，然后用它把DESKeySpec转换成
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            // 一个SecretKey对象
            SecretKey securekey = keyFactory.generateSecret(dks);
            // Cipher对象实际完成加密操作
            Cipher cipher = Cipher.getInstance("DES");

            cipher.init(Cipher.ENCRYPT_MODE, securekey, sr);

            return cipher.doFinal(srcData);
        }
        catch (Throwable e)
        {
        	LOG.e(e);
        }
        return null;
    }
    
    public static byte[] encryptStringWithRandomIv(String srcData, String szKey)
    {
        try
        {
            SecureRandom sr = new SecureRandom();
            DESKeySpec dks = new DESKeySpec(szKey.getBytes());
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey securekey = keyFactory.generateSecret(dks);
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.ENCRYPT_MODE, securekey, sr);
            // Unlike encryptWithRandomIv, the plaintext arrives as a string and is converted to
            // UTF-8 bytes before encryption.
            return cipher.doFinal(srcData.getBytes("UTF-8"));
        }
        catch (Throwable e)
        {
        	LOG.e(e);
        }
        return null;
    }
    
    public static String decrypt(String srcData, String szKey)
    {
        try
        {
            DESKeySpec dks = new DESKeySpec(szKey.getBytes());
         // 创建一个密匙工厂
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey securekey = keyFactory.generateSecret(dks);

            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            IvParameterSpec IvParameters = new IvParameterSpec(szKey.getBytes("UTF-8"));  
            cipher.init(Cipher.DECRYPT_MODE, securekey, IvParameters);
            // The input is Base64 text, which is decoded, decrypted and read back as UTF-8. Only
            // Exception is caught here, so an Error still propagates to the caller.
            return new String(cipher.doFinal(BASE64.decode(srcData)), "UTF-8");
        }
        catch (Exception e)
        {
        	LOG.e(e);
        }
        return null;
    }
}
