/*
 * Requests an access token for an app and reports it asynchronously through an AuthCallback.
 * requestToken stores the callback, builds signed parameters with buildTokenParams and posts them.
 * On a finished request, the HttpsClient callback parses the reply with parseTokenResponse, which
 * fills the shared token. It then copies code into the token's error number and reports success or
 * failure. A transport failure sets code to -1 and is reported as failure.
 */
package com.torbedor.iReader.account;

import android.text.TextUtils;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpsClient;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONObject;

import app.core.AuthCallback;
import app.core.NetCallback;

public class AuthTokenManager {

	public class TokenParamKeys {
		public static final String userName = "user_name";
		public static final String sessionId = "session_id";
		public static final String packageName = "package_name";
		public static final String timestamp = "timestamp";
		public static final String appId = "app_id";
		public static final String packageHash = "package_hash";
		public static final String sign = "sign";
	}

	public class TokenResponseKeys {
		public static final String code = "code";
		public static final String msg = "msg";
		public static final String body = "body";
		public static final String openUid = "open_uid";
		public static final String accessToken = "access_token";
		public static final String expiresIn = "expires_in";
	}

	/**
	 * Server result code from the last reply, or -1 after a failed request; it is copied into
	 * token before each callback.
	 */
	public int code;
	public HttpsClient request;
	/**
	 * One instance is reused across requests, so a later reply overwrites uid, token and expiry in
	 * the same object an earlier callback received.
	 */
	public AuthToken token = new AuthToken();
	public AuthCallback callback;

	/**
	 * Succeeds only when code is 0 and both open_uid and access_token are non-empty; expires_in is
	 * stored as the server's number without conversion. Whenever it returns false, the token keeps
	 * its earlier values, because the setters run only after every check has passed.
	 */
	public boolean parseTokenResponse(String json) {
		try {
			JSONObject jobj = new JSONObject(json);
			code = jobj.getInt(TokenResponseKeys.code);
			if (code == 0) {
				JSONObject body = jobj.getJSONObject(TokenResponseKeys.body);
				String uid = body.getString(TokenResponseKeys.openUid);
				String tkToken = body.getString(TokenResponseKeys.accessToken);
				long expire = body.getLong(TokenResponseKeys.expiresIn);
				if (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(tkToken)) {
					token.setUid(uid);
					token.setToken(tkToken);
					token.setExpire(expire);
				} else {
					return false;
				}
			} else {
				return false;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public void requestToken(String appid, String packageName, String packageHash, AuthCallback callback) {
		// Replaces any earlier callback, so a reply to a previous request is reported to the
		// newest callback.
		this.callback = callback;
		Map<String, String> params = buildTokenParams(appid, packageName, packageHash);
		new HttpsClient(new NetCallback() {
			@Override
			public void onResult(int type, Object obj) {
				switch (type) {
				case 5: // 请求完成
					boolean result = parseTokenResponse((String) obj);
					AuthTokenManager.this.token.setErrorNo(AuthTokenManager.this.code);
					if (!result) {
						if(AuthTokenManager.this.callback != null){
							AuthTokenManager.this.callback.onAuthResult(false, code, token, null);
						}
					}
					if (result && AuthTokenManager.this.callback != null) {
						AuthTokenManager.this.callback.onAuthResult(true, code, token, null);
					}
					break;
				case 0: // 请求失败
					// Every failure, "recv timeout" included, sets code to -1, so a failure
					// never reports the success code.
					code = -1;
					if (obj != null) {
						if (obj instanceof String) {
							String s = (String) obj;
							if ("recv timeout".equals(s)) {
								code = -1;
							}
						}
					}
					AuthTokenManager.this.token.setErrorNo(AuthTokenManager.this.code);
					if (AuthTokenManager.this.callback != null) {
						AuthTokenManager.this.callback.onAuthResult(false, AuthTokenManager.this.code, token, null);
					}
					break;
				default:
					break;
				}
			}
		}).postForm(URL.appendURLParamNoSign(URL.URL_ACCOUNT_AUTHOPEN_TOKEN), params);
	}
	
	/**
	 * Uses the same sorted-map signing as the code request. package_name and package_hash are
	 * added before the sorted string is built, so they are covered by the signature; sign itself
	 * is added afterwards.
	 */
	public Map<String, String> buildTokenParams(String appid, String packageName, String packageHash) {
        SortedMap<String, String> params = new TreeMap<String, String>();
        params.put(TokenParamKeys.userName, Account.getInstance().getUserName());
        params.put(TokenParamKeys.sessionId, Account.getInstance().getUserSSID());
        params.put(TokenParamKeys.timestamp, String.valueOf(System.currentTimeMillis()));
        params.put(TokenParamKeys.appId, appid);
        params.put(TokenParamKeys.packageName, packageName);
        params.put(TokenParamKeys.packageHash, packageHash);
		String sortParams = Util.getSortedParamStr(params);
		params.put(TokenParamKeys.sign, Account.getInstance().decryptString(sortParams));
		return params;
	}
}
