/*
 * Fetches an authorization code for a given app id and blocks the caller until the answer is in.
 * buildParams assembles and signs the form fields. fetchAuthCode clears the shared done flag,
 * posts the form, then waits on lock. The network callback parses the reply into authCode and
 * responseCode, and signalDone sets done and wakes the waiter. Because done is cleared before each
 * request and checked under the same lock, one instance can be reused for fetches made one after
 * another.
 */
package com.torbedor.iReader.account;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpsClient;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONObject;

import app.core.AuthCallback;
import app.core.NetCallback;

public class AuthCodeFetcher {
	public String authCode;
	public int responseCode;
	public AuthCallback resultListener;
	public HttpsClient httpTask;
	public Object lock = new Object();
	/**
	 * Guarded by lock. It is cleared when a fetch starts and set when its request finishes, so an
	 * instance can serve several fetches in turn.
	 */
	public boolean done;

	/**
	 * Setting done under the same lock that fetchAuthCode holds while checking it means a reply
	 * that arrives before the caller reaches wait is not lost: the caller then sees done and
	 * returns at once.
	 */
	private void signalDone() {
		synchronized (lock) {
			done = true;
			lock.notifyAll();
		}
	}

	/**
	 * Returns true only when code is 0 and body carries auth_code. On any other code, authCode
	 * keeps whatever it held before. Malformed JSON or a missing key prints the trace and returns
	 * false.
	 */
	public boolean parseResponse(String rawStr) {
		try {
			JSONObject response = new JSONObject(rawStr);
			responseCode = response.getInt(ResponseKeys.KEY_CODE);
			if (responseCode == 0) {
				JSONObject json = response.getJSONObject(ResponseKeys.KEY_BODY);
				authCode = json.getString(ResponseKeys.KEY_AUTH_CODE);
				return true;
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 获取第三方appId对应的认证授权码，阻塞等待请求结束
	 */
	public String fetchAuthCode(String appId, String apiKey, String secret) {
		Map<String, String> params = buildParams(appId);
		// done must be cleared before the request starts, or a value left from an earlier fetch
		// would make this call return before its own reply.
		synchronized (lock) {
			done = false;
		}
		new HttpsClient(new NetCallback() {
			@Override
			public void onResult(int eventId, Object param) {
				switch (eventId) {
					case 5: // response string received
						parseResponse((String) param);
						signalDone();
						break;
					case 0: // request error
						signalDone();
						break;
					default:
						break;
				}
			}
		}).postFormResolved(URL.appendURLParamNoSign(URL.URL_ACCOUNT_AUTH_CODE), params);
		synchronized (lock) {
			if (done) {
				return authCode;
			} else {
				try {
					// A single wait. The return below follows the callback's notifyAll, or an
					// interrupt that is only logged, in which case authCode may still hold its
					// earlier value.
					lock.wait();
				} catch (InterruptedException e) {
					LOG.e(e);
				}
			}
		}
		return authCode;
	}

	/**
	 * 构建获取授权码的请求参数，按参数排序后签名
	 */
	public Map<String, String> buildParams(String appId) {
		Map<String, String> params = new TreeMap<String, String>();
		params.put(RequestKeys.KEY_USER_NAME, Account.getInstance().getUserName());
		params.put(RequestKeys.KEY_SESSION_ID, Account.getInstance().getUserSSID());
		params.put(RequestKeys.KEY_TIMESTAMP, String.valueOf(System
				.currentTimeMillis()));
		params.put(RequestKeys.KEY_APP_ID, appId);
		// The TreeMap keeps keys sorted, which the cast to SortedMap relies on. The sign covers
		// only user_name, session_id, timestamp and app_id, because it is put into the map after
		// this string is built.
		String str = Util.getSortedParamStr((SortedMap<String, String>) params);
		params.put(RequestKeys.KEY_SIGN, Account.getInstance().decryptString(str));
		return params;
	}

	// 请求参数
	public class RequestKeys {
		public static final String KEY_USER_NAME = "user_name";
		public static final String KEY_SESSION_ID = "session_id";
		public static final String KEY_APP_ID = "app_id";
		public static final String KEY_TIMESTAMP = "timestamp";
		public static final String KEY_SIGN = "sign";
		public static final String KEY_PACKAGE_HASH = "package_hash";
		public static final String KEY_PACKAGE_NAME = "package_name";
	}

	// 返回值
	public class ResponseKeys {
		public static final String KEY_CODE = "code";
		public static final String KEY_MSG = "msg";
		public static final String KEY_BODY = "body";
		public static final String KEY_AUTH_CODE = "auth_code";
	}
}
