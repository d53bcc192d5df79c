/*
 * Opens the device's SMS composer with the request's text filled in; canShare always returns true
 * and doShare does nothing, so startShare carries the whole share.
 */
package app.share;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.torbedor.iReader.Platform.Share.MessageReq;

import app.core.StringUtil;

import java.util.List;

public class SmsShare extends ShareHandler {

	public SmsShare(Context mContext, MessageReq mMessageReq) {
		super(mContext, mMessageReq);
	}
	/** 手机是否有短信应用 **/
	private boolean hasSmsApp() {
		// Queries activities that handle plain-text ACTION_SEND and returns true at the first
		// whose package name, class name or task affinity contains "mms"; no match returns false.
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> list = pm.queryIntentActivities(sendIntent, 0);
		if (!list.isEmpty()) {
			for (ResolveInfo info : list) {
				ActivityInfo act = info.activityInfo;
				if (act.packageName.contains("mms")
						|| act.name.contains("mms")) {
					return true;
				}
				String affinity = act.taskAffinity;
				if (affinity != null && affinity.contains("mms")) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void startShare() {
		try {
			String body = messageReq.mContent;
			// Content is preferred, summary is the fallback, and a blank result sends an empty
			// body.
			if (StringUtil.isEmpty(body)) {
				body = messageReq.mSummary;
			}
			Uri smsToUri = Uri.parse("smsto:");
			Intent intent = new Intent(android.content.Intent.ACTION_SENDTO,
					smsToUri);
			intent.putExtra("sms_body", StringUtil.isBlank(body) ? ""
					: body);
			// onShareFailed runs right after the composer opens; an exception anywhere in the try
			// ends the share with status 2 and a fixed text.
			context.startActivity(intent);
			onShareFailed();
		} catch (Exception e) {
			onShareFinished(2, "短信分享失败");
		} 
	}

	@Override
	public void doShare() {
	}

	@Override
	public boolean canShare() {
		return true;
	}

}
