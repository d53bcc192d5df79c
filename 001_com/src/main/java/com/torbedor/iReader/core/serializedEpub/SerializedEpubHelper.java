/*
 * Static helpers for serialized epub books that are shared by the download and open paths.
 * Per-book chapter-pack task keys are built here and used to query or cancel those tasks in
 * SerializedEpubTaskManager. File checks look for the catalog, book file, resource folder and zycp
 * files under the book's directory. A book is opened by posting message 110. `tryOpenLocalBook`
 * and `prepareBookFromDownload` both look for a same-named full epub and decide whether to open it
 * or replace older records with a type-24 record, keeping the shelf editor in step.
 * `unzipSerializedEpub` unpacks a downloaded package into the paths that those checks read.
 */
package com.torbedor.iReader.core.serializedEpub;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.Book_Property;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.ui.BookshelfEditManager;
import com.torbedor.iReader.core.ebk3.Ebk3DownloadManager;
import com.torbedor.iReader.core.serializedEpub.bean.BookCatalog;
import com.torbedor.iReader.core.serializedEpub.bean.DownloadInfo;
import com.torbedor.iReader.core.serializedEpub.task.ReadOrderDispatcher;
import com.torbedor.iReader.core.serializedEpub.task.SerializedEpubTaskManager;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.read.Book.AbstractBook;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.read.edu.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import app.core.ShelfBookHolder;
import app.core.StringUtil;

public final class SerializedEpubHelper {
    public static final String SERIALIZED_EPUB_TYPE = "SERIALIZEDEPUB";

    private SerializedEpubHelper() {
        // Throwing here stops instantiation even through reflection; the class holds only static
        // members.
        throw new AssertionError();
    }

    public static String chapPackTask1Key(String chapId) {
        // Keys differ only in the trailing suffix 1 to 5. For example, chapId "42" gives
        // "ChapPackDownloadTask_42_1". `hasChapPackTask` and `cancelChapPackTasks` each go through
        // all five keys, so a new suffix must be added to both.
        return "ChapPackDownloadTask_" + chapId + "_1";
    }

    public static String chapPackTask2Key(String chapId) {
        return "ChapPackDownloadTask_" + chapId + "_2";
    }

    public static String chapPackTask5Key(String chapId) {
        return "ChapPackDownloadTask_" + chapId + "_5";
    }

    public static String chapPackTask4Key(String chapId) {
        return "ChapPackDownloadTask_" + chapId + "_4";
    }

    public static String chapPackTask3Key(String chapId) {
        return "ChapPackDownloadTask_" + chapId + "_3";
    }

    public static void updateShelfBook(long oldId, BookItem newBook) {
        // Acts only when the shelf editor already holds `oldId`. It marks the edit flag and
        // removes that entry; a null `newBook` leaves just the removal.
        if (BookshelfEditManager.getInstance().containsId(oldId)) {
            BookshelfEditManager.getInstance().editFlag = true;
            BookshelfEditManager.getInstance().removeById(oldId);
            if (newBook != null) {
                // ShelfBookHolder fields carry other data here. isSelected holds the custom-cover flag,
                // bookDesc the cover path and isDeleted whether there are new chapters. sortKey
                // holds the read summary, tagList the read position and sourceFrom the read
                // percent as text. Code reading this entry back must use the same mapping.
                ShelfBookHolder info = new ShelfBookHolder();
                info.id = newBook.mID;
                info.bookName = newBook.mName;
                info.bookType = newBook.mType;
                info.isSelected = newBook.mIsUserDefCover;
                info.bookDesc = newBook.mCoverPath;
                info.bookPath = newBook.mFile;
                info.bookId = newBook.mBookID;
                info.isDeleted = newBook.mNewChapCount > 0;
                info.author = newBook.mAuthor;
                info.sortKey = newBook.mReadSumary;
                info.tagList = newBook.mReadPosition;
                info.sourceFrom = String.valueOf(newBook.mReadPercent);
                BookshelfEditManager.getInstance().addBook(info);
            }
        }
    }

    public static boolean hasChapPackTask(int bookId) {
        // Checks suffixes in the order 5, 1, 4, 2, 3 and stops at the first key the manager holds.
        String id = bookId + "";
        String taskId1 = chapPackTask5Key(id);
        if (SerializedEpubTaskManager.getInstance().hasTask(taskId1)) {
            return true;
        }
        taskId1 = chapPackTask1Key(id);
        if (SerializedEpubTaskManager.getInstance().hasTask(taskId1)) {
            return true;
        }
        taskId1 = chapPackTask4Key(id);
        if (SerializedEpubTaskManager.getInstance().hasTask(taskId1)) {
            return true;
        }
        taskId1 = chapPackTask2Key(id);
        if (SerializedEpubTaskManager.getInstance().hasTask(taskId1)) {
            return true;
        }
        taskId1 = chapPackTask3Key(id);
        return SerializedEpubTaskManager.getInstance().hasTask(taskId1);
    }

    public static boolean hasChapList(int bookId) {
        // This is the same path that `unzipSerializedEpub` writes ".catalog" entries to.
        String chapPath = PATH.getChapListPathName_New(bookId);
        if (FILE.isExist(chapPath)) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean hasBookFile(String bookName, int bookId) {
        // The book file sits directly in the book's serialized directory under the name derived
        // from the book name.
        String fileRealName = PATH.getRealSerializedepubBookName(bookName);
        String filePath = PATH.getSerializedEpubBookDir(bookId) + fileRealName;
        if (FILE.isExist(filePath)) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean hasResources(int bookId) {
        String resPath = PATH.getSerializedEpubBookResDir(bookId);
        File resFile = new File(resPath);
        // False when the folder is missing, cannot be listed (`list` returns null) or is empty.
        if (FILE.isDirExist(resPath)) {
            String[] resList = resFile.list();
            if (resList != null && resList.length > 0) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public static boolean hasZycpFiles(int bookId) {
        String bookPath = PATH.getSerializedEpubBookDir(bookId);
        File bookFile = new File(bookPath);
        if (FILE.isDirExist(bookPath)) {
            File[] zycpFiles = bookFile.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(final File dir, final String filename) {
                    // Matches any name ending in "zycp", with or without a preceding dot.
                    if (filename.endsWith("zycp")) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            if (zycpFiles != null && zycpFiles.length > 0) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public static void cancelChapPackTasks(int bookId) {
        String chapId = bookId + "";
        // All five keys are cancelled in turn, whether or not a task exists for each.
        String taskId = chapPackTask1Key(chapId);
        SerializedEpubTaskManager.getInstance().cancelTask(taskId);
        taskId = chapPackTask4Key(chapId);
        SerializedEpubTaskManager.getInstance().cancelTask(taskId);
        taskId = chapPackTask2Key(chapId);
        SerializedEpubTaskManager.getInstance().cancelTask(taskId);
        taskId = chapPackTask3Key(chapId);
        SerializedEpubTaskManager.getInstance().cancelTask(taskId);
        taskId = chapPackTask5Key(chapId);
        SerializedEpubTaskManager.getInstance().cancelTask(taskId);
    }

    public static boolean canCreateLocalBook(String bookName, int bookId) {
        // An empty name or a non-positive id rules out creation. Otherwise a book is created only
        // when none of its resources, catalog or book file exist yet.
        if (StringUtil.isEmpty(bookName) || bookId <= 0) {
            return false;
        }

        return !hasResources(bookId) && !hasChapList(bookId) && !hasBookFile(bookName, bookId);
    }

    public static void openBook(String filePath, int chapId, int chapIndex, boolean isLocal) {
        // Returns silently when the app refuses the path. Otherwise the book becomes current with
        // value 3 before the open message is posted.
        if (!APP.canBookOpen(filePath)) {
            return;
        }

        APP.setCurrBook(filePath, 3);

        Message msg = Message.obtain();
        msg.what = 110;
        Bundle bnd = new Bundle();
        bnd.putString("BookPathName", filePath);
        // The chapter sent is zero-based: chapIndex 5 becomes 4, and 0 or a negative value becomes
        // 0. The `BookId` entry takes the `chapId` argument and `OnlineRead` takes `isLocal`.
        bnd.putInt("ChapID", (chapIndex > 0 ? chapIndex - 1 : 0));
        bnd.putInt("BookId", chapId);
        bnd.putBoolean("FromWeb", true);
        bnd.putBoolean("OnlineRead", isLocal);
        msg.setData(bnd);
        APP.sendMessage(msg);
    }

    public static void openBookAtChapter(String bookName, int chapId, boolean isLocal) {
        // Passes 0 as `chapId` and the chapter as `chapIndex`, so `BookId` in the message is 0.
        openBook(bookName, 0, chapId, isLocal);
    }

    private static boolean insertBookRecord(BookCatalog info, BookItem book, String path, int bookId, int recentChapId) {
        try {
            // Builds a type-24 record with download status 0 and size 0. Resource fields come from
            // the catalog's resource info, or 0 and "" when `info` is null.
            BookItem bookItem = new BookItem();
            bookItem.mFile = path;
            bookItem.mName = FILE.getNameNoPostfix(bookItem.mFile);
            bookItem.mName = PATH.getBookNameNoQuotation(bookItem.mName);
            bookItem.mCoverPath = PATH.getCoverPathName(path);
            bookItem.mBookID = bookId;
            bookItem.mDownUrl = URL.appendURLParam(URL.URL_EPUB_HEADER_DOWNLOAD + bookId);
            bookItem.mReadTime = System.currentTimeMillis();
            bookItem.mType = 24;
            bookItem.mDownStatus = 0;
            bookItem.mDownTotalSize = 0;
            // The chapter is one less than `recentChapId`, floored at 0: 3 gives 2, while 1 or 0
            // gives 0.
            bookItem.mReadPosition = core.createPosition(recentChapId - 1 <= 0 ? 0 : recentChapId - 1, 0, false);
            bookItem.mResourceId = info != null ? info.catalogResInfo.resourceId : 0;
            bookItem.mResourceName = info != null ? info.catalogResInfo.resourceName : "";
            bookItem.mResourceType = info != null ? info.catalogResInfo.resourceType : 0;
            bookItem.mResourceVersion = info != null ? info.catalogResInfo.resourceVersion : 0;
            long newId = DBAdapter.getInstance().insertBook(bookItem);
            bookItem.mID = newId;

            if (book != null) {
                // An id of -1 from the insert means the old shelf entry is removed without a
                // replacement.
                updateShelfBook(book.mID, bookItem.mID == -1 ? null : bookItem);
            }
            return true;
        } catch (Throwable e) {
            // Any failure is reported and logged, and false is returned. True means the insert ran
            // without throwing.
            CrashHandler.throwCustomCrash(e);
            LOG.e(e);
        }
        return false;
    }

    /**
     * 尝试打开本地书籍<br/>
     *
     * @return 若打开返回true 否则 false
     */
    public static boolean tryOpenLocalBook(int type, int recentChapId, String name, int bookId) {
        // Not opened when there is no current activity or no name, when the TXT reader is on top,
        // or when the fee screen was started with value 1.
        if (APP.getCurrActivity() == null || StringUtil.isEmpty(name)) {
            return false;
        }

        if (APP.getCurrActivity() instanceof Activity_BookBrowser_TXT) {
            return false;
        }

        if (APP.getCurrActivity() instanceof ActivityFee) {
            if (((ActivityFee) APP.getCurrActivity()).getStartFrom() == 1) {
                return false;
            }
        }

        // 先查询本地是否有同名书籍
        String filename = name.replace(FILE.getExt(name), "epub");
        String filePath = PATH.getBookDir() + filename;
        BookItem localBook = DBAdapter.getInstance().queryBook(filePath, String.valueOf(bookId));
        // A record found by path or id that is not type 24 and is stored elsewhere redirects the
        // check to that record's file.
        if (localBook != null && localBook.mType != 24 && !TextUtils.equals(filePath, localBook.mFile)) {
            filePath = localBook.mFile;
        }

        // A path with no dot is rejected before any file check.
        if (!filePath.contains(".")) {
            return false;
        }

        if (FILE.isExist(filePath)) {
            Book_Property p = LayoutCore.getFileBookProperty(filePath);
            // Only an existing file whose layout property is not a trial is considered. A trial
            // file falls through to false.
            if (p != null && !p.isZYEpubTrail()) {
                // For types 3 and -1, the fee is marked successful, message 607 is sent and the
                // book is opened. For -1 with a positive chapter, the saved position is first
                // moved to that chapter minus one.
                if (type == 3 || type == -1) {
                    ReadOrderDispatcher.getInstance().setCurrFeeSuccess(true);
                    APP.sendEmptyMessage(607);
                    if (localBook != null) {
                        if (type == -1 && recentChapId > 0) {
                            localBook.mReadPosition = core.createPosition(recentChapId - 1, 0, false);
                            DBAdapter.getInstance().updateBook(localBook);
                        }
                    }
                    openBook(filePath, bookId, recentChapId, true);
                    return true;
                } else {
                    // Other types report the book as handled only when a record exists, without
                    // opening it. Type 4 also hides the progress dialog and shows the exit tip.
                    if (localBook != null) {
                        if (type == 4) {
                            APP.hideProgressDialog();
                            APP.showToast(APP.getString(R.string.bookshelf_exit_tip));
                        }
                        return true;
                    }
                }
            }

        } else {
            // With no file on disk, a non-type-24 record hands the path to the Ebk3 manager to
            // toggle its download, after a toast.
            if (localBook != null && localBook.mType != 24 &&
                    (localBook.mDownStatus != 0
                            || localBook.mDownStatus != 4)) {

                APP.hideProgressDialog();
                APP.showToast(APP.getString(R.string.book_download_complete_tip));
                Ebk3DownloadManager.getInstance().toggleTaskStatus(filePath);
                return true;
            }

        }
        return false;
    }

    /**
     * 准备本地书籍<br/>
     *
     * @param info     章节信息
     * @param download 下载信息
     * @return 若创建新本地书返回true 否则 false
     */
    public static boolean prepareBookFromDownload(BookCatalog info, DownloadInfo download,
            BookItem saveBook) {

        // Without download info nothing is prepared.
        if (download == null) {
            return false;
        }

        // 下载的是连载书
        int remoteId = download.bookId;
        int recentChapId = download.chapterId;

        String filename = PATH.getRealSerializedepubBookName(download.bookName);
        String filePath = PATH.getSerializedEpubBookDir(remoteId) + filename;

        // 已生成本地书
        BookItem localBook = DBAdapter.getInstance().queryBook(filePath);
        boolean isNew = false;
        if (localBook != null) {
            return false;
        }

        // 先查询本地是否有跟这本书同名的全本
        filename = filename.replace(FILE.getExt(filename), "epub");
        String epubPath = PATH.getBookDir() + filename;
        localBook = DBAdapter.getInstance().queryBook(epubPath, String.valueOf(remoteId));
        if (localBook != null && localBook.mType != 24 && !TextUtils.equals(epubPath,
                localBook.mFile)) {
            epubPath = localBook.mFile;
        }
        if (FILE.isExist(epubPath)) {
            // A type-5 record whose existing file is a trial is deleted and replaced.
            if (localBook != null && localBook.mType == 5) {
                Book_Property p = LayoutCore.getFileBookProperty(epubPath);
                if (p != null) {
                    if (p.isZYEpubTrail()) {
                        //删除原来的试读记录
                        long id = localBook.mID;
                        AbstractBook.deleteBook2(localBook);

                        // 插入数据库返回ID
                        if (saveBook != null) {
                            // The caller's `saveBook` is inserted and swapped onto the shelf
                            // without setting `isNew`.
                            saveBook.mID = DBAdapter.getInstance().insertBook(saveBook);
                            updateShelfBook(id,  (saveBook.mID == -1 ? null : saveBook));
                        } else {
                            // 生成本地书
                            isNew = insertBookRecord(info, localBook, filePath, remoteId, recentChapId);
                        }
                    }
                }
            }
        }


        // Second step: the catalog may name a related book id.
        int typeBook = null != info ? info.relBookId : 0;
        if (null != info && typeBook > 0) {
            BookItem book = DBAdapter.getInstance().queryBookID(typeBook);
            // A related record of type 9 or 10 is always deleted. Any other or missing related
            // record returns false, even when `isNew` is true.
            if (book != null && (book.mType == 9 || book.mType == 10)) {
                //删除原来的书籍记录
                long id = book.mID;
                AbstractBook.deleteBook2(book);
                // A new record is inserted only when the first step did not already create one.
                // When it did, the method ends at the final `return false`.
                if (!isNew) {
                    // 插入数据库返回ID
                    if (saveBook != null) {
                        saveBook.mID = DBAdapter.getInstance().insertBook(saveBook);
                        updateShelfBook(id, (saveBook.mID == -1 ? null : saveBook));
                        return true;
                    }
                    return insertBookRecord(info, book, filePath, remoteId, recentChapId);
                }
            } else {
                return false;
            }
        } else if (isNew) {
            return true;
        } else {
            return false;
        }

        return false;
    }

    /**
     * 解压连载书
     *
     * @param bookId  书籍id
     * @param zipFile zip包
     * @return 若成功返回true 否则false
     */
    public static boolean unzipSerializedEpub(int bookId, String zipFile, String zycpPath) {
        // A null package path returns false before any directory is created.
        if (null == zipFile) {
            return false;
        }
        try {
            String zipFilePath = PATH.getSerializedEpubBookDir(bookId);
            File unzipDirFile = new File(zipFilePath);
            if (!unzipDirFile.exists()) {
                unzipDirFile.mkdirs();
            }
            ZipFile zFile = new ZipFile(zipFile);

            Enumeration entries = zFile.entries();
            ZipEntry zipEntry;
            InputStream input;
            while (entries.hasMoreElements()) {
                zipEntry = (ZipEntry) entries.nextElement();

                String name = zipEntry.getName();
                // Entries whose name is null or contains "../" are skipped entirely.
                if (name == null || name.contains("../")) {
                    continue;
                }
                // A stream is opened for every kept entry, including directories, before the type
                // is checked.
                input = zFile.getInputStream(zipEntry);

                if (zipEntry.isDirectory()) {
                    File fileUnder = new File(zipFilePath + name);
                    fileUnder.setReadable(true);
                    fileUnder.setWritable(true);
                    if (!fileUnder.exists()) {
                        // `mkdir` creates only the last level, so the parent must already exist.
                        fileUnder.mkdir();
                    }
                } else {
                    String fPath;
                    // ".catalog" goes to the chapter-list path that `hasChapList` checks,
                    // ".zyepub" goes to the caller's `zycpPath`, and anything else keeps its entry
                    // name under the book directory.
                    if (name.endsWith(".catalog")) {
                        fPath = PATH.getChapListPathName_New(bookId);
                    } else if (name.endsWith(".zyepub")) {
                        fPath = zycpPath;
                    } else {
                        fPath = zipFilePath + name;
                    }
                    File file = new File(fPath);

                    // Existing files are left untouched, and the entry's data is not read.
                    if (!file.exists()) {

                        file.createNewFile();
                        file.setReadable(true);
                        file.setWritable(true);

                        int temp;
                        // A fresh 1 MB buffer is allocated for each file written.
                        final int max = 1024 * 1024; // 1M
                        byte[] buf = new byte[max];

                        FileOutputStream output = new FileOutputStream(file);
                        // Copies until `read` returns 0 or -1.
                        while ((temp = input.read(buf)) > 0) {
                            output.write(buf, 0, temp);
                        }

                        input.close();
                        output.close();
                    }
                }
            }

        } catch (Exception e) {
            // Any exception stops the unpack, is reported and logged, and returns false.
            CrashHandler.throwCustomCrash(e);
            LOG.e(e);
            return false;
        } finally {
            // The package is deleted whether the unpack succeeded or failed.
            FILE.delete(zipFile);
        }
        // True even when entries were skipped or already existed.
        return true;
    }

    public static void cancelTasksForBook(int bookId) {
        // Cancellation by book id is left to the task manager.
        SerializedEpubTaskManager.getInstance().cancelBackgroundTasksByBookId(bookId);
    }
}
