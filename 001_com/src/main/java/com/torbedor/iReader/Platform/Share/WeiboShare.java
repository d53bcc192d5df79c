/*
 * Shares to Weibo by composing a status text and opening WeiboShareActivity with it and an
 * optional picture path. share() checks that the client is installed and the network is up, stores
 * the link for the message type in shareUrl, logs a click and calls startShareActivity. That
 * method truncates the text and appends the tag and link. A short-URL request also exists: its
 * callback stores the shortened link and opens the same activity, or clears the stored
 * authorization on error code 10006. login() starts third-party authorization, and its callback
 * shows the edit box or shares directly. handleResultCode maps the activity's result codes to
 * success or status 2.
 */
package com.torbedor.iReader.Platform.Share;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.thirdAuthor.ThirdAuthorUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpsClient;
import com.torbedor.read.edu.R;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.ThirdAuthCallback;
import app.core.AuthResult;
import app.core.BehaviorEvent;
import app.core.CountedLabel;
import app.core.ImageEntry;
import app.core.LocalImageEntry;
import app.core.NetCallback;
import app.core.StringUtil;

/**
 * 调用新浪微博客户端分享
 */
public class WeiboShare extends ShareBase {

	/**
	 * Character cap used by truncateText. startShareActivity reserves 7 of it.
	 */
	private static final int WEIBO_TEXT_LIMIT = 140;

	private static final String SHORTEN_URL_API =
			"https://api.weibo.com/2/short_url/shorten.json";

	private static final String ACCESS_TOKEN_KEY = "access_token";
	private static final String URL_LONG_KEY = "url_long";

	public static final String STATUS_KEY = "status";
	public static final String PIC_KEY = "pic";
    /**
     * Written by share() or the short-URL callback, and read by startShareActivity.
     */
    private String shareUrl;

	/**
	 * Scans every installed package and compares lower-cased names. A null package manager or any
	 * thrown error gives false.
	 */
	public static boolean isWeiboInstalled(Context context) {
		boolean isInstalled = false;
		try {
			PackageManager packageManager = context.getApplicationContext().getPackageManager();
			if (packageManager == null) {
				return isInstalled;
			}
			List<PackageInfo> packageList = packageManager.getInstalledPackages(0);
			for (PackageInfo packageItem : packageList) {
				if ("com.sina.weibo".equals(packageItem.packageName.toLowerCase(Locale.ENGLISH))) {
					isInstalled = true;
					break;
				}
			}
		} catch (Throwable e) {
			isInstalled = false;
		}
		return isInstalled;
	}

	public static class ShareResultCode {
		public static final int SHARE_SUCCESS = -1;
		public static final int USER_CANCEL = -2;
		public static final int ERROR_SHARE_FAILED = -3;
	}

	private NetCallback shortenListener = new NetCallback() {

		// Once set, this stays true on the listener, so later failed short-URL results no longer
		// call finishWithStatus.
		public boolean tokenLost = false;

		@Override
		public void onResult(int status, Object obj) {
			switch (status) {
				// Status 0 and an empty short URL under status 5 both fall through to the status-2
				// finish below. Status 11 reads the error body. Any other status returns silently.
				case 0:
					break;
				case 5:
					String response = (String) obj;
					String shareURL = parseShortUrl(response);
					if (!StringUtil.isEmpty(shareURL)) {
						shareUrl = shareURL;
						//创建启动新浪微博的intent
						startShareActivity();
						return;
					}
					break;
				case 11:
					try {
						CountedLabel err = (CountedLabel) obj;
						JSONObject jsonObject = new JSONObject(err.body);
						int code = jsonObject.optInt("error_code");
						if (code == 10006) {
							// 微博分享的token丢失需要重新授权
							tokenLost = true;
							APP.showToast("授权信息丢失，请重新授权");
							ThirdAuthorUtil.clearAuthInfo(context, "weibo");
						}
					} catch (Throwable ex) {
						LOG.e(ex);
					}
					return;
				default:
					return;
			}
			if(!tokenLost) {
				Context c = context;
				// A null context falls back to APP for the error string.
				String errorMsg = c == null ? APP.getString(R.string.tip_net_error) : c.getString(R.string.tip_net_error);
				finishWithStatus(2, errorMsg);
			}
		}
	};

    /**
     * 拼接分享内容并打开微博分享页
	 */
	private void startShareActivity() {

		// An empty string keeps the concatenation below from writing "null" as the link.
		if(shareUrl == null) {
			shareUrl = "";
		}

		// A default web speaker gives no title, an empty speaker gives the read_share_content
		// string, and otherwise the speaker is used.
		String title = ShareUtil.isDefaultWebSpeaker(message.mSpeaker) ? "" : (StringUtil.isEmpty(message.mSpeaker) ?
				context.getString(R.string.read_share_content) : message.mSpeaker);

		StringBuilder builder = new StringBuilder();
		builder.append(title).append(TextUtils.isEmpty(message.mTitle) ? "":message.mTitle + "——").append(message.mContent);
		// Example: title "A", mTitle "B", content "C" gives "AB——C". The tag and link are appended
		// after truncation, so they are never cut. mContent is overwritten, so a second call
		// builds on the altered text.
		message.mContent = truncateText(builder.toString(), 7);
		message.mContent = message.mContent + "#示例应用#" + shareUrl;
		String image = "";
		// Only image requests carry a picture path. Other messages open the activity with text
		// alone.
		if (message instanceof MessageReqImage){
			image = ((MessageReqImage)message).mImageURL;
        }
        launchShareActivity(message.mContent, image);
    }

	private void launchShareActivity(String text, String photoPath) {
		Intent intent = new Intent();
		intent.setClass(context, WeiboShareActivity.class);
		// Empty text or path values are left out of the intent entirely.
		if (!TextUtils.isEmpty(text)) {
			intent.putExtra(STATUS_KEY, text);
		}

		if (!TextUtils.isEmpty(photoPath)) {
			intent.putExtra(PIC_KEY, photoPath);
		}
		context.startActivity(intent);
	}

	private String truncateText(String str, int reservedLength) {
        int strLen = str.length();
        StringBuilder builder = new StringBuilder();
        // Example with reservedLength 7: the limit is 133. A 200-char string keeps 130 chars plus
        // "..." for 133, while a 133-char string is returned unchanged.
        int limit = WEIBO_TEXT_LIMIT - reservedLength;
		if (strLen > limit) {
			int sucLen = limit - 3;
            builder.append(str.substring(0, sucLen));
            builder.append("...");
		} else {
            builder.append(str);
		}
        return builder.toString();
	}

	private int checkResponseCode(String result) {
		// Returns 0 with no error_code, 1 for "20019", and 2 for any other code or for unparsable
		// JSON.
		int ret = 2;
		try {
			JSONObject jsonObject = new JSONObject(result);
			if (jsonObject.has("error_code")) {
				if (jsonObject.getString("error_code").equals("20019")) {
					ret = 1;
				}
			} else {
				ret = 0;
			}

		} catch (Exception e) {
		}
		return ret;
	}

	private LinkedHashMap<String, String> buildParams(Context context, String url){
		//构造参数
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		// The token comes from the stored weibo authorization, and the url is put under the status
		// key.
		params.put(ACCESS_TOKEN_KEY, ThirdAuthorUtil.getAccessToken(this.context, "weibo"));
		params.put(STATUS_KEY, url);
		return params;
	}

	private void requestShortUrl(String longUrl){
		String[] url = {longUrl};
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put(ACCESS_TOKEN_KEY, ThirdAuthorUtil.getAccessToken(this.context, "weibo"));
		params.put(URL_LONG_KEY, url[0]);
		HttpsClient client = new HttpsClient(shortenListener);
		// The reply arrives in shortenListener, which stores the short link and opens the share
		// page.
		client.postFormResolved(SHORTEN_URL_API, params);
	}

	/**
	 * Returns url_short from the first "urls" element when its result is "true". Otherwise it
	 * returns null, or an empty string on a JSON error. Both count as empty in the callback and
	 * lead to status 2.
	 */
	private String parseShortUrl(String jsonObject) {
		String shortUrl = null;
		try {
			JSONObject json = new JSONObject(jsonObject);
			JSONArray jsonArray = json.getJSONArray("urls");
			JSONObject resultJson = jsonArray.getJSONObject(0);
			if ("true".equals(resultJson.getString("result"))) {
				shortUrl = resultJson.getString("url_short");
			}
		} catch (JSONException e) {
			shortUrl = "";
			LOG.e(e);
		}
		return shortUrl;
	}

	/**
	 * 微博分享
	 * @param context Context上下文
	 * @param message 消息实体
	 */
	public WeiboShare(Context context, MessageReq message) {
		super(context, message);
	}

	@Override
	public void share() {
        if (!isWeiboInstalled(context)) {
			reportShareEvent(false);
			finishWithStatus(11, APP.getString(R.string.tip_no_weibo));
			return;
        }
		// 网络不可用
		if (Device.getNetType() == -1) {
			// No network finishes with status 12 here, while a missing client gives 11.
			finishWithStatus(12, context
					.getString(R.string.share_fail));
			return;
		}
		// A local image entry falls back to the default URL, an image entry keeps its own link
		// even if empty, a note keeps the current shareUrl, and an image request uses mExtraUrl.
		if(message instanceof LocalImageEntry){
			shareUrl = ((LocalImageEntry) message).shareUrl;
			if(StringUtil.isEmpty(shareUrl)) {
				shareUrl = ShareUtil.getDefaultShareURL();
			}
		}
		else if(message instanceof ImageEntry){
			shareUrl = ((ImageEntry) message).shareUrl;
		}
		else if(message instanceof MessageReqNote){
			// 笔记分享沿用已有链接
		}
		else if(message instanceof MessageReqImage){
			shareUrl = ((MessageReqImage)message).mExtraUrl;
		}
		// 打点
		reportShareEvent(true);
		startShareActivity();
	}
	
	@Override
	public void clearState() {
		super.clearState();
	}
	
	@Override
	public void login() {
		// The install check is repeated here so authorization is never launched without the
		// client.
		if (!isWeiboInstalled(context)) {
			reportShareEvent(false);
			finishWithStatus(11, APP.getString(R.string.tip_no_weibo));
			return;
		}
		ThirdAuthorUtil.launchAuth(context, "weibo", authListener);
	}

    public void reportShareEvent(boolean isEnterApp){
        if (message instanceof ImageEntry && !TextUtils.isEmpty(((ImageEntry)message).shareUrl)) {
            BehaviorEvent bEvent = new BehaviorEvent();
            bEvent.page_key = "share_page";
            bEvent.page_name = "分享页面";
            bEvent.cli_res_type = "click_sina";
            bEvent.cli_res_name = "点击微博";
            bEvent.shareUrl = ((ImageEntry)message).shareUrl;
            bEvent.enterType = isEnterApp?"enter_app":"enter_popup";
            Util.clickEvent(bEvent);
        }
    }
    
    @Override
	public boolean isReady() {
		// Ready only while a weibo authorization is stored.
		return ThirdAuthorUtil.isAuthorized(context, "weibo");
	}

	private ThirdAuthCallback authListener = new ThirdAuthCallback(){

		@Override
		public void onAuthResult(String platform, int stateCode, AuthResult result, String description) {
			// Without authorization this shows a toast and stops. Otherwise it shows the edit box
			// unless isHideEdit is set, and in that case it shares directly.
			if (!isReady()) {
				APP.showToast(R.string.authorize_failure);
				return;
			} else if (isReady()) {
				if (!message.isHideEdit) { // 显示分享编辑框
					showEdit();
					return;
				}
				//直接跳转微博分享
				share();
			}
		}
	};

	public void handleResultCode(int result){
		// -1 counts as success. -2 and -3 finish with status 2 and a cancel or failure text,
		// falling back to fixed strings when context is null. Other values are ignored.
		switch (result) {
			case WeiboShare.ShareResultCode.SHARE_SUCCESS://分享发送成功
				onShareSuccess();
				break;
			case WeiboShare.ShareResultCode.USER_CANCEL://用户取消微博
				finishWithStatus(2, context != null ? context.getString(R.string.user_cancel) : "已取消");
				break;
			case WeiboShare.ShareResultCode.ERROR_SHARE_FAILED://分享发送失败
				finishWithStatus(2, context != null ? context.getString(R.string.share_fail) : "分享失败");
				break;
		}
	}

}
