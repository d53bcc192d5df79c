/*
 * Uploads a report's zip file. sendReport reads the named file into memory and prefixes it with a
 * query-string header of device and scene fields plus the file's MD5. It frames both as
 * length-prefixed binary and posts the result to a random report host. The file field links
 * sendReport to deleteZipFile, which removes the file after a success. Checked exceptions end in
 * onUploadFailed; runtime exceptions reach the caller.
 */
package com.torbedor.report.report;

import com.torbedor.iReader.Platform.Collection.behavior.repair.HttpRequest;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.read.edu.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.HttpResult;
import app.core.ReportHandler;
import app.core.ReportPacker;

public class LogFileUploader implements ReportHandler  {
	private File file;
	private UploadListener listener;

	public interface UploadListener {
		void onUploadSucceeded();

		void onUploadFailed();
	}

	/**
	 * Frame layout: 4-byte big-endian key length, key bytes in the platform charset, 4-byte value
	 * length, then the value. For key "ab" and a 3-byte value, the frame is 4+2+4+3 = 13 bytes.
	 */
	private byte[] buildEntry(String key, byte[] value) throws IOException {
		byte[] keyBytes = key.getBytes();

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write(toBytes(keyBytes.length));
		bos.write(keyBytes);

		bos.write(toBytes(value.length));
		bos.write(value);

		return bos.toByteArray();
	}

	private byte[] buildPostBody(Map<String, String> param, byte[] fileData) throws
			IOException {
		StringBuilder sb = new StringBuilder();
		// Fields are written in this fixed order without encoding; a missing map value is appended
		// as the text null.
		sb.append("user_id").append("=").append(param.get("user_id")).append("&");
		sb.append("model_number").append("=").append(param.get("model_number")).append("&");
		sb.append("android_release").append("=").append(param.get("android_release")).append("&");
		sb.append("device_id").append("=").append(param.get("device_id")).append("&");
		sb.append("app_version").append("=").append(param.get("app_version")).append("&");
		sb.append("network").append("=").append(param.get("network")).append("&");
		sb.append("channel_id").append("=").append(param.get("channel_id")).append("&");
		sb.append("app_platform").append("=").append(param.get("app_platform")).append("&");
		sb.append("scene").append("=").append(param.get("scene")).append("&");
		sb.append("scene_reason").append("=").append(param.get("scene_reason")).append("&");
		sb.append("book_id").append("=").append(param.get("book_id")).append("&");
		sb.append("ts").append("=").append(param.get("ts"));
		// scene_reason_code is the only optional field and is added only when present.
		if (param.get("scene_reason_code") != null) {
			sb.append("&");
			sb.append("scene_reason_code").append("=").append(param.get("scene_reason_code"));
		}

		// The MD5 of the raw file bytes is the last header field, and the file bytes become the
		// frame's value.
		sb.append("&").append("messageMD5").append("=").append(MD5.getMD5(fileData));
		return buildEntry(sb.toString(), fileData);
	}

	private byte[] readFile(File file) throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// Loads the whole file into memory in 4096-byte reads until read returns -1; the stream is
		// closed in finally even when a read throws.
		BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
		try {
			byte[] bytes = new byte[4096];
			int byteRead;
			while ((byteRead = bis.read(bytes, 0, bytes.length)) > 0) {
				os.write(bytes, 0, byteRead);
			}
		} finally {
			bis.close();
		}
		return os.toByteArray();
	}

	/**
	 * Big-endian, high byte first: 300 gives 0x00 0x00 0x01 0x2C.
	 */
	private byte[] toBytes(int i) {
		byte[] result = new byte[4];
		result[0] = (byte) (i >>> 24);
		result[1] = (byte) (i >>> 16);
		result[2] = (byte) (i >>> 8);
		result[3] = (byte) (i);
		return result;
	}

	private void postZip(byte[] postBody) throws IOException, JSONException {
		// An empty body or no network fails at once, without a request.
		if (postBody == null || postBody.length <= 0 || -1 == Device.getNetType()) {
			if (listener != null) {
				listener.onUploadFailed();
			}
			return;
		}

		HttpRequest request = new HttpRequest(1);
		request.setPostEntry(postBody);
		HttpResult response = request.execute(com.torbedor.report.ReportManager.getRadomHost() + "log_agent/pflog");
		if (response != null && response.code == 200) {
			String responseStr = response.text;
			// The zip is deleted before the success callback. A non-JSON body throws
			// JSONException, which sendReport turns into onUploadFailed without a toast.
			if (new JSONObject(responseStr).optInt("code", -1) == 0) {
				LOG.d("uploadZipFile success");
				deleteZipFile();
				if (listener != null) {
					listener.onUploadSucceeded();
				}
			} else {
				APP.showToast(APP.getString(R.string.report_upload_fail));
				LOG.e("uploadZipFile fail because of return code is not zero");
				if (listener != null) {
					listener.onUploadFailed();
				}
			}
		} else {
			APP.showToast(APP.getString(R.string.report_upload_fail));
			LOG.e("uploadZipFile fail because of HTTP code is not 200");
			if (listener != null) {
				listener.onUploadFailed();
			}
		}
	}

	public void deleteZipFile() {
		if (file != null) {
			file.delete();
		}
	}

	public void setUploadListener(UploadListener uploadListener) {
		this.listener = uploadListener;
	}

	public void sendReport(final ReportPacker report) {
		Map<String, String> params = report.prepareReport();
		try {
			// Stored in the field so that deleteZipFile removes this same file after a successful
			// post.
			file = new File(report.getZipFileName());
			byte[] fileData = readFile(file);
			byte[] postBody = buildPostBody(params, fileData);
			postZip(postBody);
		} catch (IOException e) {
			if (listener != null) {
				listener.onUploadFailed();
			}
			LOG.e(e);
		} catch (JSONException e) {
			if (listener != null) {
				listener.onUploadFailed();
			}
			LOG.e(e);
		}
	}

	@Override
	public void handle(ReportPacker report) {
		sendReport(report);
	}
}
