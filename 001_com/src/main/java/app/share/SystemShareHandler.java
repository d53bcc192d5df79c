/*
 * Shares text through the Android chooser. It offers every app that handles a plain-text
 * ACTION_SEND, except ones whose package, activity name or task affinity contains bluetooth or
 * mms. Each kept app gets its own explicit intent carrying the subject and text, so the chooser
 * lists that set.
 */
package app.share;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;

import com.torbedor.iReader.Platform.Share.MessageReq;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.read.edu.R;

import java.util.ArrayList;
import java.util.List;

import app.core.StringUtil;

public class SystemShareHandler extends ShareHandler {

    public SystemShareHandler(Context context, MessageReq messageReq) {
        super(context, messageReq);
    }

    @Override
    public boolean canShare() {
        return true;
    }

    @Override
    public void startShare() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType("text/plain");
        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(intent, 0);
        try {
            // The subject falls back to the app name when the title is empty, and it also serves
            // as the chooser title.
            String string = StringUtil.isEmpty(messageReq.mTitle) ? context.getString(R.string.app_name) : messageReq.mTitle;
            if (!resInfo.isEmpty()) {
                List<Intent> targetedShareIntents = new ArrayList<>();
                for (ResolveInfo resolveInfo : resInfo) {
                    Intent targetedIntent = new Intent(Intent.ACTION_SEND);
                    targetedIntent.setType("text/plain");
                    ActivityInfo activityInfo = resolveInfo.activityInfo;
                    targetedIntent.putExtra(Intent.EXTRA_SUBJECT, string);
                    if (activityInfo.packageName.contains("bluetooth")
                            || activityInfo.name.contains("bluetooth")
                            || (activityInfo.taskAffinity != null && activityInfo.taskAffinity.contains("bluetooth"))) {
                        continue;
                    }
                    if (activityInfo.packageName.contains("mms")
                            || activityInfo.name.contains("mms")
                            || (activityInfo.taskAffinity != null && activityInfo.taskAffinity.contains("mms"))) {
                        continue;
                    }
                    // The text is the content, or the summary when the content is empty, followed
                    // by one space.
                    targetedIntent.putExtra(Intent.EXTRA_TEXT, (StringUtil.isEmpty(messageReq.mContent) ? messageReq.mSummary : messageReq.mContent) + " ");
                    targetedIntent.setPackage(activityInfo.packageName);
                    targetedShareIntents.add(targetedIntent);
                }
                // The first kept intent becomes the chooser's base and the rest go in as initial
                // intents; if every app was filtered out, remove(0) throws and the catch reports
                // code 2.
                Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), string);
                if (chooserIntent == null) {
                    onShareFinished(2, "不支持第三方应用分享");
                    return;
                }
                // This flag lets the chooser start from a context that is not an Activity.
                chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
                context.startActivity(chooserIntent);
            }
        } catch (Exception e) {
            onShareFinished(2, "不支持第三方应用分享");
        }
        // Runs after success, after an error and when no app matched, but not after the
        // null-chooser return above.
        Share.getInstance().recycle();
    }

    @Override
    public void doShare() {

    }
}
