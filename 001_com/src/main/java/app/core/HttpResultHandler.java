/*
 * Fills task.info from an HTTP exchange. handleResponse stores the content length when it is known
 * and the response code, and marks status 3 for codes under 400 and 1 otherwise. handleError marks
 * status 2 and records the exception's code, class and message.
 */
package app.core;

import java.io.IOException;
import java.net.HttpURLConnection;

public class HttpResultHandler {
	public static final int CODE_NONE = 0;

	static {
		// 触发 EventCenterHolder 的类初始化
		EventRecorder recorder = EventCenterHolder.instance;
	}

	public static void handleResponse(HttpTask task, HttpURLConnection conn) {

		int length = conn.getContentLength();
		// getContentLength gives -1 when the length is unknown, and then the task's value is left
		// unchanged.
		if (length >= 0)
			task.setContentLength(length);

		// If getResponseCode throws, the request is recorded as a failure through handleError.
		int status = CODE_NONE;
		try {
			status = conn.getResponseCode();
		} catch (IOException | NullPointerException e1) {
			handleError(task, e1);
			return;
		}

		task.info.response.code = status;
		task.info.response.message = DeviceStateChecker.describe(ApiConfig.RESPONSE_KEY);

		// For example, 404 gives status 1 with error code 404, while 304 gives status 3.
		if (status >= 400) {
			//错误
			task.info.status = 1;
			task.info.error.stack = AlogStats.stackTraceToString(Thread.currentThread().getStackTrace());
			task.info.error.code = status;
		} else {
			//正常
			task.info.status = 3;
		}
	}

	public static void handleError(HttpTask task, Exception e) {

		// Any throwable raised while recording is dropped, so this method never throws back to its
		// caller.
		try {
			int statusCode = AlogStats.errorCode(e);
			task.info.status = 2; //失败

			task.info.error.code = statusCode;
			task.info.error.stack = AlogStats.stackTraceToString(Thread.currentThread().getStackTrace());
			task.info.error.className = e.getClass().getName();
			task.info.error.message = e.getClass().getName() + ":" + e.getMessage();
		} catch (Throwable ignored) {
		}
	}

}
