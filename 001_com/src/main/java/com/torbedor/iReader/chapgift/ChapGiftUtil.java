/*
 * Builds the chapter gift patch item and keeps the files it refers to in the gift cache directory.
 * buildPatchItem picks a raw template by whether a gift is present, fills its placeholders from
 * buildTemplateMap and wraps the UTF-8 bytes with the author id. Remote images are stored under
 * the MD5 of their URL and downloaded on the calling thread. When a file is not there yet, a
 * bundled default image is written and used instead. Background images are chosen by price tier
 * and screen density, and are copied in on a shared thread pool when none exists.
 */
package com.torbedor.iReader.chapgift;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchItem;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.manager.BookshelfFileManager;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.threadpool.SharedThreadPool;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import app.core.StringUtil;
import app.core.TemplateReplacer;

public class ChapGiftUtil {

    /**
     * These tier values are compared with ReceivedGift.commentStyle in getGiftBackgroundPath.
     */
    private static final int PRICE_LOW = 1;
    private static final int PRICE_MIDDLE = 2;
    private static final int PRICE_HIGH = 3;

    /**
     * Skips empty URLs and URLs whose hashed cache file already exists, so repeated prefetches
     * download each image once.
     */
    private static void downloadIfMissing(String url) {
        if (TextUtils.isEmpty(url)) return;
        String path = toCachePath(url);
        if (!FILE.isExist(path)) {
            downloadFile(url, path);
        }
    }

    /**
     * Returns null when params or the author is missing, when the template is empty, or when
     * reading or encoding fails; the template stream is closed in every case.
     */
    public static JNIChapterPatchItem buildPatchItem(String chapterId, ChapGiftParams params) {
        if (params == null) return null;
        InputStream in = openTemplateStream(params);
        if (in == null) return null;

        JNIChapterPatchItem item = null;
        try {
            String template = Util.readString(in);
            if (TextUtils.isEmpty(template)) {
                return null;
            }
            Map<String, String> templateMap = buildTemplateMap(params);
            if (templateMap == null) {
                return null;
            }
            byte[] data = TemplateReplacer.replaceDefaultPlaceholders(template, templateMap)
                    .getBytes("utf-8");
            if (params.author == null) {
                return null;
            }
            // The item is keyed by the author id, with an empty second argument and the filled
            // template as bytes.
            item = new JNIChapterPatchItem(String.valueOf(params.author.authorId), "", data);
        } catch (Exception e) {
            // 生成失败时返回 null
        } finally {
            FILE.close(in);
        }
        return item;
    }

    /**
     * The cache name is the MD5 of the whole URL under the gift directory, so equal URLs share one
     * file and URLs that differ only in their query do not. An empty URL gives an empty path.
     */
    private static String toCachePath(String url) {
        String t = "";
        if (!TextUtils.isEmpty(url)) {
            t = MD5.md5(url);
            t = getGiftDir() + t;
        }
        return t;
    }

    /**
     * Appends bookId with a leading "&", so the base URL must already hold a query. The chapterId
     * argument is what is sent as bookId.
     */
    public static String buildChapGiftUrl(String url, String chapterId) {
        StringBuilder sb = new StringBuilder(url);
        sb.append("&bookId=");
        sb.append(chapterId);
        return com.torbedor.iReader.app.URL.appendURLParam(sb.toString());
    }

    /**
     * Author keys are always set, except AuthorName, which is left out when the name is empty.
     * Without a gift, only DefaultDesc is added; with one, the sender, background, image and
     * comment are added instead.
     */
    private static Map<String, String> buildTemplateMap(ChapGiftParams params) {
        if (params == null || params.author == null) return null;
        String authorUrlScheme = "iReaderGiftAuthor://" + params.author.authorUrl;

        String url = params.author.authorIcon;
        String image = toCachePath(url);
        // A missing avatar is downloaded now, but the default avatar is used for this build even
        // when the download succeeds, so the real icon appears from the next build on.
        if (!FILE.isExist(image)) {
            downloadFile(url, image);
            image = getDefaultAvatarPath();
            if (!FILE.isExist(image)) saveDefaultAvatar(image);
        }

        ArrayMap<String, String> templateMap = new ArrayMap<>();
        templateMap.put("iReaderGiftAuthorURL", authorUrlScheme);
        templateMap.put("AuthorImage", image);
        String authorName = params.author.authorName;
        if (!StringUtil.isEmpty(authorName)) {
            double ratio = APP.getResources().getDisplayMetrics().density;
            // Names are cut only on screens of density 1.5 or less: a 10-character name becomes
            // its first 8 characters plus "...", while an 8-character name stays whole.
            if (ratio <= 1.5 && authorName.length() > 8) {
                authorName = authorName.substring(0, 8) + "...";
            }
            templateMap.put("AuthorName", authorName);
        }
        if (params.gift == null) {
            templateMap.put("DefaultDesc", params.defaultDesc);
        } else {
            url = params.gift.image;
            image = toCachePath(url);
            // Same rule as the avatar, with the bundled error gift icon as the fallback.
            if (!FILE.isExist(image)) {
                downloadFile(url, image);
                image = getDefaultGiftPath();
                if (!FILE.isExist(image)) saveErrorGiftIcon(image);
            }
            // The nickname is preferred; an empty one falls back to the account name, which may
            // also be empty.
            String userName = params.gift.userNick;
            if (StringUtil.isEmpty(userName)) {
                userName = params.gift.userName;
            }
            String giftBackgroundPath = getGiftBackgroundPath(params.gift.commentStyle);
            // The copy runs in the background, so the path goes into the map even if the file is
            // still missing for this build.
            if (!FILE.isExist(giftBackgroundPath)) {
                ensureGiftBackgrounds();
            }
            templateMap.put("GiftSender", userName);
            templateMap.put("GiftSendBackground", giftBackgroundPath);
            templateMap.put("GiftImage", image);
            templateMap.put("GiftDesc", params.gift.defaultComment);
        }
        return templateMap;
    }

    /**
     * Picks the file name by tier, then by density: 2.4 and up takes 3x, 1.4 up to 2.4 takes 2x,
     * and lower takes 1x. For example, tier 2 at density 2.0 gives gift_bg_middle_price_2x. Tier 0
     * or any other value leaves the name empty, so the directory path itself is returned.
     */
    private static String getGiftBackgroundPath(int giftPriceTag) {
        Resources resources = APP.getResources();
        float density = resources.getDisplayMetrics().density;
        String resName = "";

        switch (giftPriceTag) {
            case PRICE_LOW:
                if (density >= 2.4) {
                    resName = "gift_bg_low_price_3x";
                } else if (density >= 1.4) {
                    resName = "gift_bg_low_price_2x";
                } else {
                    resName = "gift_bg_low_price_1x";
                }
                break;
            case PRICE_MIDDLE:
                if (density >= 2.4) {
                    resName = "gift_bg_middle_price_3x";
                } else if (density >= 1.4) {
                    resName = "gift_bg_middle_price_2x";
                } else {
                    resName = "gift_bg_middle_price_1x";
                }
                break;
            case PRICE_HIGH:
                if (density >= 2.4) {
                    resName = "gift_bg_high_price_3x";
                } else if (density >= 1.4) {
                    resName = "gift_bg_high_price_2x";
                } else {
                    resName = "gift_bg_high_price_1x";
                }
                break;
            case 0:
            default:
                break;
        }

        return getGiftDir() + resName;
    }

    private static String getDefaultAvatarPath() {
        return getGiftDir() + "send_gift_defalut_avatart.png";
    }

    private static String getDefaultGiftPath() {
        return getGiftDir() + "send_gift_defalut_gift.png";
    }

    private static String getGiftDir() {
        return PATH.getChapGiftDir();
    }

    /**
     * Writes the bundled default avatar drawable as PNG at the path, replacing any older file; IO
     * errors are only logged.
     */
    private static void saveDefaultAvatar(String path) {
        Bitmap bitmap = VolleyLoader.getInstance().get(PluginRely.getAppContext(), R.drawable.profile_default_avatar_slide);
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();
        } catch (IOException e) {
            LOG.e(e);
        }
    }

    /**
     * Same as saveDefaultAvatar, but uses the gift error drawable.
     */
    private static void saveErrorGiftIcon(String path) {
        Bitmap bitmap = VolleyLoader.getInstance().get(PluginRely.getAppContext(), R.drawable.icon_gift_error);
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();
        } catch (IOException e) {
            LOG.e(e);
        }
    }

    /**
     * The caller owns the returned stream and must close it.
     */
    private static InputStream openTemplateStream(ChapGiftParams p) {
        if (p == null || p.author == null) return null;
        if (p.gift == null) {
            return APP.getAppContext().getResources().openRawResource(R.raw.chap_send_gift_template_empty);
        } else {
            return APP.getAppContext().getResources().openRawResource(R.raw.chap_send_gift_template_gift);
        }
    }

    /**
     * Copies the stream to the path, creating the parent directory first. The path must contain
     * "/". Null is returned when copying fails, and the partial file is removed.
     */
    private static File writeToFile(String path, InputStream in) {
        OutputStream out = null;
        File file = null;
        try {
            if (path.endsWith("/")) {
                path.substring(0, path.length() - 1);
            }
            file = new File(path);
            // Everything after the last "/" is the file name; the part before it is created as a
            // directory when missing.
            String dirPath = path.substring(0, path.lastIndexOf("/"));
            if (!FILE.isDirExist(dirPath)) {
                FILE.createDir(dirPath);
            }
            // An existing file is deleted and a missing one is created before the stream opens, so
            // the copy always starts from an empty file.
            if (file.exists()) {
                file.delete();
            } else {
                file.createNewFile();
            }
            out = new FileOutputStream(file);
            // Copies in 4 KB chunks until read returns -1.
            byte[] buffer = new byte[1024 * 4];
            int temp;
            while ((temp = in.read(buffer)) != -1) {
                out.write(buffer, 0, temp);
            }
            out.flush();
        } catch (Exception e) {
            LOG.i("写数据异常：" + e);
            if (file != null) {
                file.delete();
            }
            file = null;
        } finally {
            try {
                out.close();
            } catch (Exception e) {
                LOG.e(e);
            }
        }
        return file;
    }

    /**
     * Returns 1 when the path already exists, 0 after a full write, and -1 on any failure.
     */
    private static int downloadFile(String url, String path) {
        int ret = -1;
        InputStream inStream = null;
        try {
            if (FILE.isExist(path)) {
                return 1;
            }
            inStream = openUrlStream(url);
            File file = writeToFile(path, inStream);
            ret = file == null ? -1 : 0;
        } catch (Exception e) {
            ret = -1;
            LOG.i("读写数据异常:" + e);
        } finally {
            FILE.close(inStream);
        }
        return ret;
    }

    /**
     * Opens the URL with default settings and returns its body stream. HttpURLConnection throws an
     * IOException here for error statuses such as 404, which downloadFile turns into -1.
     */
    private static InputStream openUrlStream(String strUrl) throws IOException {
        HttpURLConnection conn = null;
        conn = (HttpURLConnection) new URL(strUrl).openConnection();
        return conn.getInputStream();
    }

    /**
     * Empty text gives null. Otherwise fastjson maps keys by their JSONField names, and malformed
     * JSON throws to the caller; both listeners catch it.
     */
    public static ChapGiftResponse parseResponse(String data) {
        if (StringUtil.isEmpty(data)) return null;
        return JSON.parseObject(data, ChapGiftResponse.class);
    }

    /**
     * Checks only the names for the current density. If any one of the three tiers exists, nothing
     * is copied, even when the other two are missing.
     */
    public static void ensureGiftBackgrounds() {
        String path = getGiftBackgroundPath(PRICE_HIGH);
        String path2 = getGiftBackgroundPath(PRICE_LOW);
        String path3 = getGiftBackgroundPath(PRICE_MIDDLE);
        if (FILE.isExist(path) ||
                FILE.isExist(path2) ||
                FILE.isExist(path3)) return;
        // The copy runs on the shared pool, so callers return before the files exist.
        SharedThreadPool.execute3(new Runnable() {
            @Override
            public void run() {
                BookshelfFileManager.getInstance().copyGiftBackgrounds();
            }
        });
    }

    /**
     * Returns when no author list was parsed. Otherwise it downloads every non-empty gift image
     * and then every non-empty author icon, blocking the calling thread for each missing file.
     */
    public static void prefetchImages(String chapterId, ChapGiftResponse resp) {
        if (resp == null || resp.body == null || resp.body.giftBox == null || resp.body.giftBox.authorInfo == null)
            return;
        // 下载礼物图
        List<ChapGiftResponse.ReceivedGift> includeGifts = resp.body.receivedGift;
        if (includeGifts != null) {
            for (ChapGiftResponse.ReceivedGift g : includeGifts) {
                if (!StringUtil.isEmpty(g.image)) {
                    downloadIfMissing(g.image);
                }
            }
        }
        // 下载作者头像
        List<ChapGiftResponse.AuthorInfo> authors = resp.body.giftBox.authorInfo;
        for (ChapGiftResponse.AuthorInfo author : authors) {
            if (!StringUtil.isEmpty(author.authorIcon)) {
                downloadIfMissing(author.authorIcon);
            }
        }
    }
}
