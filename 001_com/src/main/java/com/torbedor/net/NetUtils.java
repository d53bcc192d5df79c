/*
 * Static helpers for ordering resolved addresses, simple file operations, blank-string checks,
 * reading a stream as text and null-tolerant logging. The address helpers move one address of the
 * preferred IP family to the front; hosts listed in HttpDnsResolver.v4UrlList are always forced to
 * IPv4. Several file helpers return false or 0 for an empty path instead of touching the file
 * system.
 */
package com.torbedor.net;

import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.FileNameMap;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.List;

import app.core.LogHandler;

public class NetUtils {

	
	/**
	 * Returns null for an empty host, and also when lookup fails, because every Throwable from
	 * resolution is swallowed.
	 */
	public static InetAddress[] resolveAddresses(String host, int ipVersion) {
		if (TextUtils.isEmpty(host)) {
			return null;
		}
		
		InetAddress[] resolvedAddresses = null;
		try {
			resolvedAddresses = InetAddress.getAllByName(host);
			
			resolvedAddresses = preferIpVersion(resolvedAddresses, ipVersion, host);

		} catch (Throwable throwable) {

		}
		return resolvedAddresses;
	}
	
	/**
	 * Reorders the given array in place and returns that same array. The first address of the
	 * wanted family is swapped into slot 0, so [v6a, v6b, v4a] with version 4 becomes [v4a, v6b,
	 * v6a]. A version other than 4 or 6 leaves the order untouched.
	 */
	public static InetAddress[] preferIpVersion(InetAddress[] addresses, int ipVersion, String host) {
		if (addresses == null || addresses.length <= 0) {
			return null;
		}
		if (HttpDnsResolver.v4UrlList != null && HttpDnsResolver.v4UrlList.size()>0 && HttpDnsResolver.v4UrlList.contains(host))
			ipVersion=4;
		
		if (ipVersion == 4) {
			for (int i = 0; i < addresses.length; i++) {
				InetAddress addr = addresses[i];
				if (addr != null && addr instanceof Inet4Address) {
					if (i > 0) {
						InetAddress temp = addresses[0];
						addresses[0] = addr;
						addresses[i] = temp;
					}
					break;
				}
			}
		} else if (ipVersion == 6) {
			for (int i = 0; i < addresses.length; i++) {
				InetAddress addr = addresses[i];
				if (addr != null && addr instanceof Inet6Address) {
					if (i > 0) {
						InetAddress temp = addresses[0];
						addresses[0] = addr;
						addresses[i] = temp;
					}
					break;
				}
			}
		}
		
		return addresses;
	}

	public static InetAddress[] sortAddresses(List<InetAddress> addresses, int ipVersion, String host) {
		if (addresses == null || addresses.size() <= 0) {
			return null;
		}
		// Copies into an array because preferIpVersion swaps elements in place.
		InetAddress[] _addresses = new InetAddress[addresses.size()];
		for (int i = 0; i < addresses.size(); i++) {
			_addresses[i] = addresses.get(i);
		}
		return preferIpVersion(_addresses, ipVersion, host);
	}

	public static long getFileSize(String filePath) {
		if (TextUtils.isEmpty(filePath)) {
			return 0;
		}
		
		File file = new File(filePath);
		if (file.isFile()) {
			return file.length();
		} else {
			return 0;
		}
		
	}

	public static final void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static String getMimeType(String url) {
		String mimeType;
		FileNameMap fileNameMap = URLConnection.getFileNameMap();

		try {
			// The url is URL-encoded before the extension lookup; an unknown type or an encoding
			// failure falls back to application/octet-stream.
			mimeType = fileNameMap.getContentTypeFor(URLEncoder.encode(url,"UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			mimeType = null;
		}

		if (mimeType == null) mimeType = "application/octet-stream";

		return mimeType;
	}
	

	public static boolean writeBytes(byte[] bytes, String outFile){
		BufferedOutputStream bos = null;
		try {
			File file = new File(outFile);
			// An existing file is removed first, so the write starts from an empty file; any
			// exception during the write yields false.
			if(file.exists()){
				file.delete();
			}else{
				file.createNewFile();
			}
			bos = new BufferedOutputStream(new FileOutputStream(outFile));
			bos.write(bytes);
			bos.flush();
		} catch (Exception e) {
			return false;
		} finally {
			if(bos!=null)
				try {
					bos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
		return true;
	}

	/** 创建文件夹 从参数文件名截取目录名 */
	public static File ensureDirectory(String filePath) {
		File file = new File(filePath);
		// A path ending in '/' is taken as the directory itself and any other path as its parent,
		// so "a/b/c.txt" creates "a/b".
		if (!filePath.endsWith("/")) {
			file = file.getParentFile();
		}

		if (!file.exists()) file.mkdirs();
		return file;
	}

	/** 判断是否存在文件 文件夹返回false */
	public static boolean isExistingFile(String filePath) {
		if(TextUtils.isEmpty(filePath)){
			return false;
		}
		
		File file = new File(filePath);
		if (!file.isDirectory() && file.exists()) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isBlank(String str) {
		if (null == str || str.trim().length() == 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Null, empty and whitespace-only strings count, and so does the literal text "null" in any
	 * letter case.
	 */
	public static boolean isNullString(String str) {
		if(!isBlank(str)){
			if(str.equalsIgnoreCase("null")){
				return true;
			}
		}
		
		return isBlank(str);
	}

	/**
	 * Decodes as UTF-8 in 2048-char chunks until end of stream; the stream is left open for the
	 * caller to close.
	 */
	public static String readStream(InputStream is) throws IOException {
		char[] buffer = new char[2048];
		Reader in = new InputStreamReader(is, "UTF-8");
		StringBuilder result = new StringBuilder();
		while (true)
		{
			int count = in.read(buffer);
			if (count < 0) break;
			result.append(buffer, 0, count);
		}
		return result.toString();
	}

	/** 删除文件 */
	public static boolean deleteFile(String filePath) {
		if(TextUtils.isEmpty(filePath)){
			return false;
		}
		
		File file = new File(filePath);
		// Only regular files are deleted; directories and missing paths return false.
		if (file.isFile() && file.exists()) {
			if (file.delete()) {
				return true;
			}
		}
		return false;
	}

	/** 移动文件 */
	public static boolean moveFile(String inFile, String outFile) {
		if(TextUtils.isEmpty(inFile)){
			return false;
		}
		
		if(TextUtils.isEmpty(outFile)){
			return false;
		}
		
		// Clears the destination first, then creates its parent directories, and reports the
		// result of renameTo.
		deleteFile(outFile);

		File io = new File(inFile);
		File oo = new File(outFile);

		File fo = oo.getParentFile();
		if(!fo.exists()){
			fo.mkdirs();
		}
		return io.renameTo(oo);
	}


	/**
	 * Both log helpers do nothing when no handler is given.
	 */
	public static void logError(LogHandler logHandler, String tag, String msg) {
		if (logHandler != null) {
			logHandler.error(tag, msg);
		}
	}

	public static void logInfo(LogHandler logHandler, String tag, String msg) {
		if (logHandler != null) {
			logHandler.info(tag, msg);
		}
	}

}
