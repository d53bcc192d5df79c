/*
 * Opens the system chooser for plain-text sharing. It offers each activity resolved for
 * ACTION_SEND with text/plain, except those whose package, activity name or task affinity contains
 * "bluetooth" or "mms". The first kept intent becomes the chooser's target and the rest are passed
 * as initial intents. Each kept intent carries the title as subject and the content as text, and
 * is bound to its app's package.
 */
package com.torbedor.iReader.Platform.Share;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;

import com.apm.applog.R;

import java.util.ArrayList;
import java.util.List;

import app.core.StringUtil;

public class SystemShare extends ShareBase {
    public SystemShare(Context context, MessageReq message) {
        super(context, message);
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void share() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.addCategory(Intent.CATEGORY_DEFAULT);
        shareIntent.setType("text/plain");
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> appList = pm.queryIntentActivities(shareIntent, 0);
        try {
            // An empty title falls back to the app_name string.
            String title = StringUtil.isEmpty(message.mTitle) ? context.getString(R.string.app_name) : message.mTitle;
            if (!appList.isEmpty()) {
                List<Intent> targetShareIntents = new ArrayList<Intent>();
                for (ResolveInfo info : appList) {
                    Intent thisIntent = new Intent(Intent.ACTION_SEND);
                    thisIntent.setType("text/plain");
                    ActivityInfo activityInfo = info.activityInfo;
                    thisIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                    if (activityInfo.packageName.contains("bluetooth") || activityInfo.name.contains("bluetooth") || (activityInfo.taskAffinity != null && activityInfo.taskAffinity.contains("bluetooth"))) {
                        // nop
                    } else if (activityInfo.packageName.contains("mms") || activityInfo.name.contains("mms") || (activityInfo.taskAffinity != null && activityInfo.taskAffinity.contains("mms"))) {
                        // nop
                    }
                    else {
                        // Empty content falls back to the summary, and a space is appended; if the
                        // summary is null, Java concatenation makes the text "null ".
                        String content = StringUtil.isEmpty(message.mContent) ? message.mSummary : message.mContent;
                        content += " ";
                        thisIntent.putExtra(Intent.EXTRA_TEXT, content);
                        thisIntent.setPackage(activityInfo.packageName);
                        targetShareIntents.add(thisIntent);
                    }
                }
                // If every resolved app was filtered out, remove(0) throws on the empty list, and
                // the catch ends the share with status 2.
                Intent chooserIntent = Intent.createChooser(targetShareIntents.remove(0), title);
                if (chooserIntent == null) {
                    finishWithStatus(2, "不支持第三方应用分享");
                    return;
                }

                // NEW_TASK is required because context need not be an Activity.
                chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetShareIntents.toArray(new Parcelable[]{}));
                context.startActivity(chooserIntent);
            }
        } catch (Exception e) {
            finishWithStatus(2, "不支持第三方应用分享");
        }
        // Runs after the chooser starts, after a caught failure, and when no app was resolved at
        // all, but not after the null-chooser return.
        Share.getInstance().recycle();
    }

    @Override
    public void login() {

    }
}
