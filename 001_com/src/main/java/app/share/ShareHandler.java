/*
 * Base for one share action. Subclasses supply canShare, startShare and doShare, while this class
 * turns the outcome into listener calls, a status on the Share singleton and a signed report
 * posted to the share-result URL. The context, message and status listener are shared state.
 * resetShareState clears all three, so any call that needs them must come before it.
 * setStatusListener should run before a result arrives, because every notify path skips a null
 * listener.
 */
package app.share;

import android.app.Activity;
import android.content.Context;

import com.torbedor.iReader.Platform.Share.IShareStatus;
import com.torbedor.iReader.Platform.Share.MessageReq;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.Platform.Share.ShareEnum;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;

import account.login.AccountTask;
import app.thirdauth.ThirdAuthManager;
import app.core.NetCallback;
import com.torbedor.net.HttpsClient;

import java.util.Map;

public abstract class ShareHandler {
	public Context context;
	public MessageReq messageReq;
	public IShareStatus statusListener;

	public ShareHandler(Context context, MessageReq messageBean) {
		this.context = context;
		this.messageReq = messageBean;
	}

	public abstract boolean canShare();

	public abstract void startShare();

	public abstract void doShare();


	public void reportShareResult() {
		if (messageReq == null) {
			LOG.I("share", "onCallBackServer fail");
			return;
		}

		// WEIXIN_FRIEND results are never reported from this method.
		if (messageReq.mEnum == ShareEnum.WEIXIN_FRIEND) {
			return;
		}

		String uName = Account.getInstance().getUserName();
		String appId = "";
		// The app id sent depends on the channel; a channel not listed, such as POSTER, sends an
		// empty string.
		if (messageReq.mEnum == ShareEnum.QQ || messageReq.mEnum == ShareEnum.QQ_ZONE) {
			appId = ThirdAuthManager.getAppId(context, "qq");
		} else if (messageReq.mEnum == ShareEnum.WEIBO) {
			appId = ThirdAuthManager.getAppId(context, "weibo");
		} else if (messageReq.mEnum == ShareEnum.WEIXIN || messageReq.mEnum == ShareEnum.WEIXIN_FRIEND) {
			appId = ThirdAuthManager.getAppId(context, "weixin");
		} else if (messageReq.mEnum == ShareEnum.ALIPAY) {
			appId = ThirdAuthManager.getAppId(context, "ap_share");
		}
		Map<String, String> map = messageReq.getAttractMap(uName, appId);
		AccountTask.signParams(map);
		// The handler is cleared before the request goes out; the signed map already holds
		// everything the request sends.
		resetShareState();
		new HttpsClient(new NetCallback() {
			@Override
			public void onResult(int result, Object netResponse) {
				if (result == 0) {
					resetShareState();
				}
			}
		}).postParams(URL.appendURLParam(URL.URL_ACCOUNT_K12_SHARE_RESULT), map);
	}

	/**
	 * 静默调用分享接口， 无论其成功与否，不再做后续处理
	 */
	public void reportShareResultSilently() {

		String uName = Account.getInstance().getUserName();
		String appId = "";

		// Unlike reportShareResult, this path reports WEIXIN_FRIEND, sends an empty app id for
		// ALIPAY and keeps the handler's state; messageReq must be set when it is called.
		if (messageReq.mEnum == ShareEnum.QQ || messageReq.mEnum == ShareEnum.QQ_ZONE) {
			appId = ThirdAuthManager.getAppId(context, "qq");
		} else if (messageReq.mEnum == ShareEnum.WEIBO) {
			appId = ThirdAuthManager.getAppId(context, "weibo");
		} else if (messageReq.mEnum == ShareEnum.WEIXIN || messageReq.mEnum == ShareEnum.WEIXIN_FRIEND) {
			appId = ThirdAuthManager.getAppId(context, "weixin");
		}

		Map<String, String> map = messageReq.getAttractMap(uName, appId);
		AccountTask.signParams(map);

		new HttpsClient(new NetCallback() {
			@Override
			public void onResult(int result, Object netResponse) {
			}
		}).postParams(URL.appendURLParam(URL.URL_ACCOUNT_K12_SHARE_RESULT), map);

	}

	/**
	 * Runs on the UI thread and reports status 8 with empty text. context must be an Activity, and
	 * the listener is checked when the runnable runs, not when it is posted.
	 */
	public void notifyShareCancelled() {
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (statusListener == null) return;
				statusListener.onShareStatus(ShareHandler.this.messageReq, 8, "");
			}
		});
	}

	/**
	 * 通知分享完成
	 *
	 * @param status 分享结果 {@link Share}
	 * @param text   额外的描述文本
	 */
	public void onShareFinished(int status, String text) {
		// The order is: store the status on Share, notify the listener, recycle Share, then clear
		// this handler, so the listener still receives the message.
		Share.getInstance().setSharedStatus(status);
		if (statusListener != null) {
			statusListener.onShareStatus(messageReq, status, text);
		}
		Share.getInstance().recycle();
		resetShareState();
	}

	/**
	 * 以状态 0 通知分享结果，并上报服务器
	 */
	public void onShareFailed() {
		Share.getInstance().setSharedStatus(0);
		if (statusListener != null) {
			statusListener.onShareStatus(messageReq, 0, "");
		}
		// Reporting reads messageReq and then clears the handler itself, so it runs after the
		// listener call, and the handler holds no state afterwards.
		reportShareResult();
		Share.getInstance().recycle();
	}

	/**
	 * 将Handler中的状态清空
	 */
	public void resetShareState() {
		messageReq = null;
		context = null;
		statusListener = null;
	}

	public void setStatusListener(IShareStatus statusListener) {
		this.statusListener = statusListener;
	}
}
