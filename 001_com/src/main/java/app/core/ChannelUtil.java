/*
 * Reads channel data from the installed APK file. Each public lookup first resolves the package's
 * source path from the Context's ApplicationInfo and returns null when that path is empty or
 * unavailable; otherwise it hands the file to ChannelReader. getChannel and getChannelOrDefault go
 * through the ChannelInfo route, while getChannelValue goes through the map route, and nothing is
 * kept between calls here.
 */
package app.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.Map;

public final class ChannelUtil {

    private ChannelUtil() {

    }

    @Nullable
    public static String getChannelOrDefault(@NonNull Context context, @NonNull String defaultChannel) {
        ChannelInfo channelInfo = getChannelInfo(context);
        // The default is used only when no ChannelInfo is found at all; if one is found but its
        // channel is null, null comes back rather than the default.
        return channelInfo == null ? defaultChannel : channelInfo.getChannel();
    }

    @Nullable
    public static ChannelInfo getChannelInfo(@NonNull Context context) {
        String apkPath = getApkPath(context);
        if (TextUtils.isEmpty(apkPath)) {
            return null;
        }
        return ChannelReader.readChannelInfo(new File(apkPath));
    }

    @Nullable
    public static Map<String, String> getChannelMap(@NonNull Context context) {
        String apkPath = getApkPath(context);
        if (TextUtils.isEmpty(apkPath)) {
            return null;
        }
        return ChannelReader.readChannelMap(new File(apkPath));
    }

    @Nullable
    public static String getChannel(@NonNull Context context) {
        // Passing null as the default means a missing channel info yields null.
        return getChannelOrDefault(context, null);
    }

    @Nullable
    private static String getApkPath(@NonNull Context context) {
        try {
            ApplicationInfo appInfo = context.getApplicationInfo();
            if (appInfo == null) {
                return null;
            }
            return appInfo.sourceDir;
        } catch (Throwable e) {
            return null;
        }
    }

    @Nullable
    public static String getChannelValue(@NonNull Context context, @NonNull String key) {
        Map<String, String> channelMap = getChannelMap(context);
        if (channelMap == null) {
            return null;
        }
        // Null both when the map lacks the key and when no map could be read.
        return channelMap.get(key);
    }
}
