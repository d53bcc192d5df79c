package com.torbedor.iReader.crashcollect;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;

import com.torbedor.iReader.tools.FILE;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes each caught crash as one log file in logDir, named by its time and ending in logSuffix,
 * for CrashLogUploader to send later.
 */
public class CrashCollector {

    public static final String logSuffix = ".crash";
    public static String logDir;

    public static void collect(Context context, Throwable throwable) {
        if (throwable == null || TextUtils.isEmpty(logDir)) {
            return;
        }
        Date now = new Date();
        StringBuilder sb = new StringBuilder();
        sb.append("time=").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(now)).append('\n');
        if (context != null) {
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                sb.append("version=").append(info.versionName).append('\n');
            } catch (Exception e) {
                // the version line is left out
            }
        }
        sb.append("model=").append(Build.MODEL).append('\n');
        sb.append("sdk=").append(Build.VERSION.SDK_INT).append('\n');
        StringWriter trace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(trace));
        sb.append(trace);
        String dir = logDir.endsWith("/") ? logDir : logDir + "/";
        FILE.writeFile(sb.toString().getBytes(), dir + now.getTime() + logSuffix);
    }
}
