/*
 * Static helpers for the image loading code: hex and MD5 strings for cache names, a cache key from
 * a url and target size, bitmap usability checks and recycling, exact-length stream reads and
 * in-memory GZIP decompression.
 */
package app.volley;

import android.graphics.Bitmap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.GZIPInputStream;

public final class BitmapUtils {

	/**
	 * Lowercase digits indexed by a 4-bit value.
	 */
	public static char[] HEX_DIGITS = {
			'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c',
			'd', 'e', 'f'};

	/**
	 * Converts the first 16 bytes to a 32 character hex string.
	 */
	public static String toHexString(byte[] b) {
		// The input must hold at least 16 bytes, as an MD5 digest does, or indexing fails; extra
		// bytes are ignored.
		char[] buf = new char[32];
		for (int i = 0, j = 0; i < 16; i++) {
			byte c = b[i];
			// The byte is widened to an int before the shift, so the mask keeps only the high
			// nibble: 0xAB (-85) gives 'a' here and 'b' on the next line.
			buf[j++] = HEX_DIGITS[(c >>> 4) & 0xf];
			buf[j++] = HEX_DIGITS[c & 0xf];
		}
		return new String(buf);
	}

	/**
	 * 返回字符串的hashCode，出错时返回"generateName"
	 */
	public static final String hashCodeOf(String source) {
		String tempCacheFileName = "generateName";
		try {
			tempCacheFileName = String.valueOf(source.hashCode());
		} catch (Exception e) {
		}
		return tempCacheFileName;
	}

	/**
	 * 合并url与图片缩放规则，形成cache key。
	 */
	public static final String createCacheKey(String url, int targetWidth, int targetHeight) {
		return  url + targetWidth + targetHeight;
	}

	/**
	 * 将byte[]转换成16进制字符串
	 */
	public static String bytesToHexString(byte[] bytes) {
		StringBuffer md5str = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			// Formatting a Byte with %02x gives two digits even for negative values, so -1 becomes
			// "ff" and the output is twice the array length.
			md5str.append(String.format("%02x", bytes[i]));
		}
		return md5str.toString();
	}

	/**
	 * 验证字符串是否为空
	 */
	public static boolean isEmpty(String param) {
		return param == null || param.equals("");
	}

  public static boolean isBitmapUnusable(Bitmap bm) {
    return (bm == null || bm.isRecycled());
  }


	public static final String md5Hash(String url) {
		if (url == null) {
			return "123456789";
        }
		MessageDigest md = null;
	    try {
		  md = MessageDigest.getInstance("MD5");
	    } catch (NoSuchAlgorithmException e) {
	      return "";	  	 
	    }
		md.update(url.getBytes());
		byte[] messageDigest = md.digest();
		// MD5 always yields 16 bytes, so the result is a 32-character hex string.
		String md5url = toHexString(messageDigest);
		return md5url;
	}


  /**
   * Recycles the bitmap unless it is null or already recycled.
   */
  public static void recycleBitmap(Bitmap bm) {
    if (isBitmapUnusable(bm)) {
      return;
    }
    bm.recycle();
  }

  /**
   * Loops because one read may return fewer bytes than asked; the array is fully filled or an
   * IOException reports how many bytes arrived before end of stream.
   */
  public static byte[] readFully(InputStream in, int size) throws IOException {
    byte[] buffer = new byte[size];
    int offset = 0;
    int bytesRead;
    while ((offset < size)
        && ((bytesRead = in.read(buffer, offset, size - offset)) != -1)) {
      offset += bytesRead;
    }
    if (offset != size) {
      throw new IOException("Expected " + size + " bytes, read " + offset
          + " bytes");
    }
    return buffer;
  }

	/**
	 * GZIP解压
	 * 
	 * @param data
	 *            压缩数据
	 * @return 解压数据
	 */
	public static final byte[] gunzip(byte[] data) {
		byte[] result = null;
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			GZIPInputStream gzipStream = new GZIPInputStream(bais);

			byte[] buffer = new byte[1024];
			int offset = -1;
			ByteArrayOutputStream decompressed = new ByteArrayOutputStream();

			// Copies in 1024-byte chunks until the stream ends, so output size is not limited by
			// the buffer.
			while ((offset = gzipStream.read(buffer, 0, buffer.length)) != -1) {
				decompressed.write(buffer, 0, offset);
			}
			result = decompressed.toByteArray();
			decompressed.flush();
			decompressed.close();
			gzipStream.close();
			bais.close();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Stays null when anything in the try block throws, including null or malformed input.
		return result;
	}

}
