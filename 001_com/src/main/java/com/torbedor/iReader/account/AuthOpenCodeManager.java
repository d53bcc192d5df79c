/*
 * Fetches an authorization code for an app id by posting a signed form and blocking the calling
 * thread until the reply arrives. requestAuthorization builds the parameters with buildAuthParams
 * and posts them through an HttpsClient. That client's callback parses the reply with
 * parseAuthCode and then wakes the waiting caller through signalDone. The results land in the
 * shared fields code and authCode, and requestAuthorization returns authCode.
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

public class AuthOpenCodeManager {

	public class AuthParamKeys {
		public static final String userName = "user_name";
		public static final String sessionId = "session_id";
		public static final String packageName = "package_name";
		public static final String timestamp = "timestamp";
		public static final String appId = "app_id";
		public static final String packageHash = "package_hash";
		public static final String sign = "sign";
	}
	
	public class AuthCodeResponseKeys {
		public static final String code = "code";
		public static final String msg = "msg";
		public static final String body = "body";
		public static final String authorizationCode = "authorization_code";
	}
	
	/**
	 * Not cleared before a request, so after a failed or non-zero reply the caller gets the value
	 * from an earlier successful call, or null if there was none.
	 */
	public String authCode;
	public int code;
	public HttpsClient request;
	public AuthCallback listener;
	public Object lock = new Object();
	public boolean done;
	
	/**
	 * Sets done before notifyAll under the same lock, so a caller that has not yet reached wait
	 * sees the flag and skips waiting.
	 */
	private void signalDone() {
		synchronized (lock) {
			done = true;
			lock.notifyAll();
		}
	}
	
	public boolean parseAuthCode(String json) {
		try {
			JSONObject jobj = new JSONObject(json);
			code = jobj.getInt(AuthCodeResponseKeys.code);
			if (code == 0) {
				JSONObject body = jobj.getJSONObject(AuthCodeResponseKeys.body);
				authCode = body.getString(AuthCodeResponseKeys.authorizationCode);
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public String requestAuthorization(String appid, String packageName, String packageHash) {
		Map<String, String> params = buildAuthParams(appid);
		// Reset before posting so that a flag left over from the previous call cannot end this
		// call's wait early.
		synchronized (lock) {
			done = false;
		}
		new HttpsClient(new NetCallback() {
			@Override
			public void onResult(int type, Object obj) {
				switch (type) {
				case 5: // 请求完成
					parseAuthCode((String) obj);
					signalDone();
					break;
				case 0: // 请求失败
					signalDone();
					break;
				default:
					break;
				}
			}
		}).postForm(URL.appendURLParamNoSign(URL.URL_ACCOUNT_AUTHOPEN_CODE), params);
		synchronized (lock) {
			if (!done) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
					LOG.e(e);
				}
			}
		}
		return authCode;
	}
	
	/**
	 * Keys go into a TreeMap so they iterate in ascending order for the sorted string. sign is
	 * added only after that string is built, so it is not part of what gets signed.
	 */
	public Map<String, String> buildAuthParams(String appid) {
        SortedMap<String, String> params = new TreeMap<String, String>();
        params.put(AuthParamKeys.userName, Account.getInstance().getUserName());
        params.put(AuthParamKeys.sessionId, Account.getInstance().getUserSSID());
        params.put(AuthParamKeys.timestamp, String.valueOf(System.currentTimeMillis()));
        params.put(AuthParamKeys.appId, appid);
		
		String sortParams = Util.getSortedParamStr(params);
        params.put(AuthParamKeys.sign, Account.getInstance().decryptString(sortParams));
		return params;
	}

}
