/*
 * Signs a user in with an external platform account, or binds such an account to the signed-in
 * user. startAuthorize hands thirdAuthorListener to ThirdAuthorUtil. When authorization reports
 * back, onAuthorCallback takes the uid and access token and, according to the mode set through
 * setEvent, posts them to the login or the bind endpoint. A successful login fills a UserProfile,
 * stores it on the PlatformLoginRequest and calls its loginWithPlatform. Bind results go to the
 * ThirdPartyBindCallback when one is set. Authorization failures go to that callback, or to a
 * toast when none is set.
 */
package com.torbedor.iReader.account;

import android.content.Context;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.thirdAuthor.ThirdAuthorUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.net.HttpsClient;
import com.torbedor.read.edu.R;

import org.json.JSONObject;

import app.core.ThirdAuthCallback;
import app.core.AuthResult;
import app.core.NetCallback;
import app.core.PageRouter;
import app.core.ThirdPartyBindCallback;
import app.core.UserProfile;

/**
 * @Description 第三方账户登陆
 */
public class ThirdAuthorLogin {
	/**
	 * Values for setEvent. With any value other than these two, a successful authorization is only
	 * logged.
	 */
	public static final int MODE_LOGIN = 0;
	public static final int MODE_BIND = 1;
	private int mode = MODE_LOGIN;
	private ThirdPartyBindCallback callback;
	/**
	 * The single listener this object passes to ThirdAuthorUtil. It forwards every result to
	 * onAuthorCallback.
	 */
	private ThirdAuthCallback thirdAuthorListener = new ThirdAuthCallback() {

		@Override
		public void onAuthResult(String authorType, int retCode, AuthResult bundle, String error) {
			onAuthorCallback(authorType, retCode, bundle, error);
		}
	};

	private PlatformLoginRequest platformLogin;

	public ThirdAuthorLogin(PlatformLoginRequest account) {
		this.platformLogin = account;
	}

	/**
	 * 构建第三方登录、绑定请求参数，登录时不带当前账号信息
	 */
	private ArrayMap<String, String> buildParams(boolean login, String authorType, String uid, String token) {
		// Login and bind differ only in the userName and token pair, which is sent only when
		// binding.
		ArrayMap<String, String> params = new ArrayMap<String, String>();
		params.put("device", DeviceInfor.mModelNumber);
		if (!login) {
			params.put("userName", Account.getInstance().getkUser());
			params.put("token", Account.getInstance().getkToken());
		}
		params.put("platform", authorType);
		params.put("uid", uid);
		params.put("authToken", token);
		params.put("channelId", Device.channel);
		params.put("versionId", Device.APP_UPDATE_VERSION);
		params.put("imei", DeviceInfor.getIMEI());
		params.put("pkgName", APP.getPackageName());
		// authMode is added after signing, so the sign does not cover it. Every other field must
		// be in place before signParamsWithHash.
		AccountLoginBase.signParamsWithHash(params);
		params.put("authMode", "token");
		return params;
	}

	/**
	 * 第三方授权回调，成功后按当前模式登录或绑定
	 */
	private void onAuthorCallback(String authorType, int retCode, AuthResult bundle, String error) {
		// retCode 1 logs in or binds; an error (such as the platform app not installed) or a cancel is
		// told to the user.
		if (retCode == ThirdAuthorUtil.AUTH_SUCCESS) {
			String uid = bundle.uid;
			String token = bundle.accessToken;
			// expires is used only in the log line below.
			String expires = String.valueOf(bundle.expiresIn);
			if (mode == MODE_LOGIN) {
				loginByOAuth(authorType, uid, token);
			} else if (mode == MODE_BIND) {
				bindByOAuth(authorType, uid, token);
			}
			LOG.I("Author", "AuthorCallbackBundler authorType:" + authorType + " uid:" + uid + " expires:" + expires);
		} else {
			// The platform's error text is shown only for AUTH_ERROR with a non-empty message. Any
			// other failure code, or an empty error, shows the generic authorize_failure string.
			String text = retCode == ThirdAuthorUtil.AUTH_ERROR && !TextUtils.isEmpty(error) ? error : APP.getString(R.string.authorize_failure);
			if (callback != null) {
				callback.onResult(false, text);
			} else {
				APP.showToast(text);
			}
		}
	}

	/**
	 * 绑定第三方账号
	 *
	 * @param authorType 第三方账号类型
	 */
	public void bindByOAuth(String authorType, String uid, String token) {
		// onStart fires before the request is sent. A reply or a request error then ends in
		// onResult, which is true only when the reply's code is 0.
		if (callback != null) callback.onStart();
		HttpsClient task = new HttpsClient(new NetCallback() {
			@Override
			public void onResult(int eventId, Object param) {
				switch (eventId) {
					case 5: // response string received
						LOG.E("AuthorCallbackBundler ", "bindByOAuth AuthorCallbackBundler EVENT_ON_FINISH_STRING data:" + param.toString());
						try {
							JSONObject obj = new JSONObject((String) param);
							// A reply without code reads as -1, so it counts as a failure.
							int code = obj.optInt("code", -1);
							String msg = obj.optString("msg", "");
							if (callback != null) callback.onResult(code == 0, msg);
						} catch (Exception e) {
							if (callback != null) callback.onResult(false, "");
							LOG.e(e);
						}
						break;
					case 0: // request error
						LOG.E("AuthorCallbackBundler ", "bindByOAuth AuthorCallbackBundler EVENT_ON_ERROR data:" + param.toString());
						if (callback != null) callback.onResult(false, param.toString());
						break;
				}
			}
		});
		String url = URL.appendURLParamNoSign(URL.URL_ACCOUNT_BINDBYOAUTH);
		task.postFormResolved(url, buildParams(false, authorType, uid, token));
	}

	public void registerListener() {
		ThirdAuthorUtil.removeCallback(thirdAuthorListener);
	}

	/**
	 * 第三方账号登录
	 *
	 * @param authorType 第三方账号类型
	 */
	public void loginByOAuth(String authorType, String uid, String token) {
		HttpsClient task = new HttpsClient(new NetCallback() {
			@Override
			public void onResult(int eventId, Object param) {
				switch (eventId) {
					case 5: // response string received
						LOG.E("AuthorCallbackBundler ", "get AuthorCallbackBundler EVENT_ON_FINISH_STRING data:" + param.toString());
						try {
							JSONObject obj = new JSONObject((String) param);
							// Three outcomes: code 0 signs in, code 26003 shows a dialog that can
							// open a claim page, and any other code shows msg as a toast.
							int code = obj.optInt("code", -1);
							String msg = obj.optString("msg");
							if (code == 0) {
								JSONObject body = obj.getJSONObject("body");
								// Without a PlatformLoginRequest, a successful reply is dropped.
								// kUser is set to the returned userName, and usrMsg is merged in
								// by parseFromJson before avatar and nick are copied to the
								// request.
								if (getAccount(ThirdAuthorLogin.this) != null) {
									UserProfile profile = new UserProfile();
									profile.userName = body.getString("userName");
									profile.kUser = profile.userName;
									profile.kToken = body.getString("token");
									String msgStr = body.optString("usrMsg");
									UserProfile.parseFromJson(msgStr, profile);
									getAccount(ThirdAuthorLogin.this).session = profile;
									getAccount(ThirdAuthorLogin.this).setAvatar(profile.avatar);
									getAccount(ThirdAuthorLogin.this).setNick(profile.nick);
									// The uid and authToken passed here come from the reply body,
									// not from the authorization result.
									getAccount(ThirdAuthorLogin.this).loginWithPlatform("k12", 0, body.getString("uid"), body.getString("authToken"), String.valueOf(0));
								}
							} else if (code == 26003) {
								JSONObject bodyData = obj.optJSONObject("body");
								APP.showDialog("", msg, R.array.alert_logoff_dialog, new IDefaultFooterListener() {
									@Override
									public void onEvent(int what, Object object) {
										// Only event 12 from the dialog opens the page. Its URL is
										// URL_USER_CLAIM with the body's userName appended, or
										// with an empty name when the body lacks it.
										if (what == 12) {
											try {
												if (bodyData != null) {
													String account = bodyData.optString("userName", "");
													PageRouter.openUrlWithNewActivity(APP.getCurrActivity(), URL.appendURLParam(URL.URL_USER_CLAIM + account), null, -1, true);
												}
											} catch (Throwable throwable) {
												LOG.e(throwable);
											}

										}
									}
								}, null);
							} else {
								APP.showToast(msg);
							}
						} catch (Throwable e) {
							LOG.e(e);
						}
						break;
					case 0: // request error
						// A request error on login is only logged, and no callback or toast
						// follows.
						LOG.E("AuthorCallbackBundler ", "get AuthorCallbackBundler EVENT_ON_ERROR data:" + param.toString());
						break;
				}
			}
		});
		String url = URL.appendURLParamNoSign(URL.URL_ACCOUNT_LOGINBYOAUTH);
		task.postFormResolved(url, buildParams(true, authorType, uid, token));
	}

	/**
	 * The account argument goes to ThirdAuthorUtil unchanged. Results arrive later on
	 * thirdAuthorListener.
	 */
	public void startAuthorize(Context context, String account) {
		ThirdAuthorUtil.launchAuth(context, account,thirdAuthorListener);
	}

	public void setEvent(int mode) {
		this.mode = mode;
	}

	public void setIBundingThirdCallback(ThirdPartyBindCallback listener) {
		this.callback = listener;
	}

	/**
	 * Lets the anonymous callbacks reach the outer instance's request object.
	 */
	private static PlatformLoginRequest getAccount(ThirdAuthorLogin author) {
		return author.platformLogin;
	}

}
