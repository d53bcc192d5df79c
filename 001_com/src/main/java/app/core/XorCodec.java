/*
 * Reversible string transform. Mode 0 XORs the text's bytes with a key hashed from a fixed seed
 * and a four-character time-derived prefix, and returns the prefix plus Base64. Mode 1 reads that
 * prefix back, Base64-decodes the rest and XORs again.
 */
package app.core;

import com.torbedor.iReader.tools.BASE64;
import com.torbedor.iReader.tools.MD5;

public class XorCodec {

	public static String xorTransform(String s, int encodeOrDecode) {

		// Mode 1 input needs more than the four prefix characters.
		if (s == null || s.length() == 0 || (encodeOrDecode == 1 && s.length() <= 4))
			return "";

		String key = MD5.getMD5("");

		key = MD5.getMD5(key);
		key = MD5.getMD5(key.substring(16, 32));
		String prefix = MD5.getMD5(Long.toString(System.currentTimeMillis()));

		String prefixStr = (encodeOrDecode == 0) ? prefix.substring(0, 4) : s.substring(0, 4);
		key = MD5.getMD5(prefixStr + key);

		byte[] keyBuf = key.getBytes(SqlStrings.CHARSET);
		byte[] strBuf = (encodeOrDecode == 0) ? s.getBytes(SqlStrings.CHARSET) : BASE64.decode(s.substring(4, s.length()));

		if (strBuf == null)
			return "";

		// Key bytes repeat every 32, which needs at least 32 characters from getMD5, as
		// substring(16, 32) above also does.
		for (int i = 0; i < strBuf.length; i++)
			strBuf[i] = (byte) (strBuf[i] ^ keyBuf[i % 32]);

		return (encodeOrDecode == 0) ? prefixStr + BASE64.encode(strBuf) : new String(strBuf, SqlStrings.CHARSET);
	}
}
