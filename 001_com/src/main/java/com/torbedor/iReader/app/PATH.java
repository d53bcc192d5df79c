/*
 * Central builder of file-system paths for books, chapters, caches, covers, cartoons, plugins and
 * PDF data. Almost every getter concatenates a root with fixed segments, and recomputes it on each
 * call. External locations sit under SDCARD.getStorageDir() plus FOLDER_NAME, and internal ones
 * under getDataDataRoot(). Cache names for book files are MD5 digests of the path, usually
 * combined with the file size, so a changed file gets a new cache entry. init() must be called to
 * create the standard directories and tell the native core where serialized EPUB data lives. A few
 * getters (cartoon, annotation and thumbnail paths) also create their directories as a side
 * effect.
 */
package com.torbedor.iReader.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.bookshelf.manager.BookshelfFileManager;
import com.torbedor.iReader.read.Book.Book_PDF;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.SDCARD;
import com.torbedor.iReader.tools.Util;

import java.io.File;

import app.core.AppInfo;
import app.core.PluginPaths;
import app.core.StringUtil;

@SuppressLint("SdCardPath")
public class PATH {

    public static final String FOLDER_NAME = "iReaderEdu";

    /**
     * 缓存目录名字
     */
    public static final String CACHE = ".cache";

    public static final String DIRECTORY_DUPLICATES = "duplicates";

    /**
     * 自定义阅读背景
     */
    public static final String CUSTOM_READ_STYLE_BG = "user_Reader_theme_bg";

    /**
     * Evaluated once when the class is first loaded, so APP.getAppContext() must already be
     * available at that moment. Later calls reuse the stored string.
     */
    public static String shared_Prefs = getDataDataRoot() + "shared_prefs/";

    public static String databse_path = getDataDataRoot() + "databases/";

    public static String getDataBaseDir() {
        return databse_path;
    }

    public static String getSharePrefsDir() {
        return shared_Prefs;
    }

    public static String getSharePrefsPathName(String name) {
        return getSharePrefsDir() + name + ".xml";
    }

    /**
     * Builds "/data/data/<package>/" from the package name, e.g. "/data/data/com.example/".
     */
    public static String getDataDataRoot() {
        return "/data/data/" + AppInfo.getPackageName(APP.getAppContext()) + "/";
    }

    /**
     * Creates every standard directory plus the cover .nomedia file. The serialized EPUB root is
     * created before its path is handed to the native core. A failure in that native call is only
     * logged, so the emoticon directory is still created.
     */
    public static void init() {
        FILE.createDir(getWorkDir());
        FILE.createDir(getBookDir());
        FILE.createDir(getChapDir());
        FILE.createDir(getChapListDir());
        FILE.createDir(getDRMDir());
        FILE.createDir(getCacheDir());
        FILE.createDir(getCoverDir());
        FILE.createDir(getFontDir());
        FILE.createDir(getBackupDir());
        FILE.createDir(getCacheDirInternal());
        FILE.createDir(getImageSaveDir());
        FILE.createDir(getOpenFailDir());
        FILE.createDir(getMarketDir());
        FILE.createDir(getLogDir());
        FILE.createEmptyFile(getCoverNomedia());
        FILE.createDir(getMonitorLogPath());
        FILE.createDir(getMonitorHttpChannelErrLogPath());
        FILE.createDir(getDexCacheParentDirectPath());
        FILE.createDir(getSerializedEpubRootDir());

        try {
            core.setNormeZaDataPath(getSerializedEpubRootDir());
        } catch (Throwable e) {
            LOG.e(e);
        }
        FILE.createDir(getEmotDir());
    }

    public static String getImageSaveDir() {
        return SDCARD.getStorageDir() + FOLDER_NAME + "/saveImage/";
    }

    public static String getLogDir() {
        return SDCARD.getStorageDir() + FOLDER_NAME + "/logs/";
    }

    public static String getDexCacheParentDirectPath() {
        return PluginPaths.getDexCacheParentDirectPath();
    }

    public static String getInsidePluginPath() {
        return PluginPaths.getInsidePluginPath();
    }

    public static String getWorkDir() {
        return SDCARD.getStorageDir() + FOLDER_NAME + "/";
    }

    public static String getBookDir() {
        return SDCARD.getStorageDir() + FOLDER_NAME + "/books/";
    }

    /**
     * The name passes through Util.getLegalFileName before being appended to the books directory.
     */
    public static final String getBookPath(String name) {
        return getBookDir() + Util.getLegalFileName(name);
    }

    public static String getCacheDir() {
        return SDCARD.getStorageDir() + FOLDER_NAME + "/tmp/";
    }

    /**
     * Internal counterpart of getCacheDir, used for books that themselves live under /data/data/.
     */
    public static String getCacheDirInternal() {
        return getDataDataRoot() + FOLDER_NAME + "/tmp/";
    }

    public static String getCoverDir() {
        return SDCARD.getStorageDir() + FOLDER_NAME + "/cover/";
    }


    private static String pluginBaseDirCache;
    public static String getPluginBaseDir() {
        // The storage root is read on every call, so the plugin directory follows any change in
        // SDCARD.getStorageDir().
        pluginBaseDirCache = SDCARD.getStorageDir();
        return pluginBaseDirCache + FOLDER_NAME + "/plugins/";
    }

    public static String getCoverNomedia() {
        return getCoverDir() + ".nomedia";
    }

    public static String getCollectApk() {
        return "/data/data/" + APP.getPackageName() + "/cache/info.txt";
    }

    public static String getCloudCachePath() {
        return "/data/data/" + APP.getPackageName() + "/cache" + "/cloudCache";
    }

    public static String getInstallApk() {
        return "/data/data/" + APP.getPackageName() + "/apks.txt";
    }

    public static String getMillionApk(String name) {
        return SDCARD.getStorageDir() + FOLDER_NAME + "/tmp/" + name + ".apk";
    }

    public static String getRecommend() {
        return SDCARD.getStorageDir() + FOLDER_NAME + "/Recommend/";
    }

    public static String getMarketDir() {
        return SDCARD.getStorageDir() + FOLDER_NAME + "/iDown/";
    }

    public static String getMarketFilePathName(String fileName) {
        return getMarketDir() + fileName;
    }

    public static String getFontDir() {
        return SDCARD.getStorageDir() + FOLDER_NAME + "/font/";
    }

    public static String getEmotDir() {
        // Hidden ".a" folder under the work directory, ending with the platform separator.
        return getWorkDir() + ".a" + File.separator;
    }

    public static String getSkinDir() {
        return SDCARD.getStorageDir() + FOLDER_NAME + "/skins/";
    }

    public static String getBackupDir() {
        return SDCARD.getStorageDir() + FOLDER_NAME + "/backup/";
    }

    public static String getNoteBook() {
        return SDCARD.getStorageDir() + FOLDER_NAME + "/NoteBook/";
    }

    public static final String getMonitorLogPath() {
        return getWorkDir() + "mt/";
    }

    public static final String getMonitorHttpChannelErrLogPath() {
        return getWorkDir() + "cl/";
    }

    public static String getConfigZipFile_Baidu() {
        return getCacheDir() + "config_baidu.bak";
    }

    /**
     * 获取用户头像路径
     */
    public static String getUsrHeadPicPath() {
        // Names the avatar file by the MD5 of the current account's user name, inside the external
        // cache directory.
        return getCacheDir() + MD5.getMD5(Account.getInstance().getUserName());
    }

    /**
     * 获取用户头像路径
     */
    public static String getUsrHeadPicPath(String account) {
        // An empty or null account yields the cache directory itself. Otherwise the account's
        // hashCode is appended, which can be negative, e.g. "-123".
        return getCacheDir() + (TextUtils.isEmpty(account) ? "" : account.hashCode());
    }

    /**
     * Internal books (paths under /data/data/) are cached internally, other books in the external
     * tmp folder. The chosen directory is created on each call. Example: "/sdcard/a.txt" of 100
     * bytes maps to tmp/ + MD5("/sdcard/a.txt100") + "4".
     */
    public static String getBookCachePathName(String name) {

        String dir = getCacheDir();
        if (PATH.isInternalBook(name)) {
            dir = getCacheDirInternal();
        }

        FILE.createDir(dir);

        // ebk3 只用路径计算缓存名，不含文件大小
        if (name.toLowerCase().endsWith(".ebk3")) {
            return dir + MD5.getMD5(name) + "4";
        } else {
            return dir + MD5.getMD5(name + FILE.getSize(name))
                    + "4";
        }
    }

    /**
     * Same cache key as getBookCachePathName with ".cache" appended; the xcf and xrf variants
     * below follow the same pattern.
     */
    public static String getBookCachePathNamePostfix(String path) {
        return getBookCachePathName(path) + ".cache";
    }

    public static String getBookRecommendFileNameXcf(String name) {
        String filepath = getBookCachePathName(name) + ".xcf";
        return filepath;
    }

    public static String getBookRecommendFileNameXrf(String name) {
        String filepath = getBookCachePathName(name) + ".xrf";
        return filepath;

    }

    /**
     * Reads the number between the last '/' and the last '_': "/x/12_34.chap2" gives 12. Missing
     * separators or a non-numeric piece throw inside the try and yield 0.
     */
    public static int getBookIDByChapPathName(String pathName) {
        int ret = 0;
        try {
            ret = Integer.parseInt(pathName.substring(pathName.lastIndexOf('/') + 1,
                    pathName.lastIndexOf('_')));
        } catch (Exception e) {
            ret = 0;
        }
        return ret;

    }

    /**
     * Reads the number between the last '_' and the last '.': "/x/12_34.chap2" gives 34. Malformed
     * names yield 0.
     */
    public static int getChapIDByChapPathName(String pathName) {
        int ret = 0;
        try {
            ret = Integer.parseInt(pathName.substring(pathName.lastIndexOf('_') + 1,
                    pathName.lastIndexOf('.')));
        } catch (Exception e) {
            ret = 0;
        }

        return ret;
    }

    public static String getChapListDir() {
        return SDCARD.getStorageDir() + FOLDER_NAME + "/books/.chap_l/";
    }

    public static String getChapDir() {
        return SDCARD.getStorageDir() + FOLDER_NAME + "/books/.chap/";
    }

    public static String getChapAdvDir() {
        return SDCARD.getStorageDir() + FOLDER_NAME + "/books/.adv/";
    }

    public static String getChapVoteDir() {
        return SDCARD.getStorageDir() + FOLDER_NAME + "/books/.vote/";
    }

    public static String getChapGiftDir() {
        return SDCARD.getStorageDir() + FOLDER_NAME + "/books/.gift/";
    }

    /**
     * bookID is not used. The text up to the first ".cap" gets ".chap2", e.g. "abc.cap" gives
     * "abc.chap2". A name without ".cap" gives "".
     */
    public static String getChapFullName(int bookID, String chapName) {
        int index = chapName.indexOf(".cap");
        if (index < 0)
            return "";

        return chapName.substring(0, index) + ".chap2";
    }

    /**
     * Produces "<chapDir>/<bookID>_<chapID>.chap2", the format getBookIDByChapPathName and
     * getChapIDByChapPathName parse back.
     */
    public static String getChapPathName(int bookID, int chapID) {
        return getChapDir() + bookID + "_" + chapID + ".chap2";
    }

    public static String getPACKPathName(int bookID, int chapID) {
        return getChapDir() + bookID + "_" + chapID + ".pack";
    }

    /**
     * A path counts as internal only when it starts with the literal "/data/data/"; null is
     * external.
     */
    public static boolean isInternalBook(String book) {
        if (book == null) {
            return false;
        }

        return book.startsWith("/data/data/");
    }

    /**
     * The int overload asks the bookshelf file manager instead of inspecting a path.
     */
    public static boolean isInternalBook(int bookId) {
        return BookshelfFileManager.getInstance().containsBookId(bookId);
    }

    public static String getChapListPathName_New(int no) {
        return getChapListDir() + no + ".ix";

    }

    public static String getChapPacketPathName(int no) {
        return getChapListDir() + no + ".db";

    }

    public static String getDRMDir() {
        return SDCARD.getStorageDir() + FOLDER_NAME + "/books/.esn/";
    }

    public static String getReadingPendantDir() {
        return getBookDir() + ".readingPendant/-680651358/";
    }

    /**
     * 获取文件副本目录
     */
    public static File getDuplicatesDir() {
        // On emulated external storage the app's external files directory is used, otherwise a
        // private internal directory. Context.getExternalFilesDir can return null when storage is
        // unavailable.
        return Environment.isExternalStorageEmulated()
                ? APP.getAppContext().getExternalFilesDir(DIRECTORY_DUPLICATES)
                : APP.getAppContext().getDir(DIRECTORY_DUPLICATES,
                Context.MODE_PRIVATE);
    }

    /**
     * 获取草稿箱存放路径
     */
    public static String getEditorDraftDir() {
        return getExternalCacheDir() + "editorDraft" + File.separator;
    }

    /**
     * 封面固定文件名字
     *
     * @param bookName
     * @return
     */
    public static String getCover(String bookName) {
        if (StringUtil.isEmpty(bookName)) {
            return "";
        }
        // Uses the raw hashCode, so names can start with '-', e.g. "-12345.jpg". Null or empty
        // names give "".
        return getCoverDir() + bookName.hashCode() + ".jpg";
    }

    /**
     * 封面 文件名字 相对路径转化为绝对路径
     *
     * @param path
     * @return
     */
    public static String getCoverPathByOld(String path) {
        String fileName = getCoverDir();
        // Only the last path segment is hashed, so "a/b.jpg" and "c/b.jpg" map to the same cover
        // file.
        if (path.indexOf(File.separator) >= 0) {
            fileName += legacyHashName(path.substring(path.lastIndexOf(File.separator) + 1)) + ".jpg";
        } else {
            fileName += legacyHashName(path) + ".jpg";
        }
        return fileName;
    }

    private static String legacyHashName(String path) {
        // Negative hashes get an "e" prefix instead of a minus sign: -42 becomes "e42", 42 stays
        // "42".
        int hash = path.hashCode();
        if (hash < 0) {
            return "e" + Math.abs(hash);
        }
        return hash + "";
    }

    /**
     * 封面 文件名字 相对路径转化为绝对路径
     *
     * @param book
     * @return
     */
    public static String getCoverPathName(String book) {
        return getCoverDir() + FILE.getNameNoPostfix(book) + ".jpg";
    }

    /**
     * Each cartoon directory getter creates its directory if absent before returning it.
     */
    public static final String getBookCartoonDir() {
        String ret = getWorkDir() + "cartoon/";
        if (!FILE.isDirExist(ret)) {
            FILE.createDir(ret);
        }
        return ret;
    }

    public static final String getCartoonCacheDir() {
        String ret = getBookCartoonDir() + ".cache/";
        if (!FILE.isDirExist(ret)) {
            FILE.createDir(ret);
        }
        return ret;
    }

    public static final String getBookCartoonListDir() {
        String ret = getBookCartoonDir() + ".zycl/";
        if (!FILE.isExist(ret)) {
            FILE.createDir(ret);
        }
        return ret;
    }

    /**
     * Remembers the directory last built for a book, so repeated calls for the same book skip the
     * existence check and creation.
     */
    private static String cachedPaintBookId = "";
    private static String cachedPaintDir = "";

    public static final String getPaintPath(String bookId, String paintId) {
        if (StringUtil.isEmpty(bookId) || StringUtil.isEmpty(paintId)) {
            return "";
        }

        String dir = "";
        // The directory is rebuilt, created and cached when the book differs from the cached one
        // or the cached directory is empty. Example: bookId "7", paintId "3" gives
        // ".../cartoon/7/7_3.epub".
        if (StringUtil.isEmpty(cachedPaintBookId) || !bookId.equals(cachedPaintBookId)) {
            dir = getCartoonDir(bookId);
            if (!FILE.isDirExist(dir)) {
                FILE.createDir(dir);
            }
            cachedPaintBookId = bookId;
            cachedPaintDir = dir;
        } else {
            if (!StringUtil.isEmpty(cachedPaintDir)) {
                dir = cachedPaintDir;
            } else {
                dir = getCartoonDir(bookId);
                if (!FILE.isDirExist(dir)) {
                    FILE.createDir(dir);
                }
                cachedPaintBookId = bookId;
                cachedPaintDir = dir;
            }
        }

        return dir + bookId + "_" + paintId + ".epub";
    }

    /**
     * 同一本书的epub放一个路径下
     */
    public static final String getCartoonDir(String bookId) {
        return getBookCartoonDir() + bookId + "/";
    }

    public static final String getCartoonDirNameStart(String bookId) {
        return bookId + "_";
    }

    public static final String getPaintListPath(String bookId) {
        if (StringUtil.isEmpty(bookId)) {
            return "";
        }
        return getBookCartoonListDir() + bookId + ".cps";
    }

    public static final String getCartoonPaintHeadPath(String bookId, String paint) {
        if (StringUtil.isEmpty(bookId) || StringUtil.isEmpty(paint)) {
            return "";
        }
        String dir = getBookCartoonDir() + bookId + "/";
        if (!FILE.isDirExist(dir)) {
            FILE.createDir(dir);
        }
        return dir + bookId + "_" + paint + ".zyh";
    }

    public static final String getPaintHeadURLDir() {
        String dir = getBookCartoonDir();
        if (!FILE.isDirExist(dir)) {
            FILE.createDir(dir);
        }
        return dir + ".base/";
    }

    /**
     * Any empty id yields "". Otherwise the name is "<book>_<chapter>_<page>.zypg" in the cartoon
     * cache, so pages sharing a chapter have the prefix getChapterPageCacheNameStart returns.
     */
    public static final String getPaintPagePath(String bookId, String chapterId, String pageId) {
        if (StringUtil.isEmpty(bookId) || StringUtil.isEmpty(chapterId) || StringUtil.isEmpty(pageId)) {
            return "";
        }
        return getCartoonCacheDir() + getChapterPageCacheNameStart(bookId, chapterId) + pageId + ".zypg";
    }

    public static final String getChapterPageCacheNameStart(String bookId, String chapterId) {
        return bookId + "_" + chapterId + "_";
    }

    public static boolean isChapPathName(String name) {
        // The '_' must appear after index 0: "12_34.chap2" is true, "_3.chap2" and "12_34.chap"
        // are false.
        return name.indexOf("_") > 0 && name.endsWith(".chap2");
    }

    public static String getOpenFailDir() {
        return SDCARD.getStorageDir() + FOLDER_NAME + "/books/.openfail/";
    }

    public static String getBookNameCheckOpenFail(String name) {
        return getOpenFailDir() + MD5.getMD5(name);
    }

    public static String getBookCoverPath(String bkPath) {
        return getCoverPathName(bkPath);
    }

    public static String getBookCoverPath(Book_PDF book) {
        return getCoverPathName(book.getBookPath());
    }

    public static String getBookNameNoQuotation(String name) {
        if (name == null) {
            return "";
        }
        // Removes the brackets from each end, e.g. "《书》" gives "书" and "<<书>>" gives "书".
        if ((name.startsWith("<<") && name.endsWith(">>"))
                || (name.startsWith("《") && name.endsWith("》"))) {
            // The cut is 2 for the ASCII pair and 1 for the single-character brackets. "<<>>"
            // gives the empty string.
            int cut = name.startsWith("<<") ? 2 : 1;
            String temp = name.substring(cut, name.length() - cut);
            return temp;
        }
        return name;
    }

    public static String getBookRecomendPath(String bkname) {
        // Each book's recommend data gets a hidden folder named by the MD5 of the book name; the
        // del, tmp and info files below sit inside it.
        return getRecommend() + "." + MD5.getMD5(bkname) + "/";
    }

    public static String getBookRecomendDelSignalFile(String bkname) {
        return getBookRecomendPath(bkname) + "rmd.del";
    }

    public static String getBookRecomendTmpFile(String bkname) {
        return getBookRecomendPath(bkname) + "rmd.tmp";
    }

    public static String getBookRecomendInfoFile(String path) {
        return path + getBookRecomendInfoFileName();
    }

    public static String getBookRecomendInfoFileName() {
        return "conf.json";
    }

    public static String getBookRecomendUpdateFile(String path) {
        return path + "update";
    }

    public static String getGuideFilePath() {
        return getBackupDir() + "guide.gd";
    }

    public static String getPdfBaseDir() {
        return getPluginBaseDir() + "pdf/";
    }

    public static String getPdfDataFilesDir() {
        return getPdfBaseDir() + "data/";
    }

    public static String getPdfLibOutsidePath() {
        return getPdfBaseDir() + "libiReader_pdf.so";
    }

    public static String getPdfPluginConfigPath() {
        return getPdfBaseDir() + "plugin.meta";
    }

    public static String getPdfTmpFile() {
        return getPdfBaseDir() + "catalyst.bin";
    }

    public static String getInsidePdfModulePath() {
        return getDataDataRoot() + "plugins/pdf/";
    }

    public static String getInsidePdfLibPath() {
        return getInsidePdfModulePath() + "libiReader_pdf.so";
    }

    public static String getInsidePdfPluginConfigPath() {
        return getInsidePdfModulePath() + "plugin.meta";
    }

    public static String getUploadTxtRootDir() {
        return SDCARD.getStorageDir() + FOLDER_NAME + "/.uploadTxt/";
    }

    public static String getUploadTxtDir() {
        return getUploadTxtRootDir() + Account.getInstance().getUserName()
                + File.separator;
    }

    public static String getHHCFilePathName(String name) {

        // Same directory choice and path+size MD5 key as getBookCachePathName, but with the ".hhc"
        // suffix and no .ebk3 exception.
        String dir = getCacheDir();
        if (PATH.isInternalBook(name)) {
            dir = getCacheDirInternal();
        }

        FILE.createDir(dir);
        return dir + MD5.getMD5(name + FILE.getSize(name)) + ".hhc";
    }

    public static String getIdeaDir() {
        return getBookDir() + "/.idea/";
    }

    public static String getSerializedEpubRootDir() {
        return getBookDir() + "zyepub" + File.separator;
    }

    public static String getSerializedEpubBookDir(int bookId) {
        return getSerializedEpubRootDir() + bookId + File.separator;
    }

    public static String getSerializedEpubChapPathName(int bookid, int chapid) {
        return getSerializedEpubBookDir(bookid) + "c-" + chapid + ".zycp";
    }

    public static String getSerializedEpubBookResDir(int bookId) {
        return getSerializedEpubBookDir(bookId) + "pubres" + File.separator;
    }

    public static String getSerializedEpubResPathName(int bookid, int resid) {
        return getSerializedEpubBookResDir(bookid) + "public-" + resid + ".zyres";
    }

    public static String getSerializedEpubPreResPathName(int bookid) {
        return getSerializedEpubBookDir(bookid) + "preRes.zip";
    }

    public static boolean isSandBox(String bookName) {
        // True only when the path contains both the package name and "sandbox"; null or empty is
        // false.
        return !TextUtils.isEmpty(bookName) && bookName.contains(APP.getPackageName()) && bookName.contains("sandbox");
    }

    public static String getRealSerializedepubBookName(String pathName) {

        // Null or empty input returns null.
        if (StringUtil.isEmpty(pathName)) {
            return null;
        }

        String ext = FILE.getExt(pathName);
        // With no extension ".zyepub" is appended; any other extension is replaced. Only the
        // suffix is changed, not other occurrences of that text in the path. Example:
        // "/b/a.epub" gives "/b/a.zyepub".
        if (StringUtil.isEmpty(ext)) {
            pathName += ".zyepub";
            return pathName;
        }
        if (!TextUtils.equals("zyepub", ext)) {
            return pathName.substring(0, pathName.length() - ext.length()) + "zyepub";
        }
        return pathName;
    }

    public static String getSdcardCache() {
        try {
            // getExternalCacheDir() may return null when external storage is unavailable. The
            // resulting exception is caught and a path under /sdcard/Android/data/<package>/cache
            // is built instead.
            return APP.getAppContext().getExternalCacheDir().getAbsolutePath() + File.separator + "download/";
        } catch (Throwable e) {
            return "/sdcard/Android/data/" + APP.getAppContext().getPackageName() + "/cache" + "/download/";
        }
    }

    public static String getWebViewCacheDir() {
        return getExternalCacheDir() + "webview" + File.separator;
    }

    public static String getExternalCacheDir() {
        try {
            return APP.getAppContext().getExternalCacheDir().getAbsolutePath() + File.separator;
        } catch (Throwable e) {
            // Fallback builds the same layout under SDCARD.getStorageDir() when the context cannot
            // supply the external cache directory.
            return SDCARD.getStorageDir() + "Android/data/" + APP.getAppContext().getPackageName() + "/cache/";
        }
    }

    /**
     * PDF标注区数据存放路径
     *
     * @return
     */
    public static String getAnnotationDrawingDataBaseDir() {

        return getPdfBaseDir() + "anno/";
    }

    /**
     * 获取电子书产生的标注文件路径
     *
     * @param book
     * @param annotation_id
     * @return scov2文件路径
     */
    public static String getAnnotationDrawingDataPath(Book_PDF book, int pageNumber, int annotation_id) {

        String databaseDir = PATH.getAnnotationDrawingDataBaseDir();
        // Layout is "<pdf>/anno/<bookName>_<annotationId>/drawing/anno_<page>.scov2". The folder
        // is created with mkdirs when it is not already a directory.
        String path = databaseDir + book.getBookName() + "_" + annotation_id + "/" + "drawing" + "/";
        File bookDataPath = new File(path);
        if (!bookDataPath.isDirectory() || !bookDataPath.exists()) {
            bookDataPath.mkdirs();
        }
        return path + "anno" + "_" + pageNumber + ".scov2";
    }

    /**
     * 获取PDF页面缩略图的路径
     *
     * @param book
     * @param annotation_id
     * @return
     */
    public static String getThumbPath(Book_PDF book, int pageNumber, int annotation_id) {

        String databaseDir = PATH.getPdfBaseDir()
                + "pagethumbs/";
        // Thumbnails follow the same per-book folder rule under "pagethumbs/", named
        // "thumb_<page>.scov".
        String path = databaseDir + book.getBookName() + "_" + annotation_id + "/";
        File bookDataPath = new File(path);
        if (!bookDataPath.isDirectory() || !bookDataPath.exists()) {
            bookDataPath.mkdirs();
        }
        return path + "thumb" + "_" + pageNumber + ".scov";
    }

}
