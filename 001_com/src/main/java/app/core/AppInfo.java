package app.core;

import android.content.Context;

import app.config.AppConfig;

/** This app's package name and version. */
public class AppInfo {

    public static String getPackageName(Context context) {
        return context == null ? AppConfig.PACKAGE_NAME : context.getPackageName();
    }

    public static int getVersionCode() {
        return AppConfig.BUILD_NUMBER;
    }
}
