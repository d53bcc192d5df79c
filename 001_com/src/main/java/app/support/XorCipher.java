package app.support;

import com.torbedor.iReader.tools.BASE64;
import com.torbedor.iReader.tools.MD5;

import app.core.SqlStrings;
public class XorCipher {
	public static String xorTransform(String source, int mode) {
		if (source == null || source.length() == 0)
			return "";
		// Decoding needs more than the four-character prefix, so shorter input returns an empty
		// result.
		if (mode == 1 && source.length() <= 4)
			return "";

		// This fixed part of the key comes from chained MD5 steps and is the same on every call.
		String iv = MD5.getMD5("");
		iv = MD5.getMD5(iv);
		iv = iv.substring(16, 32);
		iv = MD5.getMD5(iv);

		String xorkey = Long.toString(System.currentTimeMillis());
		xorkey = MD5.getMD5(xorkey);
		// Encoding takes a time-based four-character prefix and decoding reads it back from the
		// input, so both sides derive the same key.
		if (mode == 0) {
			xorkey = xorkey.substring(0, 4);
		} else {
			xorkey = source.substring(0, 4);
		}
		// 4位前缀, 加密时拼在结果前面
		String prefix = xorkey;
		xorkey += iv;
		xorkey = MD5.getMD5(xorkey);
		// 转换成8bit字符组
		byte keyCharAry[];

		byte[] srcCharAry;

		keyCharAry = xorkey.getBytes(SqlStrings.CHARSET);

		// 处理报文数据--转换成8bit字符组
		if (mode == 0)
			srcCharAry = source.getBytes(SqlStrings.CHARSET);
		else
			srcCharAry = BASE64.decode(source.substring(4, source.length()));

		if (srcCharAry == null) {
			return "";
		}
		int len = 0;
		// key Len
		final int LEN = 32;
		// Key bytes repeat every 32 positions, so the derived key must supply at least 32 bytes.
		for (int i = 0; i < srcCharAry.length; i++) {
			len = i % LEN;
			srcCharAry[i] = (byte) (srcCharAry[i] ^ keyCharAry[len]);
		}
		if (mode == 0) {
			String result = BASE64.encode(srcCharAry);
			result = prefix + result;
			return result;
		} else {
			String result = new String(srcCharAry, SqlStrings.CHARSET);
			return result;
		}
	}
}
