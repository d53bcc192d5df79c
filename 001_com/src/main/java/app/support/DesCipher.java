package app.support;

import com.torbedor.iReader.tools.BASE64;
import com.torbedor.iReader.tools.LOG;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * DesCipher - DES 加解密工具
 *
 */
public class DesCipher {

 /**
  * decryptBase64 - 对加密后的base64字符串进行解密
  */
    public static String decryptBase64(String toDecode, String hmacKey) {
  try {
   // Create a DES key spec
   DESKeySpec keySpec = new DESKeySpec(hmacKey.getBytes());
   // Create a key factory
   SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
   // Create a secret key
   SecretKey key = keyFactory.generateSecret(keySpec);
   Cipher desCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
   // Create an initialiazation vector to use with CBC, you'll need to save
   // this
   IvParameterSpec ivSpec = new IvParameterSpec(hmacKey.getBytes("UTF-8"), 0, 8); // alternately could use byte
               // array
   // Initialize the cipher
   desCipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
   // Decrypt some data
   byte[] clearData = desCipher.doFinal(BASE64.decode(toDecode));
   return new String(clearData, "UTF-8");
  } catch (Exception e) {
   LOG.e(e);
  }
  return null;
 }

 /**
  * encryptString - DES加密
  */
 public static byte[] encryptString(String toEncrypt, String key) {
  try {
   SecureRandom sr = new SecureRandom();
   DESKeySpec dks = new DESKeySpec(key.getBytes());
   SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
   SecretKey securekey = keyFactory.generateSecret(dks);
   // Cipher对象实际完成加密操作
   Cipher cipher = Cipher.getInstance("DES");
   cipher.init(Cipher.ENCRYPT_MODE, securekey, sr);
   byte[] cipherByte = cipher.doFinal(toEncrypt.getBytes("UTF-8"));
   return cipherByte;
  } catch (Throwable e) {
   LOG.e(e);
  }
  return null;
 }

 /**
  * des 加密字节流
  */
 public static byte[] encryptBytes(byte[] toEncryptBytes, String key) {
  try {
   SecureRandom sr = new SecureRandom();
   DESKeySpec dks = new DESKeySpec(key.getBytes());
   SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
   SecretKey securekey = keyFactory.generateSecret(dks);
   Cipher cipher = Cipher.getInstance("DES");
   cipher.init(Cipher.ENCRYPT_MODE, securekey, sr);
   byte[] cipherByte = cipher.doFinal(toEncryptBytes);
   return cipherByte;
  } catch (Throwable e) {
   LOG.e(e);
  }
  return null;
 }

 /**
  * des 加密 带向量的字节流加密
  */
 public static byte[] encryptBytesCbc(byte[] toEncryptBytes, String key) {
  try {
   // Create a DES key spec
   DESKeySpec keySpec = new DESKeySpec(key.getBytes());
   // Create a key factory
   SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
   // Create a secret key
   SecretKey secretKey = keyFactory.generateSecret(keySpec);
   // Create a cipher
   Cipher desCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
   // Create an initialiazation vector to use with CBC, you'll need to save this
   IvParameterSpec ivSpec = new IvParameterSpec(key.getBytes("UTF-8"), 0, 8); // alternately could use byte array
   // Initialize the cipher
   desCipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
   // Encrypt some data
   byte[] encryptedData = desCipher.doFinal(toEncryptBytes);
   return encryptedData;
  } catch (Throwable e) {
      LOG.e(e);
  }
  return null;
 }

 
}
