/*
 * Lists one directory in the background and hands the matching entries to a Callback. run strips a
 * trailing slash, calls scanDirectory and sorts the result with the comparator for the saved
 * "fileSortType" preference (default 2). When that type is 2 it also records author headings
 * through LocalFileHelper. It then marks as locked each entry whose path is already stored as a
 * book in the database. scanDirectory reports each entry through onItemFound as it is found, and
 * onResult is called afterwards from run's finally block, with a null list when scanning failed.
 */
package com.torbedor.iReader.local.filelocal;

import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import app.core.BookFile;
import app.core.BookFileFilter;

/**
 * 功能：异步加载 文件目录
 */
public class FileLocalSearchTask implements Runnable {


    private String path;
    private String[] extensions;
    public static final long BUFFER_SIZE_LIMIT = 10 * 1024;

    private Callback callback;
    /// 是否停止扫描
    private boolean cancelled = false;
    /**
     * Running count of found entries whose isLoadedFolder() is true; it is reset at the start of
     * each scan and passed to onItemFound.
     */
    private int importableCount;

    public FileLocalSearchTask(String path, String[] extensions, Callback callback) {
        super();
        this.path = path;
        this.extensions = extensions;
        this.callback = callback;
    }



    /**
     * Returns null when the path is missing, unreadable or not listable, or when a
     * NullPointerException or SecurityException is thrown; otherwise it returns the collected
     * list, which may be empty.
     */
    private ArrayList<BookFile> scanDirectory() {
        try {
            importableCount = 0;
            File file = new File(path);

            // 添加详细日志
            LOG.D("FileLocalSearchTask", "开始扫描目录: " + path);
            LOG.D("FileLocalSearchTask", "扫描文件类型: " + (extensions != null ? Arrays.toString(extensions) : "null"));
            LOG.D("FileLocalSearchTask", "目录权限 - exists: " + file.exists() + ", isDirectory: " + file.isDirectory() + ", canRead: " + file.canRead() + ", canWrite: " + file.canWrite());

            if (!file.exists()) {
                LOG.E("FileLocalSearchTask", "目录不存在: " + path);
                return null;
            }

            // A non-directory path other than "/" is not rejected here; File.listFiles returns
            // null for it, so the null check below ends the scan.
            if (!file.isDirectory()) {
                LOG.E("FileLocalSearchTask", "路径不是目录: " + path);
                if (path.equals("/")) return null;
            }

            final ArrayList<BookFile> items = new ArrayList<BookFile>();

            if (!file.canRead()) {
                LOG.E("FileLocalSearchTask", "目录无读取权限: " + path);
                return null;
            }

            // 先尝试获取所有文件，不过滤
            File[] allFiles = file.listFiles();
            LOG.D("FileLocalSearchTask", "目录下文件总数（未过滤）: " + (allFiles != null ? allFiles.length : "null"));

            // The unfiltered listing serves only this null check and the logging; the real
            // collection happens in the second listFiles call.
            if (allFiles == null) {
                LOG.E("FileLocalSearchTask", "listFiles() 返回 null，可能是权限问题或 I/O 错误");
                return null;
            }

            if (allFiles.length > 0) {
                LOG.D("FileLocalSearchTask", "前5个文件示例: ");
                for (int i = 0; i < Math.min(5, allFiles.length); i++) {
                    File f = allFiles[i];
                    LOG.D("FileLocalSearchTask", "  - " + f.getName() + " (isDir: " + f.isDirectory() + ", size: " + f.length() + ", canRead: " + f.canRead() + ")");
                }
            } else {
                LOG.W("FileLocalSearchTask", "目录为空或无法读取文件列表");
            }

            // The filter's accept does the work: each accepted entry is wrapped in a BookFile,
            // added to items and reported at once, so the returned array is used only for the
            // final count. It reads the inherited currentFile and hidden fields right after
            // super.accept.
            File[] files = file.listFiles(new BookFileFilter(extensions, true) {
                @Override
                public boolean accept(File dir, String fileName) {
                    if (cancelled) {
                        LOG.D("FileLocalSearchTask", "扫描已停止");
                        return false;
                    }

                    boolean ret = super.accept(dir, fileName);
                    LOG.D("FileLocalSearchTask", "检查文件: " + fileName + ", 匹配结果: " + ret + ", 是否隐藏: " + hidden);
                    if (ret) {
                        // Checked again so that a cancellation during super.accept stops the entry
                        // from being added.
                        if (cancelled) return false;

                        if (!currentFile.canRead()) {
                            LOG.W("FileLocalSearchTask", "文件无读取权限: " + currentFile.getAbsolutePath());
                            return false;
                        }

                        BookFile itm = new BookFile(currentFile);
                        items.add(itm);
                        LOG.D("FileLocalSearchTask", "添加文件: " + currentFile.getName() + ", 大小: " + currentFile.length() + " bytes, 可导入: " + itm.isLoadedFolder());

                        // Example: if the first two entries are not importable and the third is,
                        // onItemFound receives the counts 0, 0 and 1.
                        if (itm.isLoadedFolder()) {
                            importableCount++;
                        }

                        Callback callback2 = callback;
                        if (callback2 != null) {
                            callback2.onItemFound(itm, importableCount);
                        }
                        return true;
                    }
                    return false;
                }
            });

            LOG.D("FileLocalSearchTask", "扫描完成，共找到 " + (files != null ? files.length : 0) + " 个文件/目录"
                + "，有效文件: " + items.size() + " 个，可导入: " + importableCount + " 个");

            return items;
        } catch (NullPointerException e) {
            LOG.e(e);
        } catch (SecurityException e) {
            LOG.e(e);
        }
        return null;
    }

    @Override
    public void run() {
        /* 去掉末尾的 "/" */
        if (path.endsWith("/") && path.length() > 1) {
            path = path.substring(0, path.length() - 1);
        }

        ArrayList<BookFile> items = scanDirectory();

        try {
            final SPHelper sp = SPHelper.getInstance();
            int sortType = sp.getInt("fileSortType", 2);
            // true requests the reversed (biggerFirst) order; for unknown sort types the
            // comparator is null, and both sorting and lock marking are skipped.
            Comparator<BookFile> filter = FileSortComparator.getComparator(sortType, true);
            if (items != null && !items.isEmpty()) {
                if (filter != null) {
                    Collections.sort(items, filter);
                    // Headings are built only for the author ordering, the same mode in which
                    // FileLocalListView draws its floating label.
                    if (sortType == 2) {
                        //保存排好序的列表
                        LocalFileHelper.getInstance().addInitialHeaders(items);
                    }
                    //查数据库 文件是否已锁定
                    final ArrayList<BookItem> booksList = DBAdapter.queryALLBook();
                    // Each stored book with a non-empty path marks the first scanned entry whose
                    // full path equals it; because of the inner break, a duplicate path later in
                    // the list is not marked.
                    if (booksList != null && booksList.size() != 0) {
                        for (BookItem bookItem : booksList) {
                            if (TextUtils.isEmpty(bookItem.mFile))
                                continue;
                            for (BookFile bookFile : items) {
                                if (!TextUtils.isEmpty(bookFile.getFullPath()) && bookFile.getFullPath().equals(bookItem.mFile)) {
                                    bookFile.locked = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            // Runs even when scanning failed or sorting threw, so the caller always gets onResult;
            // succeed is true in every case, and items may be null.
            if (callback != null) {
                callback.onResult(items, true);
            }
        }
    }

    public interface Callback {
        public void onResult(ArrayList<BookFile> items, boolean succeed);

        public void onItemFound(BookFile mf, int itemCount);

        public void onStateChanged(boolean show);
    }

}
