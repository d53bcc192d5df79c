/*
 * Turns a directory of log files into one HTTP upload. upload() notifies the listener, collects
 * the non-empty readable files that have the suffix, sorts them by numeric name, keeps the newest
 * maxFiles and then the newest run that fits maxSize. It zips or copies them to a cache file, can
 * AES-encrypt that file, and hands it to doUpload. Settings come from setMonitorParams, which has
 * to run before upload(), since otherwise the fields keep their Java defaults. doUpload loads the
 * file into memory, adds an RSA-wrapped copy of the key when one is present, posts the bytes
 * through HttpUploader and treats a JSON code of 0 as success.
 */
package com.torbedor.monitor;

import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.networkDiagnose.errorUpload.NetworkErrorUploader;
import com.torbedor.iReader.tools.AESUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.RsaUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.report.ReportManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

import app.core.FileUtil;
import app.logupload.HttpUploader;
import app.core.TopicConfig;

/**
 * Collects log files from one directory, zips the newest of them, can AES-encrypt the zip, and
 * posts it. Failures are reported through NetworkErrorUploader rather than thrown, except in the
 * constructor.
 */
public class MonitorUploader {

	public static final String TAHG = "MonitorUploader";

	public static final String KEY_COMPRESS = "compress";

	public static final String KEY_ENCRYPT = "encrypt";

	public static final String KEY_META_DATA = "metaData";

	public static final String KEY_MAX_FILES = "maxFiles";

	public static final String KEY_MAX_SIZE = "maxSize";

	/**
	 * RSA key text passed to RsaUtil.encrypt to wrap the per-upload AES key.
	 */
	public static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCoGH8Tu/s3vsV6EIcMwHjRP3ZcOoeWW+B+Sd+dM6ekcKTDfTZD2bCH+QtorYUHL7nDYgWluapPPeol7RClS/GYOaIc5iSusOZgu2CxILE5UijsUw5jjxeXDI5UbACbUNFIMrBn76Q15ycyK5IByhuo/eYXWZc1IXGQCQttzEblZwIDAQAB";

	/**
	 * The maxFiles value used when the params bundle has no KEY_MAX_FILES.
	 */
	public static final int DEFAULT_MAX_FILES = 2;

	public static final String CHARSET_UTF8 = "utf-8";

	/**
	 * Fixed file names in the cache directories; upload() deletes them in its finally block.
	 */
	public static final String TEMP_ZIP_NAME = "mtmp.zip";

	public static final String ENCRYPTED_ZIP_NAME = "menc.zip";

	/**
	 * Name of the single zip entry that holds all chosen log files back to back.
	 */
	public static final String LOG_DATA_ENTRY = "LogData";

	public static final String META_DATA_ENTRY = "MetaData";

	public String logPath;

	public boolean compress, encrypt;

	public String metaData;

	/**
	 * A maxSize of 0 means upload() applies no size limit.
	 */
	public int maxFiles, maxSize;

	public String uploadUrl, uploadType, fileSuffix;

	public UploadListener listener;

	/**
	 * Only the channel-error type keeps the given URL. Any other type gets a URL built from a
	 * ReportManager host, the user name and the current time. Throws IllegalArgumentException if
	 * the path, the type or the resulting URL is empty.
	 */
	public MonitorUploader(String path, String suffix, String uploadUrl, String uploadType) {
		this.logPath = path;
		this.uploadType = uploadType;
		this.fileSuffix = suffix;
		if (TopicConfig.TYPE_CHANNEL_ERR.equalsIgnoreCase(uploadType)) {
			this.uploadUrl = uploadUrl;
		} else {
			this.uploadUrl = ReportManager.getRadomHost() + "log_agent/pflog?user_id=" + Account.getInstance().getUserName()
					+ "&ts=" + System.currentTimeMillis();
		}

		if (TextUtils.isEmpty(this.logPath) || TextUtils.isEmpty(this.uploadType) || TextUtils.isEmpty(this.uploadUrl)) {
			throw new IllegalArgumentException("MonitorUpload <init>");
		}

	}

	private boolean encryptFile(String srcFilePath, String dstFilePath, String encryptKey) throws Exception {
		return AESUtil.encryptFile(encryptKey, srcFilePath, dstFilePath);
	}

	/**
	 * True only when the response parses as JSON with an integer code equal to 0; empty text, bad
	 * JSON or a missing code all give false.
	 */
	private boolean isSuccessResponse(String response) {
		boolean isSuccess = false;
		if (TextUtils.isEmpty(response)) {
			return isSuccess;
		}
		try {
			JSONObject jsonObj = new JSONObject(response);
			int ret = jsonObj.getInt("code");
			if (ret == 0) {
				isSuccess = true;
			}
		} catch (Exception e) {
		}
		return isSuccess;
	}

	/**
	 * Returns false, after reporting to NetworkErrorUploader, when the file is missing or empty,
	 * the URL is empty, or any step throws. Otherwise the result depends on the server's code
	 * field.
	 */
	private boolean doUpload(String filePath, String encryptKey) {
		String url = uploadUrl, toke = uploadType;
		BufferedInputStream inStream = null;
		byte[] buff = new byte[1024 * 4];

		ByteArrayOutputStream byteOutput = null;
		try {
			File zipFile = new File(filePath);
			if (!zipFile.exists()) {
				NetworkErrorUploader.getInstance().reportNetError(uploadUrl,
						new NullPointerException("zip file no exists"), 0);
				return false;
			}

			byteOutput = new ByteArrayOutputStream();
			inStream = new BufferedInputStream(new FileInputStream(zipFile));
			int readCount = 0;
			// Reads until read returns 0 or -1, which loads the whole file into memory.
			while (true) {
				readCount = inStream.read(buff, 0, buff.length);
				if (readCount > 0) {
					byteOutput.write(buff, 0, readCount);
				} else {
					break;
				}
			}

			if (byteOutput.size() <= 0) {
				LOG.E(TAHG, "Upload empty data!");
				NetworkErrorUploader.getInstance().reportNetError(uploadUrl,
						new IllegalArgumentException("Upload empty data!"), 0);
				return false;
			}

			if (FileUtil.isNullOrEmpty(url)) {
				LOG.E(TAHG, "Upload url error!");
				NetworkErrorUploader.getInstance().reportNetError(uploadUrl, new IllegalArgumentException("Upload url error!"), 0);
				return false;
			}
			String response;
			byte[] byteBuff;
			HttpUploader httpClient = new HttpUploader();
			// With a key, the query gains encrypt_method=1 and the body becomes a framed message;
			// without a key, the raw file bytes are posted unchanged.
			if (!TextUtils.isEmpty(encryptKey)) {
				url = url + "&encrypt_method=1";
				// The AES key is not sent in plain form; it goes into the AesKey field
				// RSA-encrypted.
				String key = RsaUtil.encrypt(encryptKey, PUBLIC_KEY);
				LOG.d("aes2 doUpload encryptKey: " + key);
				JSONObject jsonBody = new JSONObject();
				jsonBody.put("AesKey", key);
				jsonBody.put("encrypt_method", "1");
				byte[] bodyBytes = jsonBody.toString().getBytes();
				byte[] bodyLenBytes = HttpUploader.intToBytes(bodyBytes.length);

				byte[] fileBuff = byteOutput.toByteArray();
				byte[] fileLenBytes = HttpUploader.intToBytes(fileBuff.length);

				// Body layout: [json length][json][file length][file]
				byteOutput.reset();
				byteOutput.write(bodyLenBytes);
				byteOutput.write(bodyBytes);

				byteOutput.write(fileLenBytes);
				byteOutput.write(fileBuff);
			}
			byteBuff = byteOutput.toByteArray();
			// uploadType is passed as the first argument of postForBody.
			response = httpClient.postForBody(toke, url,  byteBuff);
			LOG.E(TAHG, "RESPONSE:" + response);
			return isSuccessResponse(response);
		} catch (Exception e) {
			NetworkErrorUploader.getInstance().reportNetError(uploadUrl, e, 0);
			LOG.e(e);
			return false;
		} finally {
			Util.close(inStream);
			Util.close(byteOutput);
		}
	}

	/**
	 * Writes all files one after another into the single LogData entry, in list order, which is
	 * oldest first after upload()'s sort. Metadata, when present, becomes a second entry. Returns
	 * false on any exception, and upload() deletes the partial zip.
	 */
	private boolean compressFiles(List<File> files, String outputPath) {
		BufferedInputStream origin = null;
		ZipOutputStream out = null;
		try {

			final int BUFFER_SIZE = 4096;
			byte data[] = new byte[BUFFER_SIZE];
			out = new ZipOutputStream(new FileOutputStream(outputPath));
			ZipEntry entry = new ZipEntry(LOG_DATA_ENTRY);
			out.putNextEntry(entry);
			int count = 0;
			for (File f : files) {
				LOG.E("LOG", "Write File:" + f.getAbsolutePath());
				origin = new BufferedInputStream(new FileInputStream(f), BUFFER_SIZE);
				while ((count = origin.read(data)) != -1) {
					out.write(data, 0, count);
				}
				out.flush();
				// Each input stream is closed before the next one opens; if a read throws, the
				// finally block closes that last stream.
				FILE.close(origin);
			}

			if (!TextUtils.isEmpty(metaData)) {
				ZipEntry meta = new ZipEntry(META_DATA_ENTRY);
				// putNextEntry closes the LogData entry before the MetaData entry starts.
				out.putNextEntry(meta);
				out.write(metaData.getBytes(CHARSET_UTF8));
				out.flush();
			}

			out.closeEntry();
		} catch (Exception e) {
			return false;
		} finally {
			FILE.close(out);
			FILE.close(origin);
		}
		return true;
	}

	public void upload() {
		boolean checkFileSize = (maxSize != 0);
		LOG.E("LOG", "MonitorLogPath:" + logPath);
		LOG.E("LOG", "MonitorLogUploadUrl:" + uploadUrl);
		LOG.E("LOG", "MonitorLogMaxSize:" + maxSize);
		LOG.E("LOG", "MonitorLogCompress:" + compress);
		LOG.E("LOG", "MonitorLogEncrypt:" + encrypt);

		// The zip goes to the internal cache directory, while the encrypted copy goes to
		// getCacheDir().
		String compressTempPath = PATH.getCacheDirInternal() + TEMP_ZIP_NAME;
		String encryptTempPath = PATH.getCacheDir() + ENCRYPTED_ZIP_NAME;
		String finalFilePath = null;
		boolean uploadResult = false;
		try {

			if (listener != null) {
				listener.onStart(this);
			}
			List<File> files = collectLogFiles();
			// A null list means the directory is missing. Both the null and empty cases end here,
			// and onFinish still runs with false from the finally block.
			if (files == null || files.isEmpty()) {
				LOG.E("LOG", "No file to upload");
				NetworkErrorUploader.getInstance().reportNetError(uploadUrl,
						new NullPointerException("No file to upload"), 0);
				return;
			}

			// Names are compared as integers, smallest (oldest) first. A name that is not an
			// integer counts as 0, so such files compare equal to each other and to a file named
			// 0.
			Collections.sort(files, new Comparator<File>() {
				@Override
				public int compare(File f1, File f2) {
					int name1 = 0;
					int name2 = 0;
					try {
						name1 = Integer.parseInt(f1.getName());
					} catch (Exception e) {
					}
					try {
						name2 = Integer.parseInt(f2.getName());
					} catch (Exception e) {
					}
					return (f1.equals(f2) || name1 == name2) ? 0 : ((name1 < name2) ? -1 : 1);
				}
			});
			int fileCount = files.size();
			int min = Math.min(maxFiles, fileCount);
			// Keeps the last min files, the newest by name. For example, 5 files with maxFiles 2
			// give subList(3, 5). A maxFiles of 0 yields an empty list, which the next check
			// handles.
			List<File> sizeableFiles = files.subList(fileCount - min, fileCount);
			final int LEN = sizeableFiles.size();
			if (sizeableFiles.isEmpty()) {
				NetworkErrorUploader.getInstance().reportNetError(uploadUrl,
						new NullPointerException("sizeableFiles.isEmpty()"), 0);
				return;
			}
			int totalSize = 0, index = 0;
			File file;
			// Walks back from the newest file, counting how many fit within maxSize. For example,
			// with sizes of 40, 50 and 30 KB (oldest to newest) and maxSize 100 KB: 30 fits, then
			// 80 fits, then 120 exceeds, so index is 2 and the two newest files are sent. If the
			// newest file alone is over the limit, index stays 0.
			for (int i = LEN - 1; i >= 0; i--) {
				file = sizeableFiles.get(i);
				totalSize += file.length();
				if (checkFileSize && (totalSize > maxSize)) {
					break;
				} else {
					++index;
				}
			}
			if (index == 0) {
				LOG.E("LOG", "file is too large for upload");
				NetworkErrorUploader.getInstance().reportNetError(uploadUrl,
						new IllegalArgumentException("file is too large for upload"), 0);
				return;
			}
			// The chosen files form a contiguous run that ends at the newest file.
			List<File> uploadFiles = sizeableFiles.subList(LEN - index, LEN);

			if (compress) {
				boolean compressSucc = compressFiles(uploadFiles, compressTempPath);
				if (!compressSucc) {
					LOG.E("LOG", "file compress fail for upload");
					NetworkErrorUploader.getInstance().reportNetError(uploadUrl,
							new IllegalArgumentException("file compress fail for upload"), 0);
					return;
				}
			} else {
				// Without compression, only the first (oldest) of the chosen files is copied, so
				// the other chosen files are not sent.
				if (uploadFiles.size() > 0) {
					File f = uploadFiles.get(0);
					FILE.copyFileUsingFileChannels(f.getAbsolutePath(), compressTempPath);
				}
			}

			String encryptKey = null;
			if (encrypt) {
				// A fresh random AES key for each upload; it is also passed to doUpload for RSA
				// wrapping.
				encryptKey = AESUtil.getRandomKey();
				boolean encryptSucc = encryptFile(compressTempPath, encryptTempPath, encryptKey);
				if (!encryptSucc) {
					LOG.E("LOG", "file encrypt fail for upload");
					NetworkErrorUploader.getInstance().reportNetError(uploadUrl,
							new IllegalArgumentException("file encrypt fail for upload"), 0);
					return;
				}
			}

			finalFilePath = encrypt ? encryptTempPath : compressTempPath;
			// uploadResult stays false on every early return, so onFinish reports failure for
			// those paths.
			uploadResult = doUpload(finalFilePath, encryptKey);
		} catch (Exception e) {
			LOG.e(e);
			NetworkErrorUploader.getInstance().reportNetError(uploadUrl, e, 0);
			return;
		} finally {
			// Runs on every exit path; finalFilePath is set only just before doUpload.
			FILE.delete(compressTempPath);
			FILE.delete(finalFilePath);
			if (listener != null) {
				listener.onFinish(this, uploadResult);
			}
		}

	}

	public String getUploadUrl() {
		return uploadUrl;
	}

	/**
	 * Returns null when the directory does not exist, otherwise the matched files in listFiles
	 * order. The filter is used only to fill fileList, and the array that listFiles returns is
	 * discarded. An empty fileSuffix matches every name, since endsWith("") is always true.
	 */
	public List<File> collectLogFiles() {
		File dir = new File(logPath);
		if (!dir.exists()) {
			return null;
		}

		final List<File> fileList = new ArrayList<File>();
		dir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File f) {
				if (f == null) {
					return false;
				}
				if (f.length() <= 0) {
					return false;
				}
				String fullName = f.getName();
				if (fullName.endsWith(fileSuffix) && f.canRead()) {
					fileList.add(f);
					return true;
				}
				return false;
			}
		});

		return fileList;
	}

	/**
	 * A missing boolean reads as false and a missing metaData as null. A missing maxFiles reads as
	 * DEFAULT_MAX_FILES, and a missing maxSize as 0, which means no size limit.
	 */
	public void setMonitorParams(Bundle params) {
		compress = params.getBoolean(KEY_COMPRESS);
		encrypt = params.getBoolean(KEY_ENCRYPT);
		metaData = params.getString(KEY_META_DATA);
		maxFiles = params.getInt(KEY_MAX_FILES, DEFAULT_MAX_FILES);
		maxSize = params.getInt(KEY_MAX_SIZE, 0);
	}

	public void setOnMonitorUploadListener(UploadListener listener) {
		this.listener = listener;
	}

	/**
	 * upload() calls onStart at its start and onFinish in its finally block, after the temp files
	 * are deleted.
	 */
	public interface UploadListener {
		public void onStart(MonitorUploader uploader);

		public void onFinish(MonitorUploader uploader, boolean uploadResult);
	}
}
