/*
 * Turns download requests from several sources into ThemeItem tasks of type 6 with InstallParams
 * attached as extras: JSON objects with two different key sets, a JSON string, a URI and a Bundle.
 * Each path first rejects file names through isPlainFileName, then places the file at
 * FileDownloadConfig's full download path. Where the source carries an app id, the callback URL is
 * derived from it through ProtocolHandler. Malformed input is swallowed and yields null or no
 * action rather than an exception. create separately maps batch type codes to their loaders.
 */
package app.core;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.InstallParams;
import com.torbedor.iReader.fileDownload.apk.AutoDownloadHelper;
import com.torbedor.iReader.protocol.ProtocolHandler;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 工厂类
 */
public class DownloadTaskFactory {

    /** The loader of a batch download type: 26/27 voice albums, 28 cartoons; null for others. */
    public static AdDownloadTask create(int type, int bookId) {
        switch (type) {
            case 26:
            case 27:
                return new com.torbedor.iReader.core.download.logic.VoiceAlbumLoader(type, bookId);
            case 28:
                return new com.torbedor.iReader.cartoon.download.ChapterAssetLoader(type, bookId);
            default:
                return null;
        }
    }

    /**
     * 解析APK基本数据
     */
    public static final ThemeItem parseApkInfo(JSONObject jsonObject, String url) {
        // Missing string keys become "" and a missing versioncode becomes 0. IsInstall defaults to
        // "1", so the install flag is on unless the JSON says otherwise, while Is2Manager must be
        // exactly "1" to be on.
        ThemeItem item = null;
        try {
            String fileName_apk = jsonObject.optString("ApkName", "");
            String softName = jsonObject.optString("ShowName", "");
            String softIcon = jsonObject.optString("IconUrl", "");
            String size = jsonObject.optString("ApkSize", "");
            int versionCode = jsonObject.optInt("versioncode");
            String packageName = jsonObject.optString("ApkPackageName", "");

            String isInstall = jsonObject.optString("IsInstall", "1");
            String is2Manager = jsonObject.optString("Is2Manager", "");
            String appId = jsonObject.optString("id", "");
            String version = jsonObject.optString("version");
            if (!isPlainFileName(fileName_apk)) {
                return null;
            }
            String fullPath = getDownloadPath(fileName_apk);
            String callbackUrl = ProtocolHandler.getDefaultString(appId);
            InstallParams extra = new InstallParams();
            extra.configure(callbackUrl, packageName, version, versionCode, false,
                    (isInstall.equals("1")), (is2Manager.equals("1")));
            extra.put("appId", appId);
            item = new ThemeItem(6, fullPath, 0, url, softIcon, fileName_apk, size, "", "",
                    "", versionCode, softName, true, extra);
        } catch (NullPointerException e) {
            // ignore bad formed json
        }
        return item;
    }

    /**
     * 分析url
     */
    public static final void startDownloadFromUri(Activity act, String url) {
        // Parameters come from the URI query string, so any missing one is null.
        if (StringUtil.isEmpty(url)) return;
        try {
            Uri uri = Uri.parse(url);
            String id = uri.getQueryParameter("id");
            String type = uri.getQueryParameter("type");
            String url2 = uri.getQueryParameter("appurl");
            String appName = uri.getQueryParameter("appname");
            String fileName = uri.getQueryParameter("filename");
            String packageName = uri.getQueryParameter("packagename");
            String softIcon = uri.getQueryParameter("softicon");
            String versionCode = uri.getQueryParameter("versionCode");
            // A missing or non-numeric type throws NumberFormatException here, caught below, so
            // such a URI does nothing. Type 1 only opens the market page; any other type
            // downloads, and only type 2 sets the last configure flag.
            int index = Integer.parseInt(type);
            // 加载应用市场
            if (index == 1) {
                com.torbedor.iReader.Entrance.OnlineLauncher.openWebActivity(act, URL.URL_MARKET, true);
                return;
            }

            // Nothing happens without both appurl and a plain filename; id, appname, packagename
            // and softicon may be absent.
            if (!TextUtils.isEmpty(url2) && !TextUtils.isEmpty(fileName) && isPlainFileName(fileName)) {
                String path = getDownloadPath(fileName);
                ThemeItem themeItem = new ThemeItem(6, path, url2, softIcon, fileName, "",
                        -1, appName, true);

                String callbackUrl = ProtocolHandler.getDefaultString(id);
                InstallParams extra = new InstallParams();
                // Example: versionCode "25" gives 25 and an absent one gives -1; "abc" throws and
                // is caught, abandoning the download.
                int code = StringUtil.isEmpty(versionCode) ? -1 : Integer.parseInt(versionCode);
                extra.configure(callbackUrl, packageName, "", code, false, true, (index == 2));
                extra.put("appId", id);
                themeItem.extra = extra;
                AutoDownloadHelper.downloadWithPrompt(act, themeItem);
            }
        } catch (NullPointerException | NumberFormatException e) {
            // ignore bad formed uri
        }
    }

    /**
     * Returns "" for empty input, unparseable JSON or a missing "url", so callers get a string
     * rather than null.
     */
    public static String parseUrlFromJson(String jsonString) {
        if (TextUtils.isEmpty(jsonString))
            return "";

        String downloadUrl = "";
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            downloadUrl = jsonObject.optString("url", "");
        } catch (JSONException e) {
            LOG.e(e);
        } catch (Exception e) {
            LOG.e(e);
        }
        return downloadUrl;
    }

    /**
     * 分析json串
     */
    public static final ThemeItem parseDownloadTask(JSONObject jsonObject) {
        // downloadurl and filename_apk use getString, so either one missing throws JSONException,
        // caught by the broad catch, and the result is null; the other keys are optional.
        ThemeItem tk = null;
        try {
            String downloadurl = jsonObject.getString("downloadurl");
            String filename_apk = jsonObject.getString("filename_apk");
            String softname = jsonObject.optString("softname");
            String packagename = jsonObject.optString("packagename");
            int versioncode = jsonObject.optInt("versioncode");
            String softicon = jsonObject.optString("softicon");
            String size = jsonObject.optString("size");
            String description = jsonObject.optString("introduce");
            String callbackUrl = jsonObject.optString("callback_url");
            String version = jsonObject.optString("version");

            InstallParams params = new InstallParams();
            // Install and last flags are always true here, unlike parseApkInfo, which reads them
            // from the JSON.
            params.configure(callbackUrl, packagename, version, versioncode, false, true, true);
            if (!isPlainFileName(filename_apk)) {
                return null;
            }
            String fullPath = getDownloadPath(filename_apk);
            tk = new ThemeItem(6, fullPath, 0, downloadurl, softicon, filename_apk, size, "",
                    "", description, versioncode, softname, true, params);
        } catch (Exception e) {
        }
        return tk;
    }

    /**
     * Reads the short key set (url, file, pk, name, icon, size, appid). Version is "" and version
     * code 0, as this format carries neither.
     */
    public static final ThemeItem parseTaskFromJson(String jsonString) {
        if (StringUtil.isEmpty(jsonString))
            return null;
        ThemeItem item = null;
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            String downloadurl = jsonObject.optString("url");
            String filename = jsonObject.optString("file");
            String packagename = jsonObject.optString("pk");
            String softname = jsonObject.optString("name");
            String softicon = jsonObject.optString("icon");
            String size = jsonObject.optString("size");
            String appid = jsonObject.optString("appid");
            // 下载连接无效则返回
            if (TextUtils.isEmpty(downloadurl) || TextUtils.isEmpty(filename) || StringUtil.isInvalid(downloadurl) ||
                    StringUtil.isInvalid(filename) || !isPlainFileName(filename)) {
                return null;
            }

            String fullPath = getDownloadPath(filename);
            String callbackUrl = ProtocolHandler.getDefaultString(appid);
            InstallParams extra = new InstallParams();
            extra.configure(callbackUrl, packagename, "", 0, false, true, true);
            extra.put("appId", appid);
            // This constructor form takes no version or description; the extras are attached
            // afterwards through the public field.
            item = new ThemeItem(6, fullPath, downloadurl, softicon,

                    filename, size, 0, softname, true);
            item.extra = extra;
        } catch (JSONException e) {
            LOG.e(e);
        } catch (NullPointerException e) {
            // ignore bad formed json
        }
        return item;
    }

    /**
     * 从Bundle携带的数据解析ThemeItem
     */
    public static final ThemeItem parseTaskFromBundle(Bundle bundle) {
        // Same rules as parseTaskFromJson with the Bundle's capitalized keys; a missing FileName
        // arrives as null and fails isPlainFileName.
        if (bundle == null)
            return null;

        ThemeItem item = null;
        try {
            String downloadurl = bundle.getString("URL");
            String filename = bundle.getString("FileName");
            String packagename = bundle.getString("PackageName");
            String softname = bundle.getString("ShowName");
            String softicon = bundle.getString("IconURL");
            String size = bundle.getString("ApkSize");
            String appid = bundle.getString("Id");
            // 下载连接无效则返回
            if (StringUtil.isInvalid(downloadurl) || StringUtil.isInvalid(filename) || !isPlainFileName(filename)) {
                return null;
            }

            String fullPath = getDownloadPath(filename);
            String callbackUrl = ProtocolHandler.getDefaultString(appid);
            InstallParams extra = new InstallParams();
            extra.configure(callbackUrl, packagename, "", 0, false, true, true);
            extra.put("appId", appid);
            item = new ThemeItem(6, fullPath, downloadurl, softicon,

                    filename, size, 0, softname, true);
            item.extra = extra;
        } catch (NullPointerException e) {
            // ignore bad formed bundle
        }
        return item;
    }

    private static final String getDownloadPath(String fileName) {
        return FileDownloadConfig.getDownloadFullPath(fileName);
    }

    /**
     * Accepts a bare name only: "a.apk" passes, while null, "..", ".", "x/a.apk" and "x\\a.apk"
     * fail. Names such as "..a" still pass, since only the exact dot names are refused.
     */
    private static boolean isPlainFileName(String fileName) {
        return fileName != null && fileName.indexOf('/') < 0 && fileName.indexOf('\\') < 0
                && !"..".equals(fileName) && !".".equals(fileName);
    }
}
