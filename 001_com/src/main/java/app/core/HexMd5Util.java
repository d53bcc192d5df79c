/*
 * Turns bytes into lowercase hexadecimal text and computes the MD5 digest of a byte array as that
 * text. md5Hex passes the 16-byte digest through toHex, which gives a 32-character string.
 */
package app.core;

import java.security.MessageDigest;
import java.util.Objects;

public class HexMd5Util {

	public static final char[] HEX_CHARS = new char[] { 
		'0', '1', '2', '3', 
		'4', '5', '6', '7',
		'8', '9', 'a', 'b', 
		'c', 'd', 'e', 'f', 
	};


	public static String toHex(byte[] bytes) {
		Objects.requireNonNull(bytes, "bytes is null");
		final int start = 0;
		final int length = bytes.length;
        int lo;
        if (start + length > bytes.length) {
            throw new IndexOutOfBoundsException();
        }
        char[] result = new char[length * 2];
        int i = 0;
        int j = 0;
        while (i < length) {
            lo = bytes[i + start] & 0xff;
            // Each byte is masked to 0–255 and yields two characters, high nibble first; for
            // example 0xAB (171) gives 'a' from 171>>4=10 and then 'b' from 171&15=11.
            result[j++] = HEX_CHARS[lo >> 4];
            result[j++] = HEX_CHARS[lo & 0x0f];
            i++;
        }
        return new String(result, 0, j);
    }
	
	public static String md5Hex(byte[] data) {
		String result = null;
		try {
			// Null or empty input returns null, and so does any exception from the digest, because
			// the catch leaves result unset.
			if (data == null || data.length == 0) {
				return result;
			}
			MessageDigest mMd = MessageDigest.getInstance("MD5");
			mMd.update(data);
			result = toHex(mMd.digest());
		} catch (Exception e) {
			
		}
		return result;
	}
}
