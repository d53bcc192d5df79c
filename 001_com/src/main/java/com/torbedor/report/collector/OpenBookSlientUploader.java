/*
 * Sends open-book failure events to a log endpoint without user interaction, through one
 * singleton. Uploads run one at a time on a private background HandlerThread. Each upload takes
 * the params, attaches and drains the text log that appendLog builds on the app task queue, adds
 * device and account fields, signs the form and posts it to a random report host. The log buffer
 * is the only state shared by those two threads and is guarded by this instance's lock.
 */
package com.torbedor.report.collector;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.Platform.Collection.behavior.repair.HttpRequest;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.DeviceInfoUtil;
import app.core.HttpResult;

public class OpenBookSlientUploader {

	/**
	 * Null means empty: appendLog creates the buffer on its first entry, and clearLogBuffer or an
	 * upload sets it back to null.
	 */
	private StringBuilder logBuffer;

	private Handler handler;
	private HandlerThread thread =
			new HandlerThread("OpenBookSlientUploader", Process.THREAD_PRIORITY_BACKGROUND);

	/**
	 * Holder idiom: the singleton, and with it the background thread, is created on the first
	 * getInstance call.
	 */
	private static class InstanceHolder {
		public static final OpenBookSlientUploader instance = new OpenBookSlientUploader();
	}

	public static OpenBookSlientUploader getInstance() {
		return InstanceHolder.instance;
	}

	private OpenBookSlientUploader() {
		// The thread is registered with the crash handler before it starts, and it must be started
		// before getLooper, which returns null for a thread that is not alive.
		CrashHandler.getInstance().wrapIgnoreThread(thread);
		thread.start();
		handler = new Handler(thread.getLooper());
	}

	private String buildPublicParams() {
		try {
			// Values are read at call time, so each upload carries the current account, network
			// type and timestamp in milliseconds.
			JSONObject publicParams = new JSONObject();
			publicParams.put("user_id", Account.getInstance().getUserName());
			publicParams.put("device_id", DeviceInfoUtil.getUtdid(APP.getAppContext()));
			publicParams.put("app_version", Device.APP_UPDATE_VERSION);
			publicParams.put("network", DeviceInfor.getNetAndApnType(APP.getAppContext()) + "");
			publicParams.put("channel_id", Device.channel);
			publicParams.put("app_platform", "501603");
			publicParams.put("model_number", DeviceInfor.mModelNumber + "");
			publicParams.put("android_release", Build.VERSION.RELEASE + "");
			publicParams.put("ts", System.currentTimeMillis() + "");
			return publicParams.toString();
		} catch (JSONException e) {
			LOG.e("OpenBookSlientUploader : buildPublicParams fail::", e);
		}
		// Reached only after a JSONException, which leaves public_params empty.
		return "";
	}

	/**
	 * Runs on the app task queue in posting order, and buffer access holds this instance's lock.
	 * The first entry has no prefix and later ones start with "\r\n## ". Each entry ends with ",
	 * time=<yyyyMMdd HH:mm:ss SSS>)".
	 */
	public void appendLog(final String log) {
		IreaderApplication.getInstance().post(new Runnable() {
			@Override
			public void run() {
				synchronized (OpenBookSlientUploader.this) {
					if (logBuffer == null) {
						logBuffer = new StringBuilder();
					} else {
						logBuffer.append("\r\n## ");
					}
					logBuffer.append(log);
					logBuffer.append(", time=");
					logBuffer.append(Util.getTimeFormatStr(System.currentTimeMillis(), "yyyyMMdd HH:mm:ss SSS"));
					logBuffer.append(")");
				}
			}
		});
	}

	public void clearLogBuffer() {
		IreaderApplication.getInstance().post(new Runnable() {
			@Override
			public void run() {
				synchronized (OpenBookSlientUploader.this) {
					// Posted to the same queue as appendLog, so entries queued earlier are still
					// appended before the clear.
					logBuffer = null;
				}
			}
		});
	}

	public void enqueueUpload(final Map<String, String> params) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Checked on the upload thread when the task runs, not when it was queued; a null
				// map or no network drops the record.
				if (-1 == Device.getNetType() || params == null) { // 检查网络
					return;
				}
				uploadRecord(params);
			}
		});
	}

	private String buildFailureParams(JSONObject params) throws JSONException {
		JSONObject failureJson = new JSONObject();
		// Resulting shape: event_id plus params holding data (the caller's map), error_record and
		// p26 (the SDK level).
		failureJson.put("data", params);
		String errorRecord = "";
		// Takes a snapshot of the log and clears it under the same lock. With no log,
		// error_record is an empty string.
		synchronized (this) {
			if (logBuffer != null) {
				errorRecord = logBuffer.toString();
				logBuffer = null;
			}
		}
		// The log is drained before the request is sent, so it is not put back if the upload
		// fails.
		failureJson.put("error_record", errorRecord);
		failureJson.put("p26", Build.VERSION.SDK_INT);

		JSONObject resultJson = new JSONObject();
		resultJson.put("event_id", "android.ireader.openbook.fail");
		resultJson.put("params", failureJson);
		return resultJson.toString();
	}

	private void uploadRecord(Map<String, String> params) {
		if (Device.getNetType() == -1) {
			return;
		}
		// Every exception is caught and logged, so a failed upload never stops the upload thread
		// or the tasks queued behind it.
		try {
			JSONObject jsonParams = new JSONObject(params);
			String failureParams = buildFailureParams(jsonParams);
			HttpRequest request = new HttpRequest(1);
			ArrayMap<String, String> postParams = new ArrayMap<String, String>();
			postParams.put("data", failureParams);
			postParams.put("public_params", buildPublicParams());
			postParams.put("topic", "android.ireader.failed.slient");
			postParams.put("sign_type", "MD5");
			// Added last, so the signature covers data, public_params, topic and sign_type only.
			postParams.put("sign", DeviceInfoUtil.signParams(postParams, "topic"));
			request.setPostParams(postParams);
			HttpResult response = request.execute(com.torbedor.report.ReportManager.getRadomHost() + "log_agent/rlog");
			// Counts as success only with HTTP 200 and a JSON body whose code is 0; a missing code
			// reads as -1 and is logged as a failure.
			if (response != null && response.code == 200) {
				String responseStr = response.text;
				if (new JSONObject(responseStr).optInt("code", -1) == 0) {
					LOG.d("OpenBookSlientUploader : upload success");
				} else {
					LOG.e("OpenBookSlientUploader : upload fail because of return code is not zero");
				}
			} else {
				LOG.e("OpenBookSlientUploader : upload fail because of HTTP code is not 200");
			}
		} catch (IOException ioe) {
			LOG.e("OpenBookSlientUploader : upload fail because of IOException");
		}catch (JSONException e) {
			LOG.e("OpenBookSlientUploader : upload fail because of JSONException");
		}catch (NullPointerException e) {
			LOG.e("OpenBookSlientUploader : upload fail because of NullPointerException");
		}catch (Exception e) {
			LOG.e("OpenBookSlientUploader : upload fail because of Exception");
		}
	}
}
