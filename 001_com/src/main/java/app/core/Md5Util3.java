package app.core;

import java.security.MessageDigest;

public class Md5Util3 {

	/**
	 * Returns the lowercase 32-character hex MD5 of s, encoded with the default charset. A null s
	 * or a digest failure returns null.
	 */
	public static String md5Hex(String s) {
		try {
			MessageDigest digester = MessageDigest.getInstance("MD5");
			digester.update(s.getBytes());
			byte[] digest = digester.digest();
			if (digest.length > 0) {
				char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
				char[] result = new char[digest.length << 1];
				int k = 0;
				for (byte b : digest) {
					// The high nibble comes before the low one. The & 0xf drops the sign bits that
					// >>> keeps when a byte is promoted to int.
					result[k++] = HEX_DIGITS[b >>> 4 & 0xf];
					result[k++] = HEX_DIGITS[b & 0xf];
				}
				return new String(result);
			}
		} catch (Throwable e) {
		}
		return null;
	}
}
