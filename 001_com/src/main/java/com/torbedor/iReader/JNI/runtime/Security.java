/*
 * Creates an RSA key factory and a SHA1WithRSA signature object and passes them, with the constant
 * 1 and the UTF-8 bytes of the given string, to JNISecurity.hash2. It returns the resulting bytes
 * as BASE64 text. Any failure, including a null argument, is logged and yields null.
 */
package com.torbedor.iReader.JNI.runtime;

import com.torbedor.iReader.JNI.util.JNISecurity;
import com.torbedor.iReader.tools.BASE64;
import com.torbedor.iReader.tools.LOG;

import java.security.KeyFactory;
import java.security.Signature;

public class Security {
	public static final String ALGORITHM = "RSA";
	public static final String SIGN_ALGORITHMS = "SHA1WithRSA";

	public static String hash(String PublicKey) {
		try {
			KeyFactory e = KeyFactory.getInstance(ALGORITHM);
			Signature signature = Signature.getInstance(SIGN_ALGORITHMS);
			byte[] retb = JNISecurity.hash2(1, signature, e, PublicKey.getBytes("utf-8"));
			return BASE64.encode(retb);
		} catch (Throwable e) {
			LOG.e(e);
			return null;
		}
	}
}
