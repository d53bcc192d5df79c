package app.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import java.io.File;

/** Checks around a downloaded apk and the app it installs. */
public class ApkUtil {

    public static boolean isInstalled(Context context, String packageName) {
        return PackageUtil.isAppInstalled(context, packageName);
    }

    /** Installed in versionCode or a later version. */
    public static boolean isAppInstalled(Context context, String packageName, int versionCode) {
        return PackageUtil.isVersionInstalled(context, packageName, versionCode);
    }

    public static boolean isVersionInstalled(Context context, String packageName, int versionCode) {
        return PackageUtil.isVersionInstalled(context, packageName, versionCode);
    }

    /** Installed, but in a version before versionCode. */
    public static boolean isOlderVersionInstalled(Context context, String packageName, int versionCode) {
        PackageInfo info = PackageUtil.getPackageInfo(context, packageName);
        return info != null && info.versionCode < versionCode;
    }

    /** The file is there and the package manager can read it as an apk. */
    public static boolean isApkFileReady(Context context, String apkPath) {
        if (context == null || apkPath == null || !new File(apkPath).isFile()) {
            return false;
        }
        return context.getPackageManager().getPackageArchiveInfo(apkPath, 0) != null;
    }

    public static boolean installApk(Context context, String apkPath) {
        return ApkInstaller.install(context, apkPath);
    }

    /** Asks the system to uninstall the package (the user confirms). */
    public static void uninstall(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static boolean openApp(Context context, String packageName) {
        return PackageUtil.launchApp(context, packageName, null);
    }
}
