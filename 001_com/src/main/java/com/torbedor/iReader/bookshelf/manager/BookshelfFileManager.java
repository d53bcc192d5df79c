/*
 * Prepares bundled files and shelf entries for the reader. It copies raw resources (cover and
 * order pages, gift backgrounds, chapter-vote images) into app folders, and installs theme
 * preference files from assets when their version changes. It also imports new book files from the
 * book folder and keeps a fixed net-book row in the book database. refreshInternalBooks fills the
 * internal book ID set from a comma-separated preference; containsBookId reads that set, and
 * resolveUrl uses it to tag book URLs with src=IS. The three resource-copy methods share one
 * pattern: a negative stored counter forces every file to be recopied and resets the counter to 0,
 * otherwise only missing files are copied.
 */
package com.torbedor.iReader.bookshelf.manager;

import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.threadpool.SharedThreadPool;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.read.edu.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.core.BookFile;
import app.core.BookFileFilter;
import app.core.InternalBook;
import app.core.InternalBookState;
import app.core.LocalBookImporter;

public final class BookshelfFileManager {

    /**
     * Compared with file_internal_books_ver in refreshInternalBooks; this class never assigns it,
     * so it holds 0, and a stored version of 0 makes that method return early.
     */
    private int bookVersion;
    private List<Integer> insertBookIds;
    /**
     * These three preference keys each drive one copy method; a negative value there forces that
     * method to overwrite all its files once.
     */
    private static final String insertTemplateKey = "ManagerFileInternal_insertTemplate";
    private static final String chapVoteIconKey = "ManagerFileInternal_chapvoteIcon";
    private static final String giftBgIconKey = "ManagerFileInternal_giftBgIcon";

    /**
     * Path written into the net-book row; refreshInternalBooks looks the row up by this value.
     */
    public static final String netBookPath = "Net_Book_Path";

    // 待插入队列
    private List<InternalBook> pendingEntries = new ArrayList<InternalBook>();
    // 已插入队列
    private List<String> insertedIds = new ArrayList<String>();
    // 内置书ID
    private HashSet<String> fileBookIds = new HashSet<String>();
    // 是否有更新
    private boolean needsUpdate = false;
    /**
     * volatile, so the double-checked locking in getInstance publishes a fully built object.
     */
    private static volatile BookshelfFileManager instance;

    private BookshelfFileManager() {
    }

    /**
     * Clears both queues; the internal ID set is left as it is.
     */
    private void clearPending() {
        pendingEntries.clear();
        insertedIds.clear();
    }

    /**
     * Extracts every entry of the zip stream under the serialized epub root; an entry whose name
     * ends in "ix" goes to the chapter-list path for book.mBookID instead.
     */
    private void unzipBook(InputStream zipstream, BookItem book) throws IOException {
        // 内置书固定放在这个目录
        String innerBookRoot = PATH.getSerializedEpubRootDir();
        File folder = new File(innerBookRoot);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        // 开始解压
        ZipInputStream zis = new ZipInputStream(zipstream);
        ZipEntry entry;
        // One 1 MiB buffer is reused for every entry.
        byte[] buf = new byte[1024 * 1024];// 1M 的数据
        while ((entry = zis.getNextEntry()) != null) {
            String entryName = entry.getName();
            if (null != entryName && !entryName.contains("../")) {// 这里 entryName 如果有 ../ 则是恶意数据
                // setReadable and setWritable run before mkdir, so they only affect a directory
                // that already exists.
                if (entry.isDirectory()) {
                    File dir = new File(innerBookRoot + File.separator + entryName);
                    dir.setReadable(true);
                    dir.setWritable(true);
                    if (!dir.exists()) {
                        // mkdir makes a single level, so it succeeds only if the parent directory
                        // already exists.
                        dir.mkdir();
                    }
                } else {
                    File file;
                    if (entryName.endsWith("ix")) {
                        // 章节信息文件特殊处理
                        String chaplistPath = PATH.getChapListPathName_New(book.mBookID);
                        file = new File(chaplistPath);
                    } else {
                        String file_path = innerBookRoot + File.separator + entryName;
                        file = new File(file_path);
                    }
                    // An existing file is left as is; its bytes are never read here, and the next
                    // getNextEntry skips past them.
                    if (!file.exists()) {
                        file.createNewFile();
                        file.setReadable(true);
                        file.setWritable(true);
                        FileOutputStream fos = new FileOutputStream(file);

                        int len = 0;
                        // ZipInputStream.read stops at the end of the current entry, so this loop
                        // copies exactly one entry.
                        while ((len = zis.read(buf)) > 0) {
                            fos.write(buf, 0, len);
                        }
                        fos.close();
                    }
                }
            }
        }
        // Closing the ZipInputStream also closes zipstream.
        zis.close();// 关闭文件
    }

    public static BookshelfFileManager getInstance() {
        if (instance == null) {
            synchronized (BookshelfFileManager.class) {
                if (instance == null) {
                    instance = new BookshelfFileManager();
                }
            }
        }
        return instance;
    }

    /**
     * Copies the cover, order and discount resources into PATH.getCoverDir(); any exception stops
     * the remaining copies and is only logged.
     */
    public synchronized void copyCoverFiles() {
        try {
            // A missing key reads as 0, which is not negative, so only absent files are copied.
            int startIndex = SPHelperTemp.getInstance().getInt(insertTemplateKey, 0);
            boolean hasChanged = false;
            if (startIndex < 0) {
                hasChanged = true;
                // The key is reset before copying, so if a copy fails the next call copies only
                // the files still missing, not all of them.
                SPHelperTemp.getInstance().setInt(insertTemplateKey, 0);
            }
            String destCopyrightPath = PATH.getCoverDir() + "copyright.xhtml";
            if (hasChanged || !FILE.isExist(destCopyrightPath)) {
                InputStream steam = APP.getAppContext().getResources().openRawResource(R.raw.copyright);
                FILE.copy(steam, destCopyrightPath);
            }
            String bookfeedPath = PATH.getCoverDir() + "bookfeed.png";
            if (hasChanged || !FILE.isExist(bookfeedPath)) {
                InputStream steam = APP.getAppContext().getResources().openRawResource(R.raw.bookfeed);
                FILE.copy(steam, bookfeedPath);
            }
            String totalbookdownPath = PATH.getCoverDir() + "totalbookdown.xhtml";
            if (hasChanged || !FILE.isExist(totalbookdownPath)) {
                InputStream steam = APP.getAppContext().getResources().openRawResource(R.raw.totalbookdown);
                FILE.copy(steam, totalbookdownPath);
            }
            String totalbookdownBgPath = PATH.getCoverDir() + "totalbookdown_bg.jpg";
            if (hasChanged || !FILE.isExist(totalbookdownBgPath)) {
                InputStream steam = APP.getAppContext().getResources().openRawResource(R.raw.totalbookdown_bg);
                FILE.copy(steam, totalbookdownBgPath);
            }
            String totalbookdownButtonPath = PATH.getCoverDir() + "totalbookdown_button.png";
            if (hasChanged || !FILE.isExist(totalbookdownButtonPath)) {
                InputStream steam = APP.getAppContext().getResources().openRawResource(R.raw.totalbookdown_button);
                FILE.copy(steam, totalbookdownButtonPath);
            }
            String orderPath = PATH.getCoverDir() + "order.xhtml";
            if (hasChanged || !FILE.isExist(orderPath)) {
                InputStream steam = APP.getAppContext().getResources().openRawResource(R.raw.order);
                FILE.copy(steam, orderPath);
            }
            String orderHPath = PATH.getCoverDir() + "order_h.xhtml";
            if (hasChanged || !FILE.isExist(orderHPath)) {
                InputStream steam = APP.getAppContext().getResources().openRawResource(R.raw.order_h);
                FILE.copy(steam, orderHPath);
            }
            String orderVHPath = PATH.getCoverDir() + "order_v_h.xhtml";
            if (hasChanged || !FILE.isExist(orderVHPath)) {
                InputStream steam = APP.getAppContext().getResources().openRawResource(R.raw.order_v_h);
                FILE.copy(steam, orderVHPath);
            }

            String orderContentPath = PATH.getCoverDir() + "order_content.xhtml";
            if (hasChanged || !FILE.isExist(orderContentPath)) {
                InputStream steam = APP.getAppContext().getResources().openRawResource(R.raw.order_content);
                FILE.copy(steam, orderContentPath);
            }
            String orderBtnBgPath = PATH.getCoverDir() + "order_btn_bg.png";
            if (hasChanged || !FILE.isExist(orderBtnBgPath)) {
                InputStream steam = APP.getAppContext().getResources().openRawResource(R.raw.order_btn_bg);
                FILE.copy(steam, orderBtnBgPath);
            }
            String orderBtnBgVPath = PATH.getCoverDir() + "order_btn_bg_v.png";
            if (hasChanged || !FILE.isExist(orderBtnBgVPath)) {
                InputStream steam = APP.getAppContext().getResources().openRawResource(R.raw.order_btn_bg_v);
                FILE.copy(steam, orderBtnBgVPath);
            }
            String discountPath = PATH.getCoverDir() + "discount.png";
            if (hasChanged || !FILE.isExist(discountPath)) {
                InputStream steam = APP.getAppContext().getResources().openRawResource(R.raw.discount);
                FILE.copy(steam, discountPath);
            }
            String discountVPath = PATH.getCoverDir() + "discount_v.png";
            if (hasChanged || !FILE.isExist(discountVPath)) {
                InputStream steam = APP.getAppContext().getResources().openRawResource(R.raw.discount_v);
                FILE.copy(steam, discountVPath);
            }
        } catch (Exception e) {
            LOG.e(e);
        }

    }

    public synchronized void refreshInternalBooks() {
        // The inserted flag is cleared on every refresh, before the version check can return.
        InternalBookState.setInserted(false);
        // 获取内置书ID
        String bookIds = SPHelperTemp.getInstance().getString("file_internal_books", "");
        // An empty preference keeps the previous ID set rather than clearing it.
        if (!TextUtils.isEmpty(bookIds)) {
            if (fileBookIds != null) {
                fileBookIds.clear();
            } else {
                fileBookIds = new HashSet<String>();
            }
            // For example, "1001,1002" yields the string IDs "1001" and "1002"; duplicates
            // collapse in the set.
            String[] ids = bookIds.split(",");
            for (int i = 0; i < ids.length; i++) {
                fileBookIds.add(ids[i]);
            }
        }
        clearPending();
        int dbVer = SPHelper.getInstance().getInt("file_internal_books_ver", 0);
        // The net-book row is checked only when the stored version differs from bookVersion; for
        // example, both at 0 returns here.
        needsUpdate = (dbVer != bookVersion);
        if (!needsUpdate) {
            return;
        }
        // 插入网上书城
        BookItem book = new BookItem();
        book.mFile = netBookPath;
        book.mType = 13;
        book.mShelfOrderWeight = -1000;
        book.mShelfHide = false;

        // 判断path是否存在，存在则不需要重新插入
        BookItem temp = DBAdapter.getInstance().queryBook(book.mFile);
        // When no row has this path, rows with a null path are deleted first, then the net book is
        // inserted through insertBookFirst.
        if (temp == null) {
            DBAdapter.getInstance().execSQL("delete from booklist where path is null");
            DBAdapter.getInstance().insertBookFirst(book, 100000000, 5);
        } else if (TextUtils.isEmpty(temp.mFile) || temp.mShelfOrderWeight != -1000) {
            temp.mShelfOrderWeight = -1000;
            temp.mShelfHide = false;
            temp.mFile = book.mFile;
            DBAdapter.getInstance().updateBook(temp);
        }
    }

    // 扫描Book文件夹: book files in PATH's book folder that the shelf does not hold yet are added
    public void scanBookFiles() {
        // The scan runs on SharedThreadPool, so this method returns before any import finishes and
        // it takes no lock.
        SharedThreadPool.execute3(new Runnable() {
            @Override
            public void run() {
                File[] files = new File(PATH.getBookDir()).listFiles(new BookFileFilter(BookFileFilter.EXTENDED_BOOK_EXTENSIONS, false));
                LocalBookImporter importer = new LocalBookImporter();
                // listFiles gives null when the folder is missing or unreadable, and the loop
                // condition then ends at once.
                for (int i = 0; files != null && i < files.length; i++) {
                    // Files whose absolute path already has a book row are skipped, so repeated
                    // scans do not import them again.
                    if (DBAdapter.getInstance().queryBook(files[i].getAbsolutePath()) == null) {
                        importer.importBook(new BookFile(files[i]), true, false);
                    }
                }
            }
        });
    }

    /**
     * Same copy pattern as copyCoverFiles, keyed by giftBgIconKey: nine low, middle and high price
     * backgrounds at 1x, 2x and 3x, each path built with a "/" after PATH.getChapGiftDir().
     */
    public synchronized void copyGiftBackgrounds() {
        try {
            int startIndex = SPHelperTemp.getInstance().getInt(giftBgIconKey, 0);
            boolean hasChanged = false;
            if (startIndex < 0) {
                hasChanged = true;
                SPHelperTemp.getInstance().setInt(giftBgIconKey, 0);
            }

            String giftBgLowPricePath1x = PATH.getChapGiftDir() + "/gift_bg_low_price_1x";
            if (hasChanged || !FILE.isExist(giftBgLowPricePath1x)) {
                InputStream steam = APP.getAppContext().getResources().openRawResource(R.raw.gift_bg_low_price_1x);
                FILE.copy(steam, giftBgLowPricePath1x);
            }
            String giftBgLowPricePath2x = PATH.getChapGiftDir() + "/gift_bg_low_price_2x";
            if (hasChanged || !FILE.isExist(giftBgLowPricePath2x)) {
                InputStream steam = APP.getAppContext().getResources().openRawResource(R.raw.gift_bg_low_price_2x);
                FILE.copy(steam, giftBgLowPricePath2x);
            }
            String giftBgLowPricePath3x = PATH.getChapGiftDir() + "/gift_bg_low_price_3x";
            if (hasChanged || !FILE.isExist(giftBgLowPricePath3x)) {
                InputStream steam = APP.getAppContext().getResources().openRawResource(R.raw.gift_bg_low_price_3x);
                FILE.copy(steam, giftBgLowPricePath3x);
            }

            String giftBgMiddlePricePath1x = PATH.getChapGiftDir() + "/gift_bg_middle_price_1x";
            if (hasChanged || !FILE.isExist(giftBgMiddlePricePath1x)) {
                InputStream steam = APP.getAppContext().getResources().openRawResource(R.raw.gift_bg_middle_price_1x);
                FILE.copy(steam, giftBgMiddlePricePath1x);
            }
            String giftBgMiddlePricePath2x = PATH.getChapGiftDir() + "/gift_bg_middle_price_2x";
            if (hasChanged || !FILE.isExist(giftBgMiddlePricePath2x)) {
                InputStream steam = APP.getAppContext().getResources().openRawResource(R.raw.gift_bg_middle_price_2x);
                FILE.copy(steam, giftBgMiddlePricePath2x);
            }
            String giftBgMiddlePricePath3x = PATH.getChapGiftDir() + "/gift_bg_middle_price_3x";
            if (hasChanged || !FILE.isExist(giftBgMiddlePricePath3x)) {
                InputStream steam = APP.getAppContext().getResources().openRawResource(R.raw.gift_bg_middle_price_3x);
                FILE.copy(steam, giftBgMiddlePricePath3x);
            }

            String giftBgHighPricePath1x = PATH.getChapGiftDir() + "/gift_bg_high_price_1x";
            if (hasChanged || !FILE.isExist(giftBgHighPricePath1x)) {
                InputStream steam = APP.getAppContext().getResources().openRawResource(R.raw.gift_bg_high_price_1x);
                FILE.copy(steam, giftBgHighPricePath1x);
            }
            String giftBgHighPricePath2x = PATH.getChapGiftDir() + "/gift_bg_high_price_2x";
            if (hasChanged || !FILE.isExist(giftBgHighPricePath2x)) {
                InputStream steam = APP.getAppContext().getResources().openRawResource(R.raw.gift_bg_high_price_2x);
                FILE.copy(steam, giftBgHighPricePath2x);
            }
            String giftBgHighPricePath3x = PATH.getChapGiftDir() + "/gift_bg_high_price_3x";
            if (hasChanged || !FILE.isExist(giftBgHighPricePath3x)) {
                InputStream steam = APP.getAppContext().getResources().openRawResource(R.raw.gift_bg_high_price_3x);
                FILE.copy(steam, giftBgHighPricePath3x);
            }
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    public void copyThemeFiles() {
        try {
            // Raising res_ver makes each install run the cleanup and copy below once more.
            int res_ver = 6;
            int old_ver = SPHelper.getInstance().getInt("file_internal_theme_ver", 0);
            if (old_ver == res_ver) {
                return;
            }

            // 清除旧版本配置
            String spDir = PATH.getSharePrefsDir();
            File sp = new File(spDir);
            if (sp.exists()) {
                // list is called only for its filter: accept deletes each theme_ file except
                // theme_user.xml, and returning false keeps the result empty.
                sp.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        if (filename != null && filename.startsWith("theme_")) {
                            // 保留用户自定义主题不被清除
                            if (!filename.equals("theme_user.xml")) {
                                String pathName = dir + "/" + filename;
                                FILE.delete(pathName);
                            }
                        }
                        return false;
                    }
                });
            }
            // theme_list3 is used for any screen size other than SEVEN or TEN.
            int array_id = R.array.theme_list3;
            switch (DeviceInfor.getScreenInch()) {
                case SEVEN:
                    array_id = R.array.theme_list7;
                    break;
                case TEN:
                    array_id = R.array.theme_list10;
                    break;
                default:
                    break;
            }
            String[] themes = APP.getResources().getStringArray(array_id);
            for (int i = 0; i < themes.length; i++) {
                InputStream themeInput = APP.getAppContext().getAssets().open(themes[i]);

                String spName = PATH.getSharePrefsDir() + themes[i];
                // A file already on disk is not overwritten; its asset stream is closed unused.
                if (!FILE.isExist(spName)) {
                    FILE.writeFile(themeInput, spName);
                } else {
                    themeInput.close();
                }
            }

            // The version is saved only after every theme is handled; an exception first leaves
            // the old version, so the next call repeats the work.
            SPHelper.getInstance().setInt("file_internal_theme_ver", res_ver);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * 判断是否为内置书ID
     */
    public synchronized boolean containsBookId(int id) {
        // Id 0 and an empty set both give false; otherwise the id is compared as a decimal string,
        // so 1001 matches "1001".
        if (id == 0) {
            return false;
        }
        int size = fileBookIds == null ? 0 : fileBookIds.size();
        if (size == 0) {
            return false;
        }
        Iterator<String> it = fileBookIds.iterator();
        while (it.hasNext()) {
            String el = it.next();
            if (el.equals(String.valueOf(id))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same string comparison against insertedIds, which clearPending empties on every refresh.
     */
    public synchronized boolean containsInsertedId(int id) {
        if (id == 0) {
            return false;
        }
        int size = insertedIds == null ? 0 : insertedIds.size();
        for (int i = 0; i < size; i++) {
            if (insertedIds.get(i).equals(String.valueOf(id))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the field itself, not a copy.
     */
    public List<Integer> getInsertBookIds() {
        return insertBookIds;
    }

    /**
     * Same copy pattern as copyCoverFiles, keyed by chapVoteIconKey: six before and after vote
     * images at 1x, 2x and 3x written to PATH.getChapVoteDir().
     */
    public synchronized void updateChapVoteResources() {
        try {
            int startIndex = SPHelperTemp.getInstance().getInt(chapVoteIconKey, 0);
            boolean hasChanged = false;
            if (startIndex < 0) {
                hasChanged = true;
                SPHelperTemp.getInstance().setInt(chapVoteIconKey, 0);
            }

            String chapVoteAfterPath1x = PATH.getChapVoteDir() + "chap_vote_after_1x";
            if (hasChanged || !FILE.isExist(chapVoteAfterPath1x)) {
                InputStream steam = APP.getAppContext().getResources().openRawResource(R.raw.chap_vote_after_1x);
                FILE.copy(steam, chapVoteAfterPath1x);
            }
            String chapVoteAfterPath2x = PATH.getChapVoteDir() + "chap_vote_after_2x";
            if (hasChanged || !FILE.isExist(chapVoteAfterPath2x)) {
                InputStream steam = APP.getAppContext().getResources().openRawResource(R.raw.chap_vote_after_2x);
                FILE.copy(steam, chapVoteAfterPath2x);
            }
            String chapVoteAfterPath3x = PATH.getChapVoteDir() + "chap_vote_after_3x";
            if (hasChanged || !FILE.isExist(chapVoteAfterPath3x)) {
                InputStream steam = APP.getAppContext().getResources().openRawResource(R.raw.chap_vote_after_3x);
                FILE.copy(steam, chapVoteAfterPath3x);
            }
            String chapVoteBeforePath1x = PATH.getChapVoteDir() + "chap_vote_before_1x";
            if (hasChanged || !FILE.isExist(chapVoteBeforePath1x)) {
                InputStream steam = APP.getAppContext().getResources().openRawResource(R.raw.chap_vote_before_1x);
                FILE.copy(steam, chapVoteBeforePath1x);
            }
            String chapVoteBeforePath2x = PATH.getChapVoteDir() + "chap_vote_before_2x";
            if (hasChanged || !FILE.isExist(chapVoteBeforePath2x)) {
                InputStream steam = APP.getAppContext().getResources().openRawResource(R.raw.chap_vote_before_2x);
                FILE.copy(steam, chapVoteBeforePath2x);
            }
            String chapVoteBeforePath3x = PATH.getChapVoteDir() + "chap_vote_before_3x";
            if (hasChanged || !FILE.isExist(chapVoteBeforePath3x)) {
                InputStream steam = APP.getAppContext().getResources().openRawResource(R.raw.chap_vote_before_3x);
                FILE.copy(steam, chapVoteBeforePath3x);
            }

        } catch (Exception e) {
            LOG.e(e);
        }
    }

    // 内置书的链接追加来源参数
    public synchronized String resolveUrl(String url, int bookId) {
        // getInstance returns this same object, so the synchronized containsBookId call re-enters
        // the lock this method already holds.
        BookshelfFileManager m = BookshelfFileManager.getInstance();
        boolean isInternal = m.containsBookId(bookId);
        StringBuffer sb = new StringBuffer();
        sb = isInternal ? sb.append("src=") : sb;
        sb = isInternal ? sb.append("IS") : sb;

        // sb stays empty for books outside the internal ID set, and their URL comes back
        // unchanged.
        if (sb.length() > 0) {
            // "&" is used only when "?" appears after position 0; for example, "a?b=1" becomes
            // "a?b=1&src=IS" and "a" becomes "a?src=IS".
            url = url.indexOf("?") > 0 ? url + "&" + sb.toString() : url + "?" + sb.toString();
        }
        return url;
    }
}
