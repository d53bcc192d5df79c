package app.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.torbedor.iReader.tools.LOG;

/** Other apps on the device: whether they are installed, starting them, installing an apk. */
public class PackageUtil {

    public static PackageInfo getPackageInfo(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            return null;
        }
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        return getPackageInfo(context, packageName) != null;
    }

    public static boolean isInstalled(Context context, String packageName) {
        return isAppInstalled(context, packageName);
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        return isAppInstalled(context, packageName);
    }

    /** Installed in versionCode or a later version. */
    public static boolean isVersionInstalled(Context context, String packageName, int versionCode) {
        PackageInfo info = getPackageInfo(context, packageName);
        return info != null && info.versionCode >= versionCode;
    }

    public static boolean installApk(Context context, String apkPath) {
        return ApkInstaller.install(context, apkPath);
    }

    public static boolean installPackage(Context context, String apkPath) {
        return ApkInstaller.install(context, apkPath);
    }

    public static boolean openApp(Context context, String packageName) {
        return launchApp(context, packageName, null);
    }

    public static boolean launchApp(Context context, String packageName) {
        return launchApp(context, packageName, null);
    }

    /** Starts the app's launcher screen; data, when given, goes along as the intent's data uri. */
    public static boolean launchApp(Context context, String packageName, String data) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            return false;
        }
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            return false;
        }
        if (!TextUtils.isEmpty(data)) {
            intent.setData(Uri.parse(data));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            LOG.e(e);
            return false;
        }
    }
}
