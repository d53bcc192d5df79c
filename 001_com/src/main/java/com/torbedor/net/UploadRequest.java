/*
 * Uploads a file as a multipart/form-data POST through a CacheHttpClient. prepare must run first:
 * it stores the file and field name, measures the file, and creates the client with a listener
 * that forwards every event to the upload listener. upload then builds the body in buffer through
 * buildNextChunk and posts it. cancel also needs the client that prepare creates, and the chunk
 * counters decide how much of the file goes into one body.
 */
package com.torbedor.net;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.UnsupportedEncodingException;

import app.core.HttpEventListener;
import app.core.UploadEventListener;

public class UploadRequest {
	/** 单次上传文件最大长度 超过切分 */
	private static final int BUFFER_SIZE = 1024 * 1;
	/**
	 * This boundary must match both the one named in the Content-Type header set in upload and the
	 * markers built in buildNextChunk.
	 */
	private static final String BOUNDARY = "---------------------------7dc3342271896";
	/** 结尾标识 */
	private static final String END_BOUNDARY = "\r\n--" + BOUNDARY + "--\r\n";

	private UploadEventListener uploadListener;
	/** 字段 POST name */
	private String fieldName;
	/** POST Url */
	private String url;
	/** 上传文件路径 */
	private String filePath;
	private byte[] buffer;

	// 分片上传 记录当前分片 起始分片 文件总长度 最后一片长度
	private int currentChunk, startChunk, lastChunkSize, totalSize;

	private boolean deleteOnFinish;

	private CacheHttpClient httpClient;

	public UploadRequest() {
	}

	/** 初始化上传 */
	public void prepare(String filePath, String postUrl, String fieldName, boolean deleteOnFinish) {
		url = postUrl;
		this.filePath = filePath;
		this.fieldName = fieldName;
		this.deleteOnFinish = deleteOnFinish;

		totalSize = (int) FILE.getSize(filePath);

		httpClient = new CacheHttpClient();
		httpClient.setOnHttpEventListener(new HttpEventListener() {
			@Override
			public void onHttpEvent(HttpChannel task, int what, Object msg) {
				// On event 5 the source file is deleted when requested, but only for a single-body
				// upload (startChunk 0) or once currentChunk has reached startChunk.
				if (what == 5 && (startChunk == 0 || startChunk == currentChunk)) {
					if (UploadRequest.this.deleteOnFinish) FILE.delete(UploadRequest.this.filePath);
				}
				if (uploadListener != null)
					uploadListener.onUploadEvent(what, msg);
			}
		});
	}

	public void setOnUploadEventListener(UploadEventListener listener) {
		uploadListener = listener;
	}

	/** 取消上传 */
	public void cancel() {
		httpClient.cancel();
	}

	/** 上传分片 */
	private void buildNextChunk() {
		buffer = null;
		int chunkSize;
		byte[] header;
		String dataTemp = "--" + BOUNDARY + "\r\n" + "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + FILE.getName(filePath) + "\"\r\n" + "Content-Type: application/octet-stream\r\n" + "\r\n";
		try {
			header = dataTemp.getBytes("UTF-8");
		} catch (Exception e) {
			LOG.E("Upload", "Encoding error 1");
			return;
		}
		// With startChunk 0 the whole file is sent at once. Otherwise the chunk just before
		// startChunk uses lastChunkSize and every other chunk uses BUFFER_SIZE (1024 bytes).
		if (startChunk == 0)
			chunkSize = totalSize;
		else if (startChunk == currentChunk + 1)
			chunkSize = lastChunkSize;
		else
			chunkSize = BUFFER_SIZE;

		// The body is the header, then the file bytes, then the end marker. END_BOUNDARY is ASCII,
		// so its char count equals its UTF-8 byte count; a 3000-byte file with a 150-byte header
		// needs 3150 bytes plus the marker length.
		buffer = new byte[header.length + chunkSize + END_BOUNDARY.length()];
		System.arraycopy(header, 0, buffer, 0, header.length);

		int dataOffset = 0 + header.length;
		// The file offset is currentChunk * BUFFER_SIZE, so chunk 2 starts at byte 2048. A failed
		// read leaves buffer null, and upload then sends nothing.
		boolean read = FILE.readData(filePath, currentChunk * BUFFER_SIZE, chunkSize, buffer, dataOffset);
		if (!read) {
			buffer = null;
			return;
		}
		dataOffset += chunkSize;
		// currentChunk advances only after a successful read, so the next call reads the following
		// slice.
		currentChunk++;

		byte[] bottom;
		try {
			bottom = END_BOUNDARY.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			buffer = null;
			LOG.E("Upload", "Encoding error 2");
			return;
		}
		System.arraycopy(bottom, 0, buffer, dataOffset, bottom.length);
	}

	/** 上传 */
	public void upload() {
		// The posted url is the stored url passed through URL.appendURLParam.
		String requestUrl = "" + URL.appendURLParam(url);
		buildNextChunk();
		if (buffer == null) return;
		httpClient.addRequestHeader("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
		httpClient.postBytes(requestUrl, buffer);
	}

	/**
	 * These static accessors read private state of the given instance for code outside the class.
	 */
	public static String getFilePath(UploadRequest that) {
		return that.filePath;
	}

	public static UploadEventListener getUploadListener(UploadRequest that) {
		return that.uploadListener;
	}

	public static boolean shouldDeleteOnFinish(UploadRequest that) {
		return that.deleteOnFinish;
	}

	public static int getCurrentChunk(UploadRequest that) {
		return that.currentChunk;
	}

	public static int getStartChunk(UploadRequest that) {
		return that.startChunk;
	}
}
