/*
 * Encrypts and decrypts strings, byte arrays and files with AES, taking every key as a Base64
 * string. The CBC methods decode the key and use the same key bytes both as the secret key and as
 * the initialization vector, so decryption needs the exact key string used to encrypt. All of them
 * except decryptString pass the key through toAesKey first. The file methods stream through a
 * 1024-byte buffer and create the destination's directories and file first. getRandomKey produces
 * keys of the size these methods expect.
 */
package com.torbedor.iReader.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.core.KeyLengthPadder;

public class AESUtil {
    private static final int BUFFER_SIZE = 1024;
    /**
     * 128 bits gives a 16-byte key, which is also the length the CBC methods need, because they
     * reuse the key as the 16-byte AES IV.
     */
    private static final int KEY_SIZE = 128;
    private static final String CIPHER_CBC_PKCS7 = "AES/CBC/PKCS7Padding";
    private static final String AES_ALGORITHM = "AES";

    /**
     * Decrypts srcFilePath into destFilePath, overwriting any existing content. Returns false when
     * the source is missing or is not a regular file, and also returns false after logging any
     * exception instead of throwing it.
     */
    public static boolean decryptFile(String base64Key, String srcFilePath, String destFilePath) {
        FileInputStream input = null;
        FileOutputStream output = null;
        try {
            File srcFile = new File(srcFilePath);
            File destFile = new File(destFilePath);
            if (!srcFile.exists() || !srcFile.isFile()) return false;

            // Ensure destination directory and file exist
            File parent = destFile.getParentFile();
            if (!parent.exists()) {
                parent.mkdirs();
            }
            destFile.createNewFile();

            input = new FileInputStream(srcFile);
            output = new FileOutputStream(destFile);

            byte[] raw = BASE64.decode(base64Key);
            byte[] keyData = toAesKey(raw).getEncoded();
            SecretKeySpec keySpec = new SecretKeySpec(keyData, AES_ALGORITHM);
            // The key bytes double as the IV, so the decoded key must be 16 bytes; with any other
            // AES key length cipher.init throws, which ends in the catch blocks and a false
            // result.
            IvParameterSpec ivSpec = new IvParameterSpec(keyData);

            Cipher cipher = Cipher.getInstance(CIPHER_CBC_PKCS7);
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, keySpec, ivSpec);

            CipherOutputStream cos = new CipherOutputStream(output, cipher);
            byte[] buffer = new byte[BUFFER_SIZE];
            int len;
            while ((len = input.read(buffer)) != -1) {
                cos.write(buffer, 0, len);
                cos.flush();
            }

            // Closing cos runs the cipher's final step, which removes the padding and writes the
            // last block, so it must come before output is closed.
            cos.close();
            output.close();
            input.close();
            return true;
        } catch (FileNotFoundException fnfe) {
            LOG.e(fnfe);
        } catch (IOException ioe) {
            LOG.e(ioe);
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            // The streams are closed again here so they are also released on the failure paths;
            // each close has its own try so that one failing close does not skip the other.
            try {
                input.close();
            } catch (Exception e) {
                LOG.e(e);
            }
            try {
                output.close();
            } catch (Exception e) {
                LOG.e(e);
            }
        }
        return false;
    }

    /**
     * Encrypts the UTF-8 bytes of plainText and returns the cipher text Base64-encoded;
     * decryptString reverses it. PKCS7 padding rounds the length up to the next multiple of 16,
     * e.g. 5 bytes become 16 and 16 bytes become 32.
     */
    public static String encryptString(String plainText, String base64Key) throws Exception {
        byte[] inputBytes = plainText.getBytes("UTF-8");
        byte[] raw = BASE64.decode(base64Key);
        byte[] encodedKey = toAesKey(raw).getEncoded();
        SecretKeySpec keySpec = new SecretKeySpec(encodedKey, AES_ALGORITHM);
        IvParameterSpec ivSpec = new IvParameterSpec(encodedKey);
        Cipher cipher = Cipher.getInstance(CIPHER_CBC_PKCS7);
        // Mode 1 is Cipher.ENCRYPT_MODE.
        cipher.init(1, keySpec, ivSpec);
        byte[] encrypted = cipher.doFinal(inputBytes);
        return BASE64.encode(encrypted);
    }

    /**
     * Same steps as encryptString, but it works on raw bytes and does not Base64-encode the
     * output; decryptBytes is its inverse.
     */
    public static byte[] encryptBytes(byte[] inputBytes, String key) throws Exception {
        byte[] raw = BASE64.decode(key);
        byte[] encodedKey = toAesKey(raw).getEncoded();
        SecretKeySpec keySpec = new SecretKeySpec(encodedKey, AES_ALGORITHM);
        IvParameterSpec ivSpec = new IvParameterSpec(encodedKey);
        Cipher cipher = Cipher.getInstance(CIPHER_CBC_PKCS7);
        cipher.init(1, keySpec, ivSpec);
        return cipher.doFinal(inputBytes);
    }

    /**
     * A wrong key or damaged input shows up as an exception thrown from doFinal, such as a padding
     * error.
     */
    public static byte[] decryptBytes(byte[] inputBytes, String key) throws Exception {
        byte[] raw = BASE64.decode(key);
        byte[] encodedKey = toAesKey(raw).getEncoded();
        SecretKeySpec keySpec = new SecretKeySpec(encodedKey, AES_ALGORITHM);
        IvParameterSpec ivSpec = new IvParameterSpec(encodedKey);
        Cipher cipher = Cipher.getInstance(CIPHER_CBC_PKCS7);
        cipher.init(2, keySpec, ivSpec);
        return cipher.doFinal(inputBytes);
    }

    /**
     * Encrypts srcFilePath into destFilePath. Unlike decryptFile, it lets exceptions propagate,
     * and it returns false only for a missing or non-file source.
     */
    public static boolean encryptFile(String base64Key, String srcFilePath, String destFilePath) throws Exception {
        File srcFile = new File(srcFilePath);
        File destFile = new File(destFilePath);
        if (!srcFile.exists() || !srcFile.isFile()) return false;

        File parent = destFile.getParentFile();
        if (!parent.exists()) {
            parent.mkdirs();
        }
        destFile.createNewFile();

        // Opened before the try, so a failure here propagates without reaching the finally block.
        InputStream input = new FileInputStream(srcFile);
        OutputStream output = null;
        try {
        output = new FileOutputStream(destFile);

        byte[] raw = BASE64.decode(base64Key);
        byte[] keyData = toAesKey(raw).getEncoded();
        SecretKeySpec keySpec = new SecretKeySpec(keyData, AES_ALGORITHM);
        IvParameterSpec ivSpec = new IvParameterSpec(keyData);

        Cipher cipher = Cipher.getInstance(CIPHER_CBC_PKCS7);
        cipher.init(1, keySpec, ivSpec);

        // Encryption happens while reading: cis returns cipher text, and the reads at end of
        // stream also deliver the final padded block.
        CipherInputStream cis = new CipherInputStream(input, cipher);
        byte[] buffer = new byte[BUFFER_SIZE];
        int len;
        while ((len = cis.read(buffer)) != -1) {
            output.write(buffer, 0, len);
            output.flush();
        }

        output.close();
        cis.close();
        input.close();
        return true;
        } finally {
            FILE.close(output);
            FILE.close(input);
        }
    }

    /**
     * Runs the bytes of input, in the platform default charset, through KeyLengthPadder.transform
     * with length 16 and Base64-encodes the result. Returns null after logging any exception.
     */
    public static String hashToBase64(String input) {
        try {
            byte[] hashBytes = KeyLengthPadder.transform(input.getBytes(), 16);
            return BASE64.encode(hashBytes);
        } catch (Exception e) {
            LOG.e(e);
        }
        return null;
    }

    /**
     * Wraps the raw bytes in a SecretKeySpec; callers take getEncoded() back out, so the bytes are
     * used as given.
     */
    private static Key toAesKey(byte[] keyBytes) throws Exception {
        return new SecretKeySpec(keyBytes, AES_ALGORITHM);
    }

    /**
     * Returns a new 128-bit AES key, Base64-encoded. If AES is unavailable, it logs the error and
     * falls back to hashToBase64 of a fixed string.
     */
    public static String getRandomKey() {
        try {
            KeyGenerator keyGen = KeyGenerator.getInstance(AES_ALGORITHM);
            keyGen.init(KEY_SIZE);
            SecretKey secretKey = keyGen.generateKey();
            byte[] encodedKey = secretKey.getEncoded();
            return BASE64.encode(encodedKey);
        } catch (NoSuchAlgorithmException nsae) {
            LOG.e(nsae);
            return hashToBase64("dddddddd");
        }
    }

    /**
     * Decrypts with the provider's default mode and padding for plain "AES" and no IV. The key
     * still goes through toAesKey, as in the other methods.
     */
    public static byte[] decryptBytesEcb(byte[] inputBytes, String key) throws Exception {
        byte[] raw = BASE64.decode(key);
        byte[] encodedKey = toAesKey(raw).getEncoded();
        SecretKeySpec keySpec = new SecretKeySpec(encodedKey, AES_ALGORITHM);
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(2, keySpec);
        return cipher.doFinal(inputBytes);
    }

    /**
     * Inverse of encryptString: it decodes both Base64 arguments, uses the key bytes directly as
     * both key and IV, and builds the result with the platform default charset. Any failure, such
     * as a key that is not 16 bytes or a padding error, is logged and returns null.
     */
    public static String decryptString(String base64Input, String base64Key) throws Exception {
        try {
            byte[] inputBytes = BASE64.decode(base64Input);
            Cipher cipher = Cipher.getInstance(CIPHER_CBC_PKCS7);
            byte[] keyBytes = BASE64.decode(base64Key);
            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, AES_ALGORITHM);
            IvParameterSpec ivSpec = new IvParameterSpec(keyBytes);
            cipher.init(2, keySpec, ivSpec);
            byte[] decrypted = cipher.doFinal(inputBytes);
            return new String(decrypted);
        } catch (Exception e) {
            LOG.e(e);
            return null;
        }
    }
}
