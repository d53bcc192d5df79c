/*
 * Shares a message by opening the SMS composer through an "smsto:" intent, with the message text
 * as the body. The share counts as successful as soon as the composer starts, not when a message
 * is sent. Any exception while building or starting the intent ends with status 2, and isReady()
 * is always true.
 */
package com.torbedor.iReader.Platform.Share;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

import app.core.StringUtil;

public class SmsShare extends ShareBase {
    public SmsShare(Context context, MessageReq message) {
        super(context, message);
    }

    /**
     * Looks among the ACTION_SEND text/plain handlers for one whose package, class name or task
     * affinity contains "mms". Returns true on the first match, and false when none match or none
     * exist.
     */
    private boolean hasSmsApp() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");

        List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, 0);
        if (!activities.isEmpty()) {
            for (ResolveInfo rInfo : activities) {
                ActivityInfo info = rInfo.activityInfo;
                if (info.packageName.contains("mms") || info.name.contains("mms") || (info.taskAffinity != null && info.taskAffinity.contains("mms"))) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void share() {
        try {
            String content = "";
            content = message.mContent;
            // Falls back to the summary when the content is empty.
            if (StringUtil.isEmpty(content)) {
                content = message.mSummary;
            }
            String uri = "smsto:";
            Intent it = new Intent(Intent.ACTION_SENDTO, Uri.parse(uri));
            content = StringUtil.isNotEmpty(content) ? "" : content;
            it.putExtra("sms_body", content);
            context.startActivity(it);
            // Runs right after startActivity(), so success is reported whatever the user then does
            // in the composer.
            onShareSuccess();
        } catch (Exception e) {
            finishWithStatus(2, "短信分享失败");
        }
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void login() {

    }
}
