/*
 * Shares a request to QQ friends or QQ Zone through the Tencent SDK, once the QQ app is installed
 * and the stored "qq" authorization is valid. doShare starts a platform login. Its authListener
 * then either calls startShare, when the request hides its edit screen, or notifies cancellation.
 * startShare branches on the runtime type of messageReq to build a Bundle and call shareToQQ,
 * shareToQzone or publishToQzone. Every SDK call reports through qqListener, which the hosting
 * activity reaches by forwarding onActivityResult here. canShare also refreshes isPadDevice, which
 * the later share paths read.
 */
package app.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.torbedor.iReader.Platform.Share.MessageReq;
import com.torbedor.iReader.Platform.Share.MessageReqImage;
import com.torbedor.iReader.Platform.Share.MessageReqNote;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.Platform.Share.ShareEnum;
import com.torbedor.iReader.Platform.Share.ShareUtil;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import account.login.AuthListener;
import account.login.AuthorCallbackBundler;
import account.login.PlatformLoginTask;
import app.support.BitmapUtils;
import app.core.StringUtil;
import app.thirdauth.ThirdAuthManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class QqShare extends ShareHandler {
	/**
	 * SDK instance created once per handler from the app id registered for "qq"; every share call
	 * and onActivityResult go through it.
	 */
	public Tencent tencent;
	/**
	 * Set by canShare when Device.getNetType returns 2 or 4, and false until canShare first runs.
	 * When true, a local image is swapped for a cover URL in web-page shares and makes image and
	 * note shares end early.
	 */
	public boolean isPadDevice;
	/**
	 * Single listener for all SDK callbacks: completion calls onShareFailed, cancellation only
	 * recycles the Share singleton without calling onShareFinished, and an error ends the share
	 * with status 2.
	 */
	public IUiListener qqListener = new IUiListener() {
		@Override
		public void onComplete(Object values) {
			onShareFailed();
		}

		@Override
		public void onCancel() {
			Share.getInstance().recycle();
		}

		@Override
		public void onError(UiError e) {
			int status = 2;
			String tip = null;
			// The SDK's message is shown unless the error is null, the message is empty or it is
			// the literal "unknown error"; those cases fall back to the generic failure text.
			if (null != e && !TextUtils.isEmpty(e.errorMessage)
					&& !"unknown error".equals(e.errorMessage)) {
				tip = e.errorMessage;
			} else {
				tip = "分享失败";
			}
			onShareFinished(status, tip);
		}
	};

	public AuthListener authListener = new AuthListener() {
		@Override
		public void onStart() {

		}

		@Override
		public void onEnd() {

		}

		@Override
		public void onResult(boolean successed, int step, String info) {
			// canShare is evaluated here, so it also refreshes isPadDevice. A failed login without
			// valid auth only shows a toast and leaves the share open; a login that reports
			// success while auth is still invalid ends the share with status 2.
			if (!canShare() && !successed) {
				APP.showToast(R.string.authorize_failure);
				return;
			}
			if (canShare()) {
				// With the edit screen hidden the share is sent at once; otherwise
				// notifyShareCancelled hands control back.
				if (messageReq.isHideEdit)
					startShare();
				else
					notifyShareCancelled();
			} else {
				onShareFinished(2, context.getString(R.string.authorize_failure));
			}
		}
	};

	public IAccountChangeCallback accountListener = new IAccountChangeCallback() {
		@Override
		public boolean onBeforeAccountChange(String account, String newAccount) {
			// Permits the change only when there is no current account or the new account equals
			// it; switching between two different accounts returns false, and a null newAccount
			// with an existing account also returns false.
			if (StringUtil.isEmpty(account)
					|| (!StringUtil.isEmpty(account) && account
							.equals(newAccount))) {
				return true;
			}
			return false;
		}

		@Override
		public boolean onAfterAccountChange(String account, String newAccount) {
			return true;
		}
	};

	/**
	 * The SDK instance is tied to the given context, and every share call casts that context to
	 * Activity, so a non-Activity context fails with ClassCastException when a share is sent.
	 */
	public QqShare(Context context, MessageReq req) {
		super(context, req);
		tencent = Tencent.createInstance(
				ThirdAuthManager.getAppId(APP.getAppContext(), "qq"),
				context);
	}

	/**
	 * Scans every installed package for the QQ package name, compared in lower case; any Throwable
	 * during the scan, including one from a null context, makes the result false.
	 */
	public static boolean isQqInstalled(Context context) {
		boolean retval = false;
		try {
			PackageManager packageManager = context
					.getApplicationContext().getPackageManager();
			if (null == packageManager)
				return false;
			List<PackageInfo> appInfoList = packageManager
					.getInstalledPackages(0);
			int count = appInfoList.size();
			for (int i = 0; i < count; ++i) {
				PackageInfo info = appInfoList.get(i);
				String pkgName = info.packageName;
				if (pkgName.toLowerCase(Locale.ENGLISH).equals(
						"com.tencent.mobileqq")) {
					retval = true;
					break;
				}
			}
		} catch (Throwable e) {

		}
		return retval;
	}

	/*
	 * 分享网页到qq好友或qq空间；分享到qq空间时，本地图片先转存到缓存目录。
	 */
	private void shareWebPage(LocalImageShareRequest localShare) {
		// On pad devices a local image is not sent directly: coverId 0 selects the default cover
		// store, and any other id builds a cover download URL from that id.
		if (isPadDevice && localShare.isLocal()) {
			if (localShare.coverId == 0) {
				localShare.mImageURL = ShareUtil.getDefualtCoverStore();
			} else if (localShare.coverId != 0) {
				localShare.mImageURL = URL.URL_COVER_DOWNLOAD
						+ localShare.coverId;
			}
		}

		Bundle params = new Bundle();
		params.putString("appName",
				context.getString(R.string.app_name));
		// A blank summary falls back to the request's content; every share path in this class
		// repeats this rule.
		params.putString(
				"summary",
				StringUtil.isBlank(messageReq.mSummary) ? messageReq.mContent
						: messageReq.mSummary);
		params.putString("title", messageReq.mTitle);

		String target = StringUtil.isBlank(localShare.url) ? ShareUtil
				.getDefaultShareURL() : localShare.url;
		// The handler's hash code is appended with "&": for example ".../book?id=5" with hash code
		// 12345 becomes ".../book?id=5&uique=12345".
		target += "&uique=" + hashCode();
		if (messageReq.mEnum == ShareEnum.QQ_ZONE) {
			// Both branches fall back to the default cover path when the request carries no image.
			if (!localShare.hasImage()) {
				localShare.mImageURL = ShareUtil.getDefaultCoverPath();
			}
			// QQ Zone gets a local image as a cached file. The image is loaded through
			// VolleyLoader and saved under the cache directory, named by the MD5 of its path.
			// mImageURL then points to that file. The bitmap is recycled right after saving, so it
			// cannot be reused.
			if (localShare.isLocal()) {
				String cachePath = PATH.getCacheDir()
						+ MD5.getMD5(localShare.mImageURL);
				Bitmap bmp = VolleyLoader.getInstance().get(
						localShare.mImageURL, 0, 0);
				BitmapUtils.saveBitmap(bmp, cachePath);
				BitmapUtils.recycle(bmp);
				localShare.mImageURL = cachePath;
			}
			ArrayList<String> imageUrl = new ArrayList<String>();
			// The Zone API takes a list; a blank URL leaves the list empty instead of adding an
			// empty entry.
			if (!StringUtil.isBlank(localShare.mImageURL)) {
				imageUrl.add(localShare.mImageURL);
			}
			params.putStringArrayList("imageUrl",
					imageUrl);
			params.putString("targetUrl", target);
			params.putInt("req_type", 1);
			tencent.shareToQzone((Activity) context, params, qqListener);
		} else {
			// The friends branch sends one imageUrl string and adds cflag 2, which the Zone branch
			// does not.
			if (!localShare.hasImage()) {
				localShare.mImageURL = ShareUtil.getDefaultCoverPath();
			}
			params.putString("imageUrl",
					localShare.mImageURL);
			params.putString("targetUrl", target);
			params.putInt("req_type", 1);
			params.putInt("cflag", 2);
			tencent.shareToQQ((Activity) context, params, qqListener);
		}
	}

	private void shareImage(MessageReqImage messReq) {
		// A local image on a pad device ends the share with status 2 and a specific tip before any
		// Bundle is built.
		if (isPadDevice&&messReq.isLocal()) {
			onShareFinished(2, context.getString(R.string.share_qq_wap_fail));
			return;
		}

		Bundle params = new Bundle();
		params.putString("appName",
				context.getString(R.string.app_name));
		params.putString(
				"summary",
				StringUtil.isBlank(messageReq.mSummary) ? messageReq.mContent
						: messageReq.mSummary);
		params.putString("title", messageReq.mTitle);
		// The extra URL falls back to the default share URL when empty; only the Zone branch sends
		// it, under imageLocalUrl.
		String picExtraUrl = TextUtils.isEmpty(messReq.mExtraUrl) ? ShareUtil
				.getDefaultShareURL() : messReq.mExtraUrl;

		// The Zone branch uses publishToQzone with req_type 3, passes the image as a list and
		// attaches a fixed extMap bundle.
		if (messageReq.mEnum == ShareEnum.QQ_ZONE) {
			ArrayList<String> imageUrl = new ArrayList<String>();
			if (!StringUtil.isBlank(messReq.mImageURL)) {
				imageUrl.add(messReq.mImageURL);
			}
			params.putInt("req_type", 3);
			params.putStringArrayList("imageUrl",
					imageUrl);
			params.putString("imageLocalUrl", picExtraUrl);

			Bundle extMap = new Bundle();
			extMap.putString("hulian_extra_scene", "分享场景");
			extMap.putString("hulian_call_back", "回调信息");
			params.putBundle("extMap", extMap);
			// Qzone分享
			tencent.publishToQzone((Activity) context, params, qqListener);
		} else {
			// For friends the key depends on where the image lives: imageLocalUrl for local files,
			// imageUrl for network images, each with req_type 5. An image that is neither local
			// nor network adds no image key and no req_type.
			if (messReq.isLocal()) {
				params.putString("imageLocalUrl", messReq.mImageURL);
				params.putInt("req_type", 5);
			} else if (messReq.isNet()) {
				params.putString("imageUrl",
						messReq.mImageURL);
				params.putInt("req_type", 5);
			}
			tencent.shareToQQ((Activity) context, params, qqListener);
		}
	}

	private void shareNote(MessageReqNote messReq) {
		// Same pad-device guard as shareImage.
		if (isPadDevice&&messReq.isLocal()) {
			onShareFinished(2, context.getString(R.string.share_qq_wap_fail));
			return;
		}
		Bundle params = new Bundle();
		params.putString("appName",
				context.getString(R.string.app_name));
		params.putString(
				"summary",
				StringUtil.isBlank(messageReq.mSummary) ? messageReq.mContent
						: messageReq.mSummary);
		params.putString("title", messageReq.mTitle);
		// The book URL, or the default share URL when empty, is sent only by the Zone branch,
		// under imageLocalUrl.
		String url = messReq.mBookUrl;
		if (StringUtil.isEmpty(url)) {
			url = ShareUtil.getDefaultShareURL();
		}
		if (messageReq.mEnum == ShareEnum.QQ_ZONE) {
			ArrayList<String> imageUrl = new ArrayList<String>();
			if (!StringUtil.isBlank(messReq.mImageURL)) {
				imageUrl.add(messReq.mImageURL);
			}
			params.putInt("req_type", 3);
			params.putStringArrayList("imageUrl",
					imageUrl);
			params.putString("imageLocalUrl", url);

			Bundle extMap = new Bundle();
			extMap.putString("hulian_extra_scene", "分享场景");
			extMap.putString("hulian_call_back", "回调信息");
			params.putBundle("extMap", extMap);
			// Qzone分享
			tencent.publishToQzone((Activity) context, params, qqListener);
		} else {
			// Friends always receive the note image as a local path with req_type 5, whatever its
			// source.
			params.putString("imageLocalUrl", messReq.mImageURL);
			params.putInt("req_type", 5);
			tencent.shareToQQ((Activity) context, params, qqListener);
		}
	}

	@Override
	public void doShare() {
		// Without QQ the click is logged with false and the share ends with status 11. Otherwise
		// QQ login starts through AuthorCallbackBundler, with authListener deciding the next step,
		// and the click is logged with true.
		if (!isQqInstalled(context)) {
			logClick(false);
			onShareFinished(11,
					APP.getString(R.string.tip_no_qq));
			return;
		}
		final PlatformLoginTask loginTask = new PlatformLoginTask();
		loginTask.setCallback(authListener);
		loginTask.setAccountChangeCallback(accountListener);
		AuthorCallbackBundler cb = new AuthorCallbackBundler(loginTask);
		cb.start(context, "qq");
		logClick(true);
	}

	@Override
	public boolean canShare() {
		// As a side effect this recomputes isPadDevice from the current network type; the pad
		// checks in the share methods read the value left by the last call.
		int type = Device.getNetType(context);
		isPadDevice = (type == 2 || type == 4);
		return ThirdAuthManager.isAuthValid(context, "qq");
	}

	@Override
	public void startShare() {
		// Repeats the install check from doShare, then ends with status 12 when Device.getNetType
		// reports -1, before any request is built.
		if (!isQqInstalled(context)) {
			logClick(false);
			onShareFinished(11,
					APP.getString(R.string.tip_no_qq));
			return;
		}
		if (Device.getNetType() == -1) {
			onShareFinished(12,
					context.getString(R.string.share_fail));
			return;
		}
		// Dispatch follows the runtime type in this order; a request matching several of these
		// types takes the first matching branch.
		if (messageReq instanceof LocalImageShareRequest) {
			LocalImageShareRequest req = (LocalImageShareRequest) messageReq;
			String sharUrl = req.url;
			String localImg = req.mImageURL;
			String weburl = req.mImageURLWeb;
			shareWebPage(req);
			return;
		} else if (messageReq instanceof ShareImageRequest) {
			String sharUrl = "";
			String localImg = "";
			String weburl = "";
			if (messageReq instanceof ShareImageRequest) {
				ShareImageRequest shareActivity = (ShareImageRequest) messageReq;
				sharUrl = shareActivity.description;
				localImg = shareActivity.mImageURL;
				weburl = shareActivity.mImageURLWeb;
			}
			final Bundle params = new Bundle();
			params.putString("appName",
					context.getString(R.string.app_name));
			params.putString(
					"summary",
					StringUtil.isBlank(messageReq.mSummary) ? messageReq.mContent
							: messageReq.mSummary);
			params.putString("title", messageReq.mTitle);
			String url = sharUrl;
			if (messageReq.mEnum == ShareEnum.QQ_ZONE) {
				if (StringUtil.isEmpty(url)) {
					url = ShareUtil.getDefaultShareURL();
				}
				ArrayList<String> imageUrl = new ArrayList<String>();
				if (!StringUtil.isBlank(localImg)) {
					imageUrl.add(localImg);
				}
				params.putStringArrayList("imageUrl",
						imageUrl);
				params.putString("targetUrl", url);
				params.putInt("req_type", 1);
				// Qzone分享
				tencent.shareToQzone((Activity) context, params, qqListener);
			} else {
				// The web image is used only for URLs starting with "http"; an existing local file
				// then overrides it, so when both are present the local path is sent.
				if (!StringUtil.isBlank(weburl)
						&& weburl.toLowerCase().startsWith("http")) {
					params.putString("imageUrl", weburl);
				}
				if (FILE.isExist(localImg)) {
					params.putString("imageUrl", localImg);
				}
				url = StringUtil.isBlank(url) ? ShareUtil.getDefaultShareURL()
						: url;
				params.putString("targetUrl", url);
				params.putInt("req_type", 1);
				params.putInt("cflag", 2);
				tencent.shareToQQ((Activity) context, params, qqListener);
			}
		} else if (messageReq instanceof MessageReqNote) {
			MessageReqNote messReq = (MessageReqNote) messageReq;
			String sharUrl = messReq.mBookUrl;
			String localImg = messReq.mImageURL;
			String weburl = messReq.mImageURLWeb;
			shareNote(messReq);// 书摘分享
			return;
		} else if (messageReq instanceof MessageReqImage) {
			MessageReqImage messReq = (MessageReqImage) messageReq;
			String localImg = messReq.mImageURL;
			String weburl = messReq.mImageURLWeb;
			shareImage(messReq);
			return;
		} else {
			String sharUrl = "";
			String localImg = "";
			String weburl = "";
			final Bundle params = new Bundle();
			params.putString("appName",
					context.getString(R.string.app_name));
			params.putString(
					"summary",
					StringUtil.isBlank(messageReq.mSummary) ? messageReq.mContent
							: messageReq.mSummary);
			params.putString("title", messageReq.mTitle);
			String url = sharUrl;
			if (messageReq.mEnum == ShareEnum.QQ_ZONE) {
				if (StringUtil.isEmpty(url)) {
					url = ShareUtil.getDefaultShareURL();
				}
				ArrayList<String> imageUrl = new ArrayList<String>();
				if (!StringUtil.isBlank(localImg)) {
					imageUrl.add(localImg);
				}
				params.putStringArrayList("imageUrl",
						imageUrl);
				params.putString("targetUrl", url);
				params.putInt("req_type", 1);
				// Qzone分享
				tencent.shareToQzone((Activity) context, params, qqListener);
			} else {
				if (StringUtil.isBlank(weburl)
						|| !weburl.toLowerCase().startsWith("http")) {
					weburl = "";
				} else {
					params.putString("imageUrl", weburl);
				}
				if (FILE.isExist(localImg)) {
					params.putString("imageUrl", localImg);
				}
				url = StringUtil.isBlank(url) ? ShareUtil.getDefaultShareURL()
						: url;
				params.putString("targetUrl", url);
				params.putInt("req_type", 1);
				params.putInt("cflag", 2);
				tencent.shareToQQ((Activity) context, params, qqListener);
			}
		}
	}

	/*** 洞察分享渠道点击行为 **/
	public void logClick(boolean fromActivity) {
		// Only a ShareImageRequest with a non-empty description is logged; that description
		// becomes the page source.
		if (!(messageReq instanceof ShareImageRequest)) {
			return;
		}
		if (TextUtils.isEmpty(((ShareImageRequest) messageReq).description)) {
			return;
		}
		ShareEventData data = new ShareEventData();
		data.page_key = "share_page";
		data.page_name = "分享页面";
		if (messageReq.mEnum == ShareEnum.QQ) {
			data.cli_res_type = "click_qq";
			data.cli_res_name = "点击qq";
		} else if (messageReq.mEnum == ShareEnum.QQ_ZONE) {
			data.cli_res_type = "click_qq_space";
			data.cli_res_name = "点击qq空间";
		}
		// This assignment fixes the final name: QQ gets the QQ label and every other mEnum the QQ
		// Zone label, while cli_res_type is set only for QQ and QQ_ZONE.
		data.cli_res_name = messageReq.mEnum == ShareEnum.QQ ? "点击qq" : "点击qq空间";
		data.pageSource = ((ShareImageRequest) messageReq).description;
		data.eventType = fromActivity ? "enter_app" : "enter_popup";
		Util.clickEvent(data);
	}

	/**
	 * One-shot switch: when false, the next onActivityResult is not passed to the SDK and the flag
	 * turns true again.
	 */
	public boolean resultEnabled = true;

	/** 忽略下一次结果回调 */
	public void disableResult() {
		resultEnabled = false;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwarding lets the SDK invoke qqListener; a call made while disabled is dropped and
		// re-enables forwarding for the next one.
		if (tencent != null && resultEnabled)
			Tencent.onActivityResultData(requestCode, resultCode, data,
					qqListener);
		if (!resultEnabled)
			resultEnabled = true;
	}

}
