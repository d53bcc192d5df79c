/*
 * Serves app-download requests from web pages. It parses request JSON into ThemeItem download
 * tasks, starts or toggles them through AutoDownloadHelper, opens or installs packages, and
 * reports per-app status back to page JavaScript callbacks. AppStatus merges a FileDownloadManager
 * download record with the installed package info into one status JSON. notifyInstalled and
 * onDownloadEvent read the RegisterApkMethod that a page registered on its download web view and
 * call its callback. onDownloadEvent also throttles change events through the shared
 * ProtocolHandler.lastRequestTime.
 */
package com.torbedor.iReader.protocol;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.webkit.WebView;

import com.torbedor.iReader.Plug.IPlatform;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.fileDownload.InstallParams;
import com.torbedor.iReader.fileDownload.apk.AutoDownloadHelper;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.plugin.PluginPlatform;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.AbsDownloadWebView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.DownloadTaskFactory;
import app.core.PackageUtil;
import app.core.StringUtil;
import app.core.ThemeItem;

public class ApkProtocol {
    /**
     * These five strings are matched case-insensitively against switchAppDownload's type argument.
     */
    private String downloadAction = "download";
    private String openAction = "open";
    private String installAction = "install";
    private String pauseAction = "pause";
    private String uninstallAction = "uninstall";

    private void addSoftware(Activity activity, JSONObject jsonObject) {
        ThemeItem item = DownloadTaskFactory.parseDownloadTask(jsonObject);
        AutoDownloadHelper.downloadWithPrompt(activity, item);
    }

    /**
     * Only AbsDownloadWebView instances are handled, so even actions that never touch the view,
     * such as apkDown, are dropped for other WebViews. AppAction is matched case-insensitively.
     * RegisterDownloadedCallback does nothing, and any exception is logged.
     */
    private void handleUseApp(Activity activity, WebView webView, JSONObject jsonObject) {
        if (!(webView instanceof AbsDownloadWebView)) {
            return;
        }
        try {
            String url = jsonObject.optString("Url", "");
            String appAction = jsonObject.optString("AppAction", "");
            if (appAction.equalsIgnoreCase("apkDown")) {
                downloadApk(activity, url, jsonObject.optJSONObject("AppData"));
            } else if (appAction.equalsIgnoreCase("apkPage")) {
                com.torbedor.iReader.Entrance.CloudLauncher.openWebNoTitle(activity, url);
            } else if (appAction.equalsIgnoreCase("CheckAppStatus")) {
                checkAppStatus(activity, webView, jsonObject);
            } else if (appAction.equalsIgnoreCase("RegisterDownloadedCallback")) {
            } else if (appAction.equalsIgnoreCase("BeginHtmlGame")) {
                com.torbedor.iReader.Entrance.CloudLauncher.openWebNoTitle(activity, url);
            } else if (appAction.equalsIgnoreCase("OpenApp")) {
                String packName = jsonObject.optString("packName");
                PackageUtil.openApp(activity, packName);
            } else if (appAction.equalsIgnoreCase("RegisterProgressCallbackSingle")) {
                // Single and batch registrations take the same path. The registration stored on
                // the view is what notifyInstalled and onDownloadEvent later read back through
                // getRegisterApkMethod.
                AbsDownloadWebView.RegisterApkMethod m = new AbsDownloadWebView.RegisterApkMethod();
                m.parse(jsonObject);
                AbsDownloadWebView v = (AbsDownloadWebView) webView;
                v.registerApkMethod(m);
            } else if (appAction.equalsIgnoreCase("RegisterProgressCallbackBatch")) {
                AbsDownloadWebView.RegisterApkMethod m = new AbsDownloadWebView.RegisterApkMethod();
                m.parse(jsonObject);
                AbsDownloadWebView v = (AbsDownloadWebView) webView;
                v.registerApkMethod(m);
            }
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    private void downloadApk(Activity activity, String reportUrl, JSONObject apkData) {
        // The request's Url is passed as the report URL for the parsed APK info.
        ThemeItem item = DownloadTaskFactory.parseApkInfo(apkData, reportUrl);
        AutoDownloadHelper.downloadWithPrompt(activity, item);
    }

    public void handleAppAction(Activity activity, WebView webView, String actionType, JSONObject actionData) {
        // Empty actionType or null data is ignored, and only addSoft and UseApp are recognized.
        if (StringUtil.isEmpty(actionType) || actionData == null) {
            return;
        }
        if (actionType.equalsIgnoreCase("addSoft")) {
            this.addSoftware(activity, actionData);
        } else if (actionType.equalsIgnoreCase("UseApp")) {
            this.handleUseApp(activity, webView, actionData);
        }
    }

    public void scanCode(JSONObject actionData) {
        // Records event "sd05" with pos "2" before starting the capture screen on the current
        // activity; actionData is not read.
        IPlatform plug = new PluginPlatform();
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("pos", "2");
        plug.event("sd05", map);
        plug.startCaptureActivity(APP.getCurrActivity());
    }

    public void notifyInstalled(CustomWebView webView, String packageName) {
        if (StringUtil.isEmpty(packageName) || webView == null) {
            return;
        }
        // Empty id and apkName make buildStatusJson search download records by package name.
        // Unlike onDownloadEvent, the registration's packageName is not used as a filter here.
        AppStatus appStatus = new AppStatus(packageName, "", "");
        AbsDownloadWebView.RegisterApkMethod m = webView.getRegisterApkMethod();
        if (m == null) {
            return;
        }
        ProtocolHandler.callJsFunctionWithString(webView, m.callback, appStatus.buildStatusJson(webView.getContext()).toString());
    }

    /**
     * Replies through the page's Callback with {"result":[...]}, one status per AppList entry. A
     * missing AppList gives {"result":[]}. Entries with an empty PackageName are skipped. An entry
     * lacking the PackageName key makes getString throw, and the JSONException aborts the whole
     * reply, so no callback is made.
     */
    public void checkAppStatus(final Activity activity, final WebView webView, JSONObject actionData) {
        try {
            final String function = actionData.optString("Callback", "");
            JSONArray appList = actionData.optJSONArray("AppList");
            int len = appList == null ? 0 : appList.length();
            JSONObject obj = new JSONObject();
            JSONArray statusList = new JSONArray();
            for (int i = 0; i < len; i++) {
                JSONObject app = appList.getJSONObject(i);
                String packageName = app.getString("PackageName");
                String id = app.optString("Id", "");
                String apkName = app.optString("ApkName", "");
                if (StringUtil.isEmpty(packageName)) {
                    continue;
                }
                JSONObject status = new AppStatus(packageName, id, apkName).buildStatusJson(activity);
                if (status != null) {
                    statusList.put(status);
                }
            }
            obj.put("result", statusList);
            final String statusJson = obj.toString();
            // The JavaScript call is posted to the UI thread because it drives the WebView.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ProtocolHandler.callJsFunctionWithString(webView, function, statusJson);
                }
            });


        } catch (JSONException e) {
            LOG.e(e);
        }
    }

    public void openGameCenter2Url(Activity activity, JSONObject actionData) {
        // The Data field is used directly as the URL; empty or absent Data opens nothing.
        String data = "";
        if (actionData != null) {
            data = actionData.optString("Data", "");
        }
        if (!StringUtil.isEmpty(data)) {
            com.torbedor.iReader.Entrance.CloudLauncher.openWebActivity(activity, data, true);
        }
    }

    public void openFullScreenWeb(Activity activity, JSONObject actionData) {
        String url = "";
        if (actionData != null) {
            url = actionData.optString("Data", "");
        }
        if (!StringUtil.isEmpty(url)) {
            com.torbedor.iReader.Entrance.CloudLauncher.openWebNoTitle(activity, url);
        }
    }

    /**
     * info is parsed before type is checked, so invalid JSON is logged and ends the call. open
     * runs the app if its package is installed and otherwise downloads it. install runs the
     * installer when the file exists and otherwise downloads. pause toggles the download, and
     * uninstall does nothing.
     */
    public void switchAppDownload(Activity activity, String type, String info) {
        try {
            JSONObject obj = new JSONObject(info);
            String reportUrl = obj.optString("ApkUrl", "");
            ThemeItem item = DownloadTaskFactory.parseApkInfo(obj, reportUrl);
            if (StringUtil.isEmpty(type) || StringUtil.isEmpty(info)) {
                return;
            }
            if (type.equalsIgnoreCase(downloadAction)) {
                AutoDownloadHelper.downloadWithPrompt(activity, item);
            } else if (type.equalsIgnoreCase(openAction)) {
                InstallParams params = item.extra;
                if (params != null && PackageUtil.isInstalled(activity, params.getPackName())) {
                    PackageUtil.openApp(activity, item.extra.getPackName());
                } else {
                    AutoDownloadHelper.downloadWithPrompt(activity, item);
                }
            } else if (type.equalsIgnoreCase(installAction)) {
                String filePath = item.getFilePath();
                if (FILE.isExist(filePath)) {
                    PackageUtil.installApk(activity, filePath);
                } else {
                    AutoDownloadHelper.downloadWithPrompt(activity, item);
                }
            } else if (type.equalsIgnoreCase(pauseAction)) {
                AutoDownloadHelper.toggleDownload(activity, item);
            } else if (type.equalsIgnoreCase(uninstallAction)) {

            }
        } catch (JSONException e) {
            LOG.e(e);
        }

    }

    /**
     * Reacts to download broadcasts by pushing a status to the page's registered callback. Cancel
     * builds its status from the broadcast's own PackageName. Change and any other action look up
     * the download record by FileName and use its package name.
     */
    public void onDownloadEvent(CustomWebView webView, String action, Bundle bundle) {
        if (webView == null || bundle == null) {
            return;
        }
        String fileName = bundle.getString("FileName");
        if (StringUtil.isEmpty(fileName)) {
            return;
        }
        long curTime = SystemClock.uptimeMillis();
        if (StringUtil.isEmpty(action)) {
            return;
        }
        if (action.equals("com.torbedor.iReader.download.Change")) {
            // Change events share one 500 ms throttle across all web views. For example, with
            // lastRequestTime 1000, an event at 1400 is dropped, while one at 1600 passes and sets
            // the time to 1600.
            if (curTime <= ProtocolHandler.lastRequestTime + 500) {
                return;
            }
            ProtocolHandler.lastRequestTime = curTime;
        } else if (action.equals("com.torbedor.iReader.download.Cancel")) {
            String packageName = bundle.getString("PackageName");
            if (StringUtil.isEmpty(packageName)) {
                packageName = "";
            }
            AppStatus appStatus = new AppStatus(packageName, "", fileName);
            AbsDownloadWebView.RegisterApkMethod m = webView.getRegisterApkMethod();
            if (m == null || !m.isValid()) {
                return;
            }
            // A registration that names a package only hears events for that package, while one
            // with an empty packageName hears every download.
            if (!StringUtil.isEmpty(m.packageName)) {
                if (!m.packageName.equals(packageName)) {
                    return;
                }
            }
            ProtocolHandler.callJsFunctionWithString(webView, m.callback, appStatus.buildStatusJson(webView.getContext()).toString());
            return;
        }
        // A missing record, or one without install parameters, means no package to report, so the
        // event is dropped.
        String path = FileDownloadConfig.getDownloadFullPath(fileName);
        ThemeItem item = FileDownloadManager.getInstance().getProperty(path);
        if (item == null || item.extra == null) {
            return;
        }
        AppStatus appStatus = new AppStatus(item.extra.getPackName(), "", fileName);
        AbsDownloadWebView.RegisterApkMethod m = webView.getRegisterApkMethod();
        if (m == null || !m.isValid()) {
            return;
        }
        if (!StringUtil.isEmpty(m.packageName)) {
            if (!m.packageName.equals(item.extra.getPackName())) {
                return;
            }
        }
        ProtocolHandler.callJsFunctionWithString(webView, m.callback, appStatus.buildStatusJson(webView.getContext()).toString());
    }

    public void networkCheck(final WebView webView) {
        // The code treats net type -1 as offline, so the page receives true when online and false
        // otherwise.
        final boolean isOffline = (Device.getNetType() == -1);
        webView.post(new Runnable() {
            @Override
            public void run() {
                // Calls the page's global netWorkCheck function with the boolean spliced into the
                // URL.
                webView.loadUrl("javascript:netWorkCheck(" + !isOffline + ")");
            }
        });
    }

    /**
     * The constructor is private, so only code in ApkProtocol creates statuses. The apkName field
     * is used for lookup but is not written into the JSON.
     */
    public static final class AppStatus {
        public String packageName;
        public String id;
        public String apkName;
        private static final String KEY_PACKAGE_NAME = "PackageName";
        private static final String KEY_ID = "Id";
        private static final String KEY_STATUS = "Status";
        private static final String KEY_VERSION = "Version";
        private static final String KEY_PROGRESS = "Progress";
        private static final String KEY_APK_NAME = "ApkName";
        /**
         * 未安装
         */
        private static final int STATUS_NOT_INSTALLED = 100;
        /**
         * 下载中
         */
        private static final int STATUS_DOWNLOADING = 200;
        /**
         * 已安装
         */
        private static final int STATUS_INSTALLED = 300;
        /**
         * 已下载
         */
        private static final int STATUS_READY = 400;
        /**
         * 已暂停
         */
        private static final int STATUS_PAUSED = 500;
        private static final int STATUS_FAILED = 600;

        public JSONObject buildStatusJson(Context context) {
            JSONObject ret = new JSONObject();
            // These defaults, not installed with progress 0 and version -1, are what the page sees
            // when no download record or installed package is found.
            int status = STATUS_NOT_INSTALLED;
            double progress = 0;
            int version = -1;
            try {
                String downloadPath = FileDownloadConfig.getDownloadFullPath(apkName);
                ThemeItem item = null;
                // Without an apkName, the first record from getFilePropertys(6) whose install
                // parameters name this packageName is used; otherwise the record is looked up by
                // the apkName's full download path.
                if (StringUtil.isEmpty(apkName)) {
                    ArrayList<ThemeItem> items = FileDownloadManager.getInstance().getFilePropertys(6);
                    int len = items == null ? 0 : items.size();
                    for (int i = 0; i < len; i++) {
                        ThemeItem candidate = items.get(i);
                        if (candidate.extra == null || StringUtil.isEmpty(packageName) || StringUtil.isEmpty(candidate.extra.getPackName())) {
                            continue;
                        }
                        if (candidate.extra.getPackName().equals(packageName)) {
                            item = candidate;
                            break;
                        }
                    }
                } else {
                    item = FileDownloadManager.getInstance().getProperty(downloadPath);
                }
                if (item != null) {
                    progress = item.downloadInfo.progress;
                    // For downloadStatus 2 or 1, a disabled item is reported as paused or
                    // downloading, and an enabled one as not installed. For 4, the status is ready
                    // only if the file is still on disk. Any other value keeps not installed.
                    switch (item.downloadInfo.downloadStatus) {
                        case 2: {
                            if (!item.enabled) {
                                status = STATUS_PAUSED;
                            } else {
                                status = STATUS_NOT_INSTALLED;
                            }

                            break;
                        }
                        case 1: {
                            if (!item.enabled) {
                                status = STATUS_DOWNLOADING;
                            } else {
                                status = STATUS_NOT_INSTALLED;
                            }

                            break;
                        }
                        case 4: {
                            // 已下载
                            if (FILE.isExist(item.getFilePath())) {
                                status = STATUS_READY;
                            } else {
                                status = STATUS_NOT_INSTALLED;
                            }

                            break;
                        }
                    }
                }

                // The installed check runs only for not installed or ready. With a download
                // record, the app counts as installed only if the record's versionCode equals the
                // installed one. For example, a record at 12 with 11 installed stays ready or not
                // installed but reports Version 11.
                if (status == STATUS_NOT_INSTALLED || status == STATUS_READY) {
                    PackageInfo packageInfo = PackageUtil.getPackageInfo(context, packageName);
                    if (packageInfo != null) {
                        // 已安装
                        version = packageInfo.versionCode;
                        if (item != null) {
                            InstallParams installParams = item.extra;
                            if (installParams != null && installParams.getVersionCode() == packageInfo.versionCode) {
                                status = STATUS_INSTALLED;
                            }
                        } else {
                            // 未下载的已安装
                            status = STATUS_INSTALLED;
                        }
                    }
                }

                ret.put(KEY_PACKAGE_NAME, packageName);
                ret.put(KEY_ID, id);
                ret.put(KEY_STATUS, status);
                ret.put(KEY_VERSION, version);
                ret.put(KEY_PROGRESS, progress);
            } catch (JSONException e) {

            }
            // Returned even when a put threw, in which case some keys may be absent.
            return ret;
        }

        private AppStatus(String packageName, String id, String apkName) {
            this.packageName = packageName;
            this.id = id;
            this.apkName = apkName;
        }
    }
}
