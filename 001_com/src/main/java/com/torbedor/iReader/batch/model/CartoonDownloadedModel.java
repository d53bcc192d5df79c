/*
 * Builds and keeps the list of downloaded cartoons, read through the type-28 path helper, for a
 * downloaded-books screen. A full scan walks the files directory, treating each folder as a
 * cartoon and reading chapter ids from its ".epub" file names. It then loads each cartoon's info
 * file and fills in the chapter count and disk size. The tagged loadBookList updates the kept list
 * in place, moving or adding one cartoon at the front. Both load variants post the list and its
 * total size to the listener on the main handler.
 */
package com.torbedor.iReader.batch.model;

import android.os.Bundle;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.cartoon.PaintListThread;
import com.torbedor.iReader.core.download.logic.VoiceDownloadManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.threadpool.SharedThreadPool;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

import app.core.BookDownloadTask;
import app.core.StringUtil;

public class CartoonDownloadedModel extends DownloadedModel<BookDownloadTask> {

    /**
     * Called without a null check inside the posted Runnables, so it must be non-null when a load
     * posts.
     */
    private IDownloadListener<BookDownloadTask> listener;
    /**
     * The listener receives this same list object. Later loads clear, reorder or add to it in
     * place.
     */
    private List<BookDownloadTask> bookList;
    /**
     * The id last passed to updateTimeStamp. A repeated call with the same id does nothing until
     * this is reset.
     */
    private String cartoonId;

    public CartoonDownloadedModel(IDownloadListener<BookDownloadTask> listener) {
        this.listener = listener;
    }

    @Override
    public void loadBookList() {
        try {
            // The first call assigns the scan result. Later calls clear and refill the same list,
            // so the object the listener already holds is the one updated.
            if (bookList == null) {
                bookList = scanDownloadedBooks();
            } else {
                bookList.clear();
                bookList.addAll(scanDownloadedBooks());
            }
            long totalSize = 0;
            for (BookDownloadTask task : bookList) {
                totalSize += task.totalSize;
            }
            // Sorted by BookDownloadTask's natural ordering before posting.
            Collections.sort(bookList);
            final String totalSizeStr = Util.fastFileSizeToM(totalSize);
            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    listener.onLoadBookList(bookList, totalSizeStr);
                }
            });
        } catch (Exception e) {
            // Failures are only logged. The listener gets no call, so the screen keeps its
            // previous list.
            LOG.e(e);
        }
    }

    public void loadBookList(String tag, int type) {
        // An empty tag returns without posting anything.
        if (StringUtil.isEmpty(tag)) {
            return;
        }
        try {
            if (bookList != null) {
                // The list is sorted first, then the tagged cartoon is pulled to the front.
                // Example: [A,B,C] with tag C becomes [C,A,B].
                Collections.sort(bookList);
                int pos = -1;
                BookDownloadTask sameTask = null;
                for (int i = 0; i < bookList.size(); i++) {
                    if (bookList.get(i).getBookId().equals(tag)) {
                        pos = i;
                        sameTask = bookList.get(i);
                        break;
                    }
                }
                if (pos != -1) {
                    BookDownloadTask task = bookList.remove(pos);
                    bookList.add(0, task);
                }
                // If the cartoon is not in the list yet, its info file is loaded and inserted at
                // the front. A null parse result returns without posting.
                if (sameTask == null) {
                    BookDownloadTask task = loadCartoonInfo(tag);
                    if (task == null) {
                        return;
                    }
                    bookList.add(0, task);
                    sameTask = task;
                }

                // Size fields come from the task's own counters, not from a disk scan as in
                // scanDownloadedBooks.
                sameTask.markChapterFinished(type);
                sameTask.priority = sameTask.getDownloadedSize();
                sameTask.totalSize = sameTask.getDownloadedStorageSpace();
            } else {
                // Before any list exists, a full scan is done and the tag and type are not used.
                bookList = scanDownloadedBooks();
            }
            long totalSize = 0;
            for (BookDownloadTask task : bookList) {
                totalSize += task.totalSize;
            }
            final String totalSizeStr = Util.fastFileSizeToM(totalSize);
            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    listener.onLoadBookList(bookList, totalSizeStr);
                }
            });
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    private List<BookDownloadTask> scanDownloadedBooks() throws Exception {
        List<BookDownloadTask> list = new ArrayList<>();
        // Type 28 is the cartoon path set used by every lookup in this class.
        String filePath = VoiceDownloadManager.getInstance().getPaths(28).getFilesPath();
        if (!FILE.isDirExist(filePath)) {
            return list;
        }
        File downPathFile = new File(filePath);
        Map<Integer, List<Integer>> downloadedChapterIdListList = new LinkedHashMap<>();
        for (File file : downPathFile.listFiles()) {
            // Skips entries that are not directories and hidden names that start with ".".
            if (!FILE.isDirExist(file.getAbsolutePath()) || file.getName().startsWith(".")) {
                continue;
            }
            List<Integer> downloadedChapterIdList = new ArrayList<>();
            for (File f : file.listFiles()) {
                // Example: "12_345.epub" becomes "12_345", and the part after the first "_" gives
                // chapter id 345. A name without "_" or with a non-numeric part throws, which ends
                // the whole scan in the caller's catch.
                if (FILE.isExist(f.getAbsolutePath()) && !StringUtil.isEmpty(f.getName()) && f.getName().endsWith(".epub")) {
                    // 文件名中"_"后的部分为章节id
                    String name = f.getName().substring(0, f.getName().lastIndexOf("."));
                    downloadedChapterIdList.add(Integer.parseInt(name.split("_")[1]));
                }
            }

            if (!StringUtil.isEmpty(file.getName()) && !downloadedChapterIdList.isEmpty()) {
                // The folder name must parse as an int cartoon id. The LinkedHashMap keeps the
                // directory listing order, and folders with no epub files are left out.
                downloadedChapterIdListList.put(Integer.parseInt(file.getName()), downloadedChapterIdList);
            }
        }

        if (downloadedChapterIdListList.isEmpty()) {
            return list;
        }
        Set<Map.Entry<Integer, List<Integer>>> entrySet = downloadedChapterIdListList.entrySet();
        for (Map.Entry<Integer, List<Integer>> entry : entrySet) {
            BookDownloadTask task = loadCartoonInfo(entry.getKey() + "");
            // A cartoon whose info file parses to null is dropped from the result.
            if (task == null) {
                continue;
            }
            long totalSize = 0;
            for (int chapterId : entry.getValue()) {
                String chapTempPath = VoiceDownloadManager.getInstance().getPaths(28).getChapterPath(entry.getKey() + "", chapterId);
                totalSize += new File(chapTempPath).length();
                task.markChapterFinished(chapterId);
            }
            // Here priority is the number of downloaded chapters and totalSize is the sum of their
            // file lengths, which loadBookList adds up for the total.
            task.priority = entry.getValue().size();
            task.totalSize = totalSize;
            list.add(task);
        }
        return list;
    }

    @Override
    public void deleteBook(BookDownloadTask task) {
        // Unlike the detail model, this sends a Bundle with "list" (every chapter id of the
        // cartoon) and "cartoonId", under the same message 201.
        ArrayList<Integer> list = (ArrayList<Integer>) VoiceDownloadManager.getInstance().getPaths(28).getBookIdList(task.bookId);
        Bundle bundle = new Bundle();
        bundle.putSerializable("list", list);
        bundle.putString("cartoonId", task.bookId);
        APP.sendMessage(201, bundle);
    }

    @Override
    public void deleteBookList(List<BookDownloadTask> list) {
        // Null or empty input sends nothing. Otherwise one 201 message is sent per cartoon.
        if (list == null || list.isEmpty()) {
            return;
        }
        for (BookDownloadTask task : list) {
            ArrayList<Integer> chapterIds = (ArrayList<Integer>) VoiceDownloadManager.getInstance().getPaths(28).getBookIdList(task.bookId);
            Bundle bundle = new Bundle();
            bundle.putSerializable("list", chapterIds);
            bundle.putString("cartoonId", task.bookId);
            APP.sendMessage(201, bundle);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (bookList != null) {
            // The cast holds because bookList is only ever an ArrayList created by
            // scanDownloadedBooks.
            outState.putSerializable("data", (ArrayList<BookDownloadTask>) bookList);
        }
    }

    @Override
    public List<BookDownloadTask> restoreData(Bundle savedInstanceState) {
        // Returns null when there is no saved state, so callers must handle null.
        if (savedInstanceState == null) {
            return null;
        }
        return (List<BookDownloadTask>) savedInstanceState.getSerializable("data");
    }

    public void updateTimeStamp(String cartoonId) {
        // Skips the rewrite when this cartoon was already stamped by the last call.
        if (!StringUtil.isEmpty(this.cartoonId) && this.cartoonId.equals(cartoonId)) {
            return;
        }
        this.cartoonId = cartoonId;
        final String id = cartoonId;
        SharedThreadPool.execute3(new Runnable() {
            @Override
            public void run() {
                // The id is taken when the call is made, so a newer call does not change which
                // file is rewritten.
                String filePath = PATH.getPaintListPath(id);
                try {
                    BookDownloadTask task = CartoonUtil.parseCartoonInfo(CartoonUtil.readFileToString(filePath));
                    if (task == null) {
                        // Clearing the remembered id lets the next call with the same id try
                        // again.
                        CartoonDownloadedModel.this.cartoonId = null;
                        return;
                    }
                    // Only queueTime changes. The rest of the parsed task is written back as
                    // PaintListThread serialises it.
                    task.queueTime = System.currentTimeMillis();
                    String tempfilePath = filePath + ".n";
                    String json = PaintListThread.toJson(task);
                    // The new JSON is written to a ".n" file first and then renamed over the old
                    // file. A failed write keeps the old file.
                    if (!FILE.writeFile(json.getBytes("UTF-8"), tempfilePath)) {
                        return;
                    }
                    // If File.renameTo fails, FILE.rename is tried for the same move.
                    if (!new File(tempfilePath).renameTo(new File(filePath))) {
                        FILE.rename(tempfilePath, filePath);
                    }
                } catch (Exception e) {
                    LOG.e(e);
                }
            }
        });
    }

    /**
     * Reads the type-28 album info file. IO and JSON errors are thrown to the caller, and the
     * callers check for a null result.
     */
    private BookDownloadTask loadCartoonInfo(String cartoonId) throws IOException, JSONException {
        return CartoonUtil.parseCartoonInfo(CartoonUtil.readFileToString(VoiceDownloadManager.getInstance().getPaths(28).getAlbumInfoPath(cartoonId + "")));
    }
}
