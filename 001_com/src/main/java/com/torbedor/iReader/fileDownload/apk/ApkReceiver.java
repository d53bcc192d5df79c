package com.torbedor.iReader.fileDownload.apk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.fileDownload.InstallParams;
import com.torbedor.iReader.tools.LOG;

/**
 * 应用安装广播：下载的apk安装完成后删除安装包、回调安装结果并通知网页
 */
public class ApkReceiver extends BroadcastReceiver {

    private static ApkReceiver instance;

    public static synchronized void register(Context context) {
        if (context == null || instance != null) {
            return;
        }
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
            filter.addDataScheme("package");
            instance = new ApkReceiver();
            context.registerReceiver(instance, filter);
        } catch (Exception e) {
            instance = null;
            LOG.e(e);
        }
    }

    public static synchronized void unregister(Context context) {
        if (context == null || instance == null) {
            return;
        }
        try {
            context.unregisterReceiver(instance);
        } catch (Exception e) {
            LOG.e(e);
        }
        instance = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getData() == null) {
            return;
        }
        String packageName = intent.getData().getSchemeSpecificPart();
        InstallParams.notifyInstalled(packageName);
        Intent installed = new Intent(CONSTANT.ONLINE_DOWNLOAD_JS_ACTION_INSTALLED);
        installed.putExtra("packageName", packageName);
        context.sendBroadcast(installed, CONSTANT.PERMISSION_BROADCAST);
    }
}
