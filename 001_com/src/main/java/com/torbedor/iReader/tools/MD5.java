/*
 * Computes MD5 digests of strings, byte arrays, streams and files, and converts between raw bytes
 * and hex text. The variants differ in output: getMD5, getString and md5(String) give lowercase
 * hex, while byteArrayToHex, paramMD5 and bytesToHex give uppercase, and getMD5Bytes and md5(File)
 * return raw bytes. Failures become "", null or a LOG entry depending on the method, not an
 * exception. Strings are hashed through getBytes with the platform default charset, so the same
 * text can hash differently where that default differs.
 */
package com.torbedor.iReader.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import app.core.StringUtil;

public class MD5 {

    /**
     * 获取字符串的md5（小写十六进制），空字符串返回""
     */
    public static String getMD5(String srcString) {
        // Null and empty input both return "" before any hashing.
        if (StringUtil.isEmpty(srcString)) {
            return "";
        }

        MessageDigest md = null;

        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return "";
        }

        md.update(srcString.getBytes());
        byte[] b = md.digest();
        return getString(b);
    }

    /**
     * 获取字符串的md5原始字节
     */
    public static byte[] getMD5Bytes(String srcString) {
        // Unlike getMD5, only null is rejected here; an empty string is still hashed.
        if (srcString == null) {
            return null;
        }

        MessageDigest md = null;

        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }

        md.update(srcString.getBytes());
        return md.digest();
    }

    public static String byteArrayToHex(byte[] ba) {
        char[] hexDigits =
                {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E',
                        'F'};
        char[] buf = new char[ba.length * 2];
        int j = 0;
        for (byte b : ba) {
            // b is promoted to int with sign extension, so the mask keeps only the high nibble:
            // byte 0xAB (-85) becomes int 0xFFFFFFAB, >>> 4 gives 0x0FFFFFFA, and & 0xf leaves
            // 0xA, written as 'A'; the low nibble 0xB gives 'B'.
            int h = (b >>> 4) & 0xf;
            int k = b & 0xf;
            buf[j++] = hexDigits[h];
            buf[j++] = hexDigits[k];
        }
        return new String(buf);
    }

    public static String fileMD5(InputStream in) {
        DigestInputStream din = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            din = new DigestInputStream(in, digest);

            int bufferSize = 1024 * 256;
            byte[] buffer = new byte[bufferSize];

            // read all file content
            while (din.read(buffer) > 0) {
            }

            // The loop above fed each byte it read into the digest through the DigestInputStream
            // and discarded the buffer; it stops at end of stream (-1) and also on a read of 0.
            digest = din.getMessageDigest();
            byte[] rawMD5 = digest.digest();
            return byteArrayToHex(rawMD5);
        } catch (Exception ignored) {
            // Any failure, including a missing algorithm, yields null.
            return null;
        } finally {
            // Each close is guarded separately, so a failure in the first one, including din still
            // being null after getInstance failed, does not skip closing the caller's stream,
            // which this method closes in every case.
            try {
                din.close();
            } catch (Exception ignored) {
            }
            try {
                in.close();
            } catch (Exception ignored) {
            }
        }
    }

    public static byte[] getByte(String in) {
        // Parses two hex characters per output byte, so "1fff" gives {31, -1}: BigInteger reads
        // "ff" as 255 and byteValue wraps it to -1. An odd-length string makes the last substring
        // run past the end and throw StringIndexOutOfBoundsException.
        StringBuffer bb = new StringBuffer(in);
        byte[] ret = new byte[bb.length() / 2];
        for (int i = 0; i < bb.length(); i = i + 2) {
            String eachByte = bb.substring(i, i + 2);
            BigInteger bigint = new BigInteger(eachByte, 16);
            byte valueofByte = bigint.byteValue();
            ret[i / 2] = valueofByte;
        }

        return ret;
    }

    public static String getString(byte[] b) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            // For a Byte argument %02x formats negative values in unsigned form, so (byte) -1
            // becomes "ff" and 5 becomes "05", giving two lowercase digits per byte.
            sb.append(String.format("%02x", b[i]));
        }
        return sb.toString();
    }

    public static byte[] md5(File file) {
        FileInputStream fis = null;
        try {
            // JCA algorithm names match case-insensitively, so "md5" resolves like "MD5".
            MessageDigest shaDigest = MessageDigest.getInstance("md5");
            fis = new FileInputStream(file);
            byte[] buffer = new byte[1024];
            int length;
            // A read of 0 bytes still passes the > -1 test and adds nothing; only end of stream
            // (-1) ends the loop.
            while ((length = fis.read(buffer)) > -1) {
                shaDigest.update(buffer, 0, length);
            }
            return shaDigest.digest();
        } catch (NoSuchAlgorithmException e) {
            LOG.e(e);
        } catch (FileNotFoundException e) {
            LOG.e(e);
        } catch (IOException e) {
            LOG.e(e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    LOG.e(e);
                }
            }
        }
        // Reached only after a logged exception, because the digest is returned from inside the
        // try.
        return null;
    }

    /**
     * * 计算字符串以下为方法块 * 将二进制转换为十六进制字符输出
     */
    public static final String paramMD5(String paramStr) {
        char hexDigits[] =
                {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E',
                        'F'};
        try {
            byte[] strTemp = paramStr.getBytes();
            MessageDigest mdTemp = MessageDigest.getInstance("MD5");
            mdTemp.update(strTemp);
            byte[] md = mdTemp.digest();
            /** * 以下为 将密文转换为16进制的字符串形式 */
            int j = md.length;
            char str[] = new char[j * 2];
            int k = 0;
            for (int i = 0; i < j; i++) {
                byte byte0 = md[i];
                // Shift binds tighter than &, so this is (byte0 >>> 4) & 0xf, the same high-nibble
                // extraction as in byteArrayToHex.
                str[k++] = hexDigits[byte0 >>> 4 & 0xf];
                str[k++] = hexDigits[byte0 & 0xf];
            }
            return new String(str);
        } catch (Exception e) {
            LOG.e(e);
        }
        // Null input or any other exception is logged and ends here with null.
        return null;

    }

    private static final String bytesToHex(byte[] bytes) {
        final char[] HEX_CHARS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B',
                'C', 'D', 'E', 'F'};
        StringBuilder hexChars = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            // Masking before the shift drops the sign bits first: 0xAB & 0xF0 is 0xA0, and >>> 4
            // gives 0xA.
            hexChars.append(HEX_CHARS[(bytes[i] & 0xF0) >>> 4]);
            hexChars.append(HEX_CHARS[bytes[i] & 0x0F]);
        }
        return hexChars.toString();
    }

    /**
     * 计算byte数组md5值
     */
    public static String getMD5(byte[] bytes) {

        if (bytes == null) {
            return null;
        }

        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // A missing algorithm returns "" while null input returns null, so callers must handle
            // both.
            return "";
        }
        md.update(bytes);
        byte[] b = md.digest();
        return getString(b);
    }

    /**
     * 字符串MD5加密
     */
    public static final String md5(String md5) {
        try {
            MessageDigest mDigest = MessageDigest.getInstance("MD5");
            mDigest.update(md5.getBytes());
            // bytesToHex produces uppercase digits; lowercasing makes the result match getMD5's
            // format.
            return bytesToHex(mDigest.digest()).toLowerCase();
        } catch (Exception e) {
            LOG.e(e);
        }
        // Null input throws inside the try and is logged, so the caller gets "" rather than an
        // exception.
        return "";
    }
}
