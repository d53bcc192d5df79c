/*
 * Converts between UTF-8 strings and gzip-compressed byte arrays entirely in memory; both methods
 * return null on an I/O error instead of throwing.
 */
package app.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GzipUtils {

	/**
	 * 解压gzip
	 */
	public static String decompress(byte[] compressed) {
		ByteArrayInputStream in = new ByteArrayInputStream(compressed);
		final byte[] readBuf = new byte[512];
		int readLen = 0;

		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		GZIPInputStream inGzip = null;
		try {
			inGzip = new GZIPInputStream(in);
			// The loop ends when available() reports 0, which GZIPInputStream does after reaching
			// the end of the compressed data.
			while (inGzip.available() > 0) {
				readLen = inGzip.read(readBuf);
				if (readLen > 0) {
					byteOut.write(readBuf, 0, readLen);
				}
			}
			inGzip.close();
			return byteOut.toString("utf-8");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 压缩gzip
	 */
	public static byte[] compress(String source) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gzOut = null;
		try {
			gzOut = new GZIPOutputStream(out);
			byte[] b = source.getBytes("utf-8");
			gzOut.write(b);
			// Closing finishes the gzip stream and writes its trailer, so the bytes must be taken
			// after close.
			gzOut.close();
			return out.toByteArray();
		} catch (IOException e) {
		}
		return null;
	}
}
