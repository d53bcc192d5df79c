package app.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;

/** Reads this app's manifest meta-data values by key; null when absent. */
public class ConfigValues {

    public static String get(String key) {
        Context context = APP.getAppContext();
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = appInfo.metaData;
            if (metaData != null && metaData.containsKey(key)) {
                return String.valueOf(metaData.get(key));
            }
        } catch (PackageManager.NameNotFoundException e) {
            LOG.e(e);
        }
        return null;
    }
}
