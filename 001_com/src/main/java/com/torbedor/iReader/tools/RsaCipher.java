/*
 * RSA helpers that take keys as Base64 strings: public keys are read as X.509 encodings and
 * private keys as PKCS#8 encodings through a KeyFactory for "RSA". The byte[] methods run the
 * whole input through a single doFinal call and let exceptions escape. The String methods encrypt
 * UTF-8 text in blocks, or decrypt in fixed 128-byte chunks, and return null after passing any
 * exception to LOG.e. generateKeyPair returns a 1024-bit pair in a map whose two keys are the
 * names below, which encodePrivateKey and encodePublicKey read back. signWithPrivateKey and
 * verifyWithPublicKey use MD5withRSA and exchange the signature as Base64.
 */
package com.torbedor.iReader.tools;

import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * 此工具类主要用于将数据与key进行加密，有了key之后通过这个key还原原始的数据。
 * 使用的加密算法是RSA算法，加密之后的结果要用Base64进行处理。
 */
public abstract class RsaCipher {
	/**
	 * RSA加密算法
	 */
	public static final String RSA_ALGORITHM = "RSA";


	/**
	 * RSA签名算法
	 */
	public static final String SIGNATURE_ALGORITHM = "MD5withRSA";
	/**
	 * Map keys written by generateKeyPair and read by encodePrivateKey and encodePublicKey; both
	 * sides must use the same names, or the lookups return null and getEncoded() throws.
	 */
	private final static String PRIVATE_KEY_NAME = "RSAPrivateKey";
	private final static String PUBLIC_KEY_NAME  = "RSAPublicKey";

	/**
	 * The whole of data goes through one doFinal, so it must fit in a single RSA block. The cipher
	 * is created from keyFactory.getAlgorithm(), which is the "RSA" name the factory was requested
	 * with.
	 */
	public static byte[] decryptBytesWithPrivateKey(byte[] data, String privateKey) throws Exception {
		byte[] keyByteArray = BASE64.decode(privateKey);
		//构造私钥对象
		PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(keyByteArray);
		KeyFactory keyFactory = KeyFactory.getInstance(RSA_ALGORITHM);
		PrivateKey privateK = keyFactory.generatePrivate(pkcs8KeySpec);
		Cipher cipher = Cipher.getInstance(keyFactory.getAlgorithm());
		cipher.init(Cipher.DECRYPT_MODE, privateK);
		return cipher.doFinal(data);
	}

	/**
	 * 二进制加密
	 * @param data
	 * @param publicKey
	 * @return byte[]
	 * @throws Exception
	 */
	public static byte[] encryptBytesWithPublicKey(byte[] data, String publicKey) throws Exception {
		//对密钥解密，得到二进制文本
		byte[] keyByteArray = BASE64.decode(publicKey);
		//构造公钥对象
		X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(keyByteArray);
		KeyFactory keyFactory = KeyFactory.getInstance(RSA_ALGORITHM);
		PublicKey publicK = keyFactory.generatePublic(x509KeySpec);
		// The transformation here comes from Util.getCipherTransformation(), while the private-key
		// byte methods use the factory's algorithm name, so the two ends of an exchange depend on
		// both of these settings.
		Cipher cipher = Cipher.getInstance(Util.getCipherTransformation());

		cipher.init(Cipher.ENCRYPT_MODE, publicK);
		return cipher.doFinal(data);
	}

	/**
	 * 二进制加密
	 * @param data
	 * @param privateKey
	 * @return byte[]
	 * @throws Exception
	 */
	public static byte[] encryptBytesWithPrivateKey(byte[] data, String privateKey) throws Exception {
		// A single doFinal with the private key, so data must fit in one block;
		// decryptBytesWithPublicKey is the counterpart.
		byte[] keyByteArray = BASE64.decode(privateKey);
		//构造私钥对象
		PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(keyByteArray);
		KeyFactory keyFactory = KeyFactory.getInstance(RSA_ALGORITHM);
		PrivateKey privateK = keyFactory.generatePrivate(pkcs8KeySpec);
		Cipher cipher = Cipher.getInstance(keyFactory.getAlgorithm());
		cipher.init(Cipher.ENCRYPT_MODE, privateK);
		return cipher.doFinal(data);
	}

	/**
	 * This reverses encryptBytesWithPrivateKey with the public key, again as one block, using the
	 * transformation from Util.getCipherTransformation().
	 */
	public static byte[] decryptBytesWithPublicKey(byte[] data, String publicKey) throws Exception {
		byte[] keyByteArray = BASE64.decode(publicKey);
		//构造公钥对象
		X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(keyByteArray);
		KeyFactory keyFactory = KeyFactory.getInstance(RSA_ALGORITHM);
		PublicKey publicK = keyFactory.generatePublic(x509KeySpec);
		Cipher cipher = Cipher.getInstance(Util.getCipherTransformation());
		cipher.init(Cipher.DECRYPT_MODE, publicK);
		return cipher.doFinal(data);
	}

	/**
	 * RSA加密算法，将数据与key值进行加密。
	 *
	 * @param originalText  待加密文本
	 * @param privateKeyStr 加密私钥
	 * @return 加密后数据，失败返回null
	 */
	public static String encryptWithPrivateKey(String originalText, String privateKeyStr) {
		try {
			/*
			 * 对密钥解密，得到二进制文本
			 */
			byte[] keyByteArray = BASE64.decode(privateKeyStr);
			// The text is encrypted as UTF-8 bytes; a null originalText throws here and the method
			// returns null.
			byte[] d            = originalText.getBytes("utf-8");

			PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(keyByteArray);
			KeyFactory          keyFactory   = KeyFactory.getInstance(RSA_ALGORITHM);
			PrivateKey          privateK     = keyFactory.generatePrivate(pkcs8KeySpec);
			Cipher              cipher       = Cipher.getInstance(keyFactory.getAlgorithm());
			cipher.init(Cipher.ENCRYPT_MODE, privateK);
			// This is the plaintext bytes taken per doFinal call; if the provider reports 0, 50 is
			// used instead.
			int    blkSize = cipher.getBlockSize();
			//一次最大加密数据量，未知时取50
			if (blkSize == 0) {
				blkSize = 50;
			}
			int     outputSize = cipher.getOutputSize(blkSize);
			// This is ceiling division: for 120 bytes and blkSize 50, (119)/50+1 = 3 blocks of 50,
			// 50 and 20. Empty input gives (-1)/50+1 = 1, so one empty block is still encrypted.
			int     numBlock   = (d.length - 1) / blkSize + 1;
			// Each block reserves getOutputSize(blkSize) bytes (128 for a 1024-bit key), so 3
			// blocks give 384 bytes, laid out one after another.
			byte[]  encryData  = new byte[numBlock * outputSize];
			int     inOff      = 0;
			int     outOff     = 0;
			for (int i = 0; i < numBlock; i++) {
				if (i < numBlock - 1) {
					// Full blocks: outOff moves by the bytes actually written, and inOff moves by
					// one block of input.
					outOff += cipher.doFinal(d, inOff, blkSize, encryData, outOff);
					inOff += blkSize;
				} else {
					// The last block takes whatever input is left, such as the final 20 bytes in
					// the 120-byte example.
					cipher.doFinal(d, inOff, d.length - inOff, encryData, outOff);
				}
			}
			// The whole fixed-size buffer is Base64-encoded, so its length is numBlock *
			// outputSize bytes.
			return new String(BASE64.encode(encryData));
		} catch (Exception e) {
			// Any failure (bad key, encoding or cipher error) is handed to LOG.e, and control
			// falls through to return null.
			LOG.e(e);
		}
		return null;
	}

	/**
	 * RSA加密算法，将数据与key值进行加密。
	 *
	 * @param originalText 待加密文本
	 * @param publicKeyStr 加密公钥
	 * @return 加密后数据，失败返回null
	 */
	public static String encryptWithPublicKey(String originalText, String publicKeyStr) {
		try {
			byte[] keyByteArray = BASE64.decode(publicKeyStr);
			byte[] d            = originalText.getBytes("utf-8");

			X509EncodedKeySpec x509KeySpec  = new X509EncodedKeySpec(keyByteArray);
			KeyFactory         keyFactory   = KeyFactory.getInstance(RSA_ALGORITHM);
			PublicKey          publicK      = keyFactory.generatePublic(x509KeySpec);
			Cipher             cipher       = Cipher.getInstance(keyFactory.getAlgorithm());
			cipher.init(Cipher.ENCRYPT_MODE, publicK);
			int    blkSize = cipher.getBlockSize();
			//一次最大加密数据量，未知时取50
			if (blkSize == 0) {
				blkSize = 50;
			}
			// This uses the same block scheme as encryptWithPrivateKey: ceiling division into
			// blkSize pieces, with a fixed outputSize slot per piece.
			int     outputSize = cipher.getOutputSize(blkSize);
			int     numBlock   = (d.length - 1) / blkSize + 1;
			byte[]  encryData  = new byte[numBlock * outputSize];
			int     inOff      = 0;
			int     outOff     = 0;
			for (int i = 0; i < numBlock; i++) {
				if (i < numBlock - 1) {
					outOff += cipher.doFinal(d, inOff, blkSize, encryData, outOff);
					inOff += blkSize;
				} else {
					cipher.doFinal(d, inOff, d.length - inOff, encryData, outOff);
				}
			}
			return new String(BASE64.encode(encryData));
		} catch (Exception e) {
			LOG.e(e);
		}
		return null;
	}

	/**
	 * 用公钥解密Base64编码的密文
	 *
	 * @param originalText
	 * @param publicKeyStr
	 * @return 解密后的字符串，失败返回null
	 */
	public static String decryptWithPublicKey(String originalText, String publicKeyStr) {
		try {
			/*
			 * 对字符串解密
			 */
			byte[] inputByteArray   = BASE64.decode(originalText);
			byte[] keyByteArray     = BASE64.decode(publicKeyStr);
			X509EncodedKeySpec x509KeySpec  = new X509EncodedKeySpec(keyByteArray);
			KeyFactory         keyFactory   = KeyFactory.getInstance(RSA_ALGORITHM);
			PublicKey          publicKey    = keyFactory.generatePublic(x509KeySpec);
			Cipher cipher     = Cipher.getInstance(Util.getCipherTransformation());
			cipher.init(Cipher.DECRYPT_MODE, publicKey);
			// The ciphertext is cut into 128-byte chunks, which is the ciphertext block size of
			// the 1024-bit keys made by generateKeyPair.
			int    blockSize  = 128;
			int    outputSize = blockSize;

			// The input length is divided down: 256 bytes gives 2 chunks, while anything under 128
			// bytes gives 0 chunks and so returns an empty string.
			int    count      = inputByteArray.length / blockSize;

			byte[] outSize    = new byte[outputSize * count];
			int    off        = 0;
			int    inBegin    = 0;
			for (int k = 0; k < count; k++) {
				if (k < count - 1) {
					off += cipher.doFinal(inputByteArray, inBegin, blockSize, outSize, off);
					inBegin += blockSize;
				} else {
					// The last chunk takes the rest of the input, so trailing bytes beyond a
					// multiple of 128 are included in it.
					off += cipher.doFinal(inputByteArray, inBegin, inputByteArray.length - inBegin, outSize, off);
				}
			}
			// The buffer is sized for 128 bytes per chunk, but decrypted blocks are shorter, so
			// the unused bytes stay zero. trim() removes the trailing characters up to U+0020 that
			// they decode to.
			return new String(outSize, "utf-8").trim();
		} catch (Exception e) {
			LOG.e(e);
		}
		return null;
	}

	/**
	 * 用私钥解密Base64编码的密文
	 *
	 * @param originalText  待解密数据
	 * @param privateKeyStr 解密私钥
	 * @return 解密后的字符串，失败返回null
	 */
	public static String decryptWithPrivateKey(String originalText, String privateKeyStr) {
		try {
			/*
			 * 对字符串解密
			 */
			byte[] inputByteArray   = BASE64.decode(originalText);
			byte[] keyByteArray     = BASE64.decode(privateKeyStr);
			PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(keyByteArray);
			KeyFactory          keyFactory   = KeyFactory.getInstance(RSA_ALGORITHM);
			PrivateKey          privateK     = keyFactory.generatePrivate(pkcs8KeySpec);
			// The private-key string decryption names "RSA" directly, not
			// Util.getCipherTransformation().
			Cipher cipher     = Cipher.getInstance("RSA");
			cipher.init(Cipher.DECRYPT_MODE, privateK);
			int    blockSize  = 128;
			int    outputSize = blockSize;

			int    count      = inputByteArray.length / blockSize;

			byte[] outSize    = new byte[outputSize * count];
			int    off        = 0;
			int    inBegin    = 0;
			for (int k = 0; k < count; k++) {
				if (k < count - 1) {
					off += cipher.doFinal(inputByteArray, inBegin, blockSize, outSize, off);
					inBegin += blockSize;
				} else {
					off += cipher.doFinal(inputByteArray, inBegin, inputByteArray.length - inBegin, outSize, off);
				}
			}
			return new String(outSize, "utf-8").trim();
		} catch (Exception e) {
			LOG.e(e);
		}
		return null;
	}

	/**
	 * 从密钥Map中取出私钥并进行Base64编码
	 *
	 * @param keyMap 密钥Map集合
	 * @return Base64编码的私钥
	 */
	public static String encodePrivateKey(Map<String, Object> keyMap) throws Exception {
		Key key = (Key) keyMap.get(PRIVATE_KEY_NAME);
		return BASE64.encode(key.getEncoded());
	}

	/**
	 * 从密钥Map中取出公钥并进行Base64编码
	 *
	 * @param keyMap 密钥Map集合
	 * @return Base64编码的公钥
	 */
	public static String encodePublicKey(Map<String, Object> keyMap) throws Exception {
		//获取公钥的二进制数据
		Key key = (Key) keyMap.get(PUBLIC_KEY_NAME);
		return BASE64.encode(key.getEncoded());
	}

	/**
	 * 生成 key 的map
	 *
	 * @return
	 * @throws Exception
	 */
	public static Map<String, Object> generateKeyPair() throws Exception {
		//得到keypair
		KeyPairGenerator generator = KeyPairGenerator.getInstance(RSA_ALGORITHM);
		// A 1024-bit modulus yields 128-byte ciphertext blocks, which the fixed blockSize in both
		// decrypt methods relies on.
		generator.initialize(1024);
		KeyPair keyPair = generator.generateKeyPair();
		//得到公钥
		RSAPublicKey rsaPublicKey = (RSAPublicKey) keyPair.getPublic();
		//得到私钥
		RSAPrivateKey rsaPrivateKey = (RSAPrivateKey) keyPair.getPrivate();
		//按公私钥封装到Map中，这个map用于上述加密解密使用。
		Map<String, Object> keyMap = new HashMap<String, Object>(2);
		// The entries are stored as key objects, not strings; call encodePublicKey or
		// encodePrivateKey to get the Base64 form that the other methods accept.
		keyMap.put(PUBLIC_KEY_NAME, rsaPublicKey);
		keyMap.put(PRIVATE_KEY_NAME, rsaPrivateKey);
		return keyMap;
	}

	/**
	 * RSA私钥数字签名
	 *
	 * @param data       数字签名源文件
	 * @param privateKey 私钥
	 * @return
	 * @throws Exception
	 */
	public static String signWithPrivateKey(byte[] data, String privateKey) throws Exception {
		byte[] keyByteArray = BASE64.decode(privateKey);
		//构造私钥对象
		PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(keyByteArray);
		KeyFactory          keyFactory   = KeyFactory.getInstance(RSA_ALGORITHM);
		PrivateKey          privateK     = keyFactory.generatePrivate(pkcs8KeySpec);
		//签名对象
		Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
		// The private key comes from the same Base64 PKCS#8 parsing that the decrypt methods use.
		signature.initSign(privateK);
		signature.update(data);
		// The raw signature bytes are returned Base64-encoded, which is the form
		// verifyWithPublicKey expects as signString.
		return BASE64.encode(signature.sign());
	}

	/**
	 * RSA公钥数字签名验证
	 *
	 * @param data       签名部分以外的源文件
	 * @param publicKey  公钥
	 * @param signString 签名部分
	 * @return true--正确，false---错误
	 * @throws Exception
	 */
	public static boolean verifyWithPublicKey(byte[] data, String publicKey, String signString) throws Exception {
		byte[] keyByteArray = BASE64.decode(publicKey);
		//构造公钥对象
		X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(keyByteArray);
		KeyFactory keyFactory = KeyFactory.getInstance(RSA_ALGORITHM);
		PublicKey  publicK    = keyFactory.generatePublic(x509KeySpec);
		//签名对象
		Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
		signature.initVerify(publicK);
		signature.update(data);
		// signString is Base64-decoded before checking; a signature that does not match returns
		// false, while malformed input may throw.
		return signature.verify(BASE64.decode(signString));
	}
}
