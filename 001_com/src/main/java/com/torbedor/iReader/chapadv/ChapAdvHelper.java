package com.torbedor.iReader.chapadv;

import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.JNI.ui.JNIChapterPatchItem;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;
import com.torbedor.read.edu.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.ChapterAd;
import app.core.HttpEventListener;
import app.core.KeyValueItem;
import app.core.TemplateReplacer;

/**
 * Per-book cache layout: "<adId>-<version>.adv" holds an ad's JSON, "session.count" and
 * "chapterAdv.map" hold the cache maps, and each material file is named by the MD5 of its URL.
 */
public class ChapAdvHelper {

    public static String getChapAdvDir(String bookId) {
        // The book id is appended directly, with no separator added.
        String dir = PATH.getChapAdvDir() + bookId;
        return dir;
    }

    public static String getAdFilePath(String bookId, String adId) {
        String dir = getChapAdvDir(bookId);
        String path = dir + "/" + adId + ".adv";
        return path;
    }

    /**
     * The name must be rebuilt with buildAdId exactly as saveAdIfNew wrote it, or the file is not
     * found.
     */
    public static void deleteAdFile(String bookId, ChapterAd ad) {
        String adId = buildAdId(String.valueOf(ad.adId), ad.scheduleVersion);
        String target = getAdFilePath(bookId, adId);
        FILE.deleteFileSafe(new File(target));
    }

    public static void deleteAdMaterial(String bookId, ChapterAd ad) {
        if (TextUtils.isEmpty(bookId)) {
            return;
        }
        // getSourceUrl throws when the ad has no sources.
        String materialPath = getMaterialPath(bookId, getSourceUrl(ad));
        if (!FILE.isExist(materialPath)) {
            return;
        }
        FILE.delete(materialPath);
    }

    public static void clearCacheDir(String bookId) {
        File file = new File(getChapAdvDir(bookId));
        FILE.deleteDirectorySafe(file);
    }

    public static String getSessionCountPath(String bookId) {
        String cachePath = getChapAdvDir(bookId);
        String path = cachePath + "/session.count";
        return path;
    }

    public static String getChapterAdMapPath(String bookId) {
        String cachePath = getChapAdvDir(bookId);
        String path = cachePath + "/chapterAdv.map";
        return path;
    }

    /**
     * Returns an empty path for an empty URL. Otherwise the same URL always maps to the same file,
     * which is what lets a present file skip the download.
     */
    public static String getMaterialPath(String bookId, String url) {
        String fileName = "";
        if (!TextUtils.isEmpty(url)) {
            fileName = MD5.md5(url);
        } else {
            return "";
        }
        String cachePath = getChapAdvDir(bookId);
        String path = cachePath + "/" + fileName;
        return path;
    }

    /**
     * Returns null for a null ad, an empty type, a type other than CAD1–CAD3, an empty template,
     * no sources, or any exception. The stream is closed in every path once opened.
     */
    public static JNIChapterPatchItem buildPatchItem(String bookId, ChapterAd ad) {
        if (ad == null) {
            return null;
        }
        if (TextUtils.isEmpty(ad.adType)) {
            return null;
        }
        InputStream is = openTemplate(ad.adType);
        if (is == null) {
            return null;
        }
        try {
            String template = Util.readString(is);
            if (TextUtils.isEmpty(template)) {
                return null;
            }
            Map<String, String> params = buildPatchParams(bookId, ad);
            if (params == null) {
                return null;
            }
            String html = TemplateReplacer.replaceDefaultPlaceholders(template, params);
            byte[] bytes = html.getBytes("utf-8");
            if (bytes == null) {
                return null;
            }
            return new JNIChapterPatchItem(String.valueOf(ad.adId), "", bytes);
        } catch (Exception e) {

        } finally {
            FILE.close(is);
        }
        return null;
    }

    /**
     * Sources are read by position: 0 icon URL, 1 first button, 2 second button, 3 description.
     * Further entries are ignored, and missing ones stay "".
     */
    private static Map<String, String> buildPatchParams(String bookId, ChapterAd ad) {
        List<KeyValueItem> source = parseSources(ad.source);
        if (source == null || source.size() == 0) {
            return null;
        }
        String iconUrl = "";
        String button1 = "";
        String button2 = "";
        String description = "";
        KeyValueItem item;
        for (int i = 0; i < source.size(); i++) {
            item = source.get(i);
            switch (i) {
                case 0:
                    iconUrl = item.content;
                    break;
                case 1:
                    button1 = item.content;
                    break;
                case 2:
                    button2 = item.content;
                    break;
                case 3:
                    description = item.content;
                    break;
            }
        }
        // The icon path goes into the page even when the file is absent. The download started here
        // only helps later builds.
        String iconPath = getMaterialPath(bookId, iconUrl);
        if (!FILE.isExist(iconPath)) {
            downloadFile(iconUrl, iconPath);
        }
        String href = "iReaderChapAdv://actionType." + ad.actionType + "@url=" + ad.actionUrl;
        Map<String, String> params = new ArrayMap<String, String>();
        params.put("href", href);
        params.put("material-1", iconPath);
        params.put("material-2", button1);
        params.put("material-3", button2);
        params.put("material-4", description);
        params.put("button-char-count", "" + button2.length());
        return params;
    }

    /**
     * True once the current time is past endTime. A missing end_time parses as 0, so the ad counts
     * as past its end immediately.
     */
    public static boolean isStarted(ChapterAd ad) {
        if (System.currentTimeMillis() > ad.endTime) {
            return true;
        }
        return false;
    }

    /**
     * True while the current time is before startTime. A missing start_time (0) never blocks.
     */
    public static boolean isNotExpired(ChapterAd ad) {
        if (System.currentTimeMillis() < ad.startTime) {
            return true;
        }
        return false;
    }

    private static InputStream openTemplate(String adType) {
        InputStream is = null;
        if (adType.equals("CAD1")) {
            is = APP.getAppContext().getResources().openRawResource(R.raw.chap_adv_template_cad1);
        } else if (adType.equals("CAD2")) {
            is = APP.getAppContext().getResources().openRawResource(R.raw.chap_adv_template_cad2);
        } else if (adType.equals("CAD3")) {
            is = APP.getAppContext().getResources().openRawResource(R.raw.chap_adv_template_cad3);
        }
        return is;
    }

    public static void downloadSourceMaterial(String bookId, JSONObject adJson) {
        String sourceUrl = parseSourceContent(adJson);
        downloadIfMissing(bookId, sourceUrl);
    }

    /**
     * Throws IndexOutOfBoundsException when the source list is empty.
     */
    public static String getSourceUrl(ChapterAd ad) {
        List<KeyValueItem> source = parseSources(ad.source);
        KeyValueItem item = source.get(0);
        return item.content;
    }

    public static void prefetchAd(String bookId, ChapterAd ad) {
        List<KeyValueItem> source = parseSources(ad.source);
        KeyValueItem item = source.get(0);
        downloadIfMissing(bookId, item.content);
    }

    private static void downloadIfMissing(String bookId, String url) {
        if (TextUtils.isEmpty(url)) return;
        String path = getMaterialPath(bookId, url);
        if (FILE.isExist(path)) return;
        downloadFile(url, path);
    }

    public static void downloadFile(String url, String path) {
        CacheHttpClient client = new CacheHttpClient();
        client.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpChannel request, int eventType, Object data) {
                // Event type 0 is only logged. Nothing retries here.
                if (eventType == 0) {
                    String str = data == null ? "download error" : data.toString();
                    LOG.I("download", str);
                }
            }
        });
        client.download(url, path);
    }

    /**
     * The query starts right after baseUrl, so baseUrl has to end with its query separator. Book
     * id and chapter are appended unencoded, and the phone model is encoded.
     */
    public static String buildAdUrl(String baseUrl, String bookId, String chapter) {
        StringBuilder builder = new StringBuilder();
        builder.append(baseUrl);
        builder.append("adcmd=1011&app_id=4");
        if (!TextUtils.isEmpty(bookId))
            builder.append("&book_id=").append(bookId);
        if (!TextUtils.isEmpty(chapter))
            builder.append("&chapter=").append(chapter);
        builder.append("&channel_id=").append(Device.getP2());
        builder.append("&version_id=").append(Device.getP3());
        builder.append("&phone_model=").append(Util.urlEncode(DeviceInfor.mModelNumber));
        builder.append("&iusr=").append(Account.getInstance().getUserName());
        return URL.appendURLParam(builder.toString());
    }

    /**
     * Ids accumulate comma-separated per chapter. "12-1" then "15-2" for key "5" gives
     * "12-1,15-2". Duplicates are kept.
     */
    public static void addResponseEntry(ChapterAdCache cache, String key, String adId, int version) {
        Map<String, String> responseMap = cache.getResponseMap();
        String value = buildAdId(adId, version);
        if (responseMap.containsKey(key)) {
            String reverse = responseMap.get(key);
            reverse += "," + value;
            responseMap.put(key, reverse);
        } else {
            responseMap.put(key, value);
        }
    }

    /**
     * ad_id comes from the response, so the canonical path must stay inside the book directory or
     * nothing is written. An existing file is never overwritten. Writing a new one resets the
     * request count for the ad id, which has no version.
     */
    public static void saveAdIfNew(String bookId, ChapterAdCache cache, JSONObject adJson) {
        String adId = adJson.optString("ad_id", "");
        String path =
                getAdFilePath(bookId, buildAdId(adId, adJson.optInt("schedule_version", -1)));
        File file = new File(path);
        if (!isInDir(getChapAdvDir(bookId), file)) {
            return;
        }
        if (!file.exists()) {
            FILE.writeFile(adJson.toString().getBytes(), path);
            cache.removeRequestCount(adId);
        }
    }

    public static String parseSourceContent(JSONObject json) {
        // A missing "source" array makes this null, and the length call throws.
        JSONArray sourceArr = json.optJSONArray("source");
        int sourceLen = sourceArr.length();
        if (sourceLen == 0) return "";

        try {
            JSONObject source = sourceArr.getJSONObject(0);
            return source.optString("content", "");
        } catch (JSONException e) {
            LOG.e(e);
        }
        return "";
    }

    /**
     * Missing fields default to -1, "" or 0 (for the times). For a JSONArray, "source" keeps the
     * array's JSON text, which parseSources reads back.
     */
    public static ChapterAd parseAd(String bookId, JSONObject json) throws JSONException {
        ChapterAd ad = new ChapterAd();
        ad.bookId = bookId;
        ad.scheduleId = json.optInt("schedule_id", -1);
        ad.scheduleVersion = json.optInt("schedule_version", -1);
        ad.priority = json.optInt("priority", -1);
        ad.adId = json.optInt("ad_id", -1);
        ad.adType = json.optString("ad_type", "");
        ad.chapterType = json.optInt("chapter_type", -1);
        ad.chapters = json.optString("chapters", "");
        ad.actionType = json.optInt("action_type", -1);
        ad.actionUrl = json.optString("action_url", "");
        ad.startTime = json.optLong("start_time");
        ad.endTime = json.optLong("end_time");
        ad.timestamp = json.optLong("timestamp");
        ad.showTimes = json.optInt("show_times", -1);
        ad.sessionNum = json.optInt("session_num", -1);
        ad.source = json.optString("source", "");
        return ad;
    }


    /**
     * Never returns null. Invalid JSON keeps the items parsed before the failure; an empty string
     * gives an empty list.
     */
    public static List<KeyValueItem> parseSources(String source) {
        List<KeyValueItem> items = new ArrayList<>();
        try {
            JSONArray sources = new JSONArray(source);
            for (int i = 0; i < sources.length(); i++) {
                JSONObject obj = sources.getJSONObject(i);
                KeyValueItem item = new KeyValueItem();
                item.type = obj.optInt("type", -1);
                item.content = obj.optString("content", "");
                items.add(item);
            }
        } catch (Exception e) {
        }
        return items;
    }

    public static void deleteDir(String bookId) {
        try {
            String bookCache = getChapAdvDir(bookId);
            File md = new File(bookCache);
            if (md.exists()) {
                FILE.deleteDirectory(md);
            }
        } catch (Exception e) {
        }
    }

    /**
     * ("12", 3) gives "12-3"; a missing version gives "12--1".
     */
    public static String buildAdId(String adId, int version) {
        return adId + "-" + version;
    }

    private static boolean isInDir(String dir, File file) {
        try {
            // The trailing separator stops ".../book1" from accepting ".../book10/x". An
            // IOException rejects the file.
            String base = new File(dir).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }
}
