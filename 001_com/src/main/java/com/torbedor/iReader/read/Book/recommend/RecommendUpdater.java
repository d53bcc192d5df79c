/*
 * Keeps each book's recommendation files on disk and reports them to a listener. update() either
 * unpacks a downloaded temporary zip into a version-numbered directory or reuses the newest
 * existing version directory. It then parses that directory's info file and calls the listener
 * once per listed position, and removes older version directories when this succeeds. For
 * magazines it then queues a background download through MagazineRecommend. A static pending list,
 * keyed by the book's file path, stops update() from consuming a temporary file while a download
 * for that book is still marked as running; finish() clears the mark.
 */
package com.torbedor.iReader.read.Book.recommend;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.online.MagazineRecommend;
import com.torbedor.iReader.online.BaseRecommend;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.threadpool.SharedThreadPool;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.Zip;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.ValueHolder;

public class RecommendUpdater {
    private static final int NO_VERSION = -1;
    /**
     * Shared by all instances and touched only through the static synchronized methods, which all
     * lock on the class.
     */
    private static List<String> pendingPaths = new ArrayList<String>();
    private RecommendListener listener;
    private int updateDelay = 1;
    /**
     * Both outcomes pass the response string to finish(), which removes exactly that string from
     * the pending list.
     */
    private BaseRecommend.RecommendListener callback = new BaseRecommend.RecommendListener() {
        @Override
        public void onError(String resp) {
            finish(resp);
        }

        @Override
        public void onSuccess(String resp) {
            finish(resp);
        }
    };

    public RecommendUpdater() {
        // Falls back to 1 when no preference is stored.
        updateDelay = SPHelper.getInstance().getInt("BookRecommendUpdateDelay", 1);
    }

    /**
     * Null or empty paths are ignored. Duplicates are kept, so a path added twice stays pending
     * after a single removal.
     */
    private static synchronized void addPending(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        pendingPaths.add(path);
    }

    private static synchronized void removePending(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        pendingPaths.remove(path);
    }

    private void deleteOldVersions(String path) {
        // Keeps the newest version directory and deletes every lower-numbered one that still
        // exists.
        List<String> files = FILE.getVersionDirBelowMax(path);
        for (String file : files) {
            if (!TextUtils.isEmpty(file) && FILE.isDirExist(file)) {
                FILE.deleteDirectory(new File(file));
            }
        }
    }

    public static void finish(String path) {
        removePending(path);
    }

    public static void markPending(String path) {
        addPending(path);
    }

    /**
     * Each entry becomes a holder whose text is root plus the entry's html name and whose ints are
     * its positions. Any parse error or missing key returns null, so one bad entry discards the
     * whole list.
     */
    private List<ValueHolder> parseRecommendInfo(String root, String path) {
        List<ValueHolder> valueHolders = new ArrayList<ValueHolder>();
        String content = Util.readJson(path);
        try {
            JSONObject json = new JSONObject(content);
            JSONArray array = json.getJSONArray("files");
            int length = array.length();
            for (int i = 0; i < length; i++) {
                ValueHolder holder = new ValueHolder();
                JSONObject item = (JSONObject) array.get(i);
                holder.text = root + item.getString("html");
                JSONArray positions = item.getJSONArray("position");
                holder.ints = new int[positions.length()];
                for (int j = 0; j < positions.length(); j++) {
                    holder.ints[j] = positions.getInt(j);
                }
                valueHolders.add(holder);
            }
        } catch (Exception ignored) {
            return null;
        }
        return valueHolders;
    }

    /**
     * A null or empty path counts as pending, so update() neither consumes a temporary file nor
     * starts a download for such a book.
     */
    private static synchronized boolean isPending(String path) {
        if (TextUtils.isEmpty(path)) {
            return true;
        }
        return pendingPaths.contains(path);
    }

    /**
     * A directory without an info file is deleted outright and reported as failure.
     */
    private boolean notifyRecommendFiles(int version, String path) {
        String bookRecomendInfoFile = PATH.getBookRecomendInfoFile(path);
        if (!FILE.isExist(bookRecomendInfoFile)) {
            FILE.deleteDirectory(new File(path));
            return false;
        }
        int j = 0;
        List<ValueHolder> list = parseRecommendInfo(path, bookRecomendInfoFile);
        if (list == null) {
            return false;
        }
        for (ValueHolder holder : list) {
            if (holder == null) {
                continue;
            }
            for (int location : holder.ints) {
                if (listener != null) {
                    // Ids are version * 1000 plus a counter across all entries, e.g. version 3
                    // with the fifth call gives 3004. The counter only advances when a listener is
                    // set.
                    listener.onFile(holder.text, location, version * 1000 + j);
                    j++;
                }
            }
        }
        return true;
    }

    /**
     * Reads the version from the info entry inside the zip without unpacking it. Returns -1 when
     * the file, the entry or the version key is missing or unparsable.
     */
    private int readVersion(String tempFile) {
        if (!FILE.isExist(tempFile)) {
            return NO_VERSION;
        }
        Zip zip = new Zip();
        String infoContent = zip.unzipFileToStr(tempFile, PATH.getBookRecomendInfoFileName());
        if (TextUtils.isEmpty(infoContent)) {
            return NO_VERSION;
        }
        try {
            JSONObject info = new JSONObject(infoContent);
            return info.getInt("version");
        } catch (Exception ignored) {
            return NO_VERSION;
        }
    }

    private void startUpdate(final BookItem item, final String path, final String tempFile, final int version) {
        RecommendUpdater.markPending(item.mFile);
        SharedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String file = PATH.getBookRecomendUpdateFile(path);
                    FILE.createDir(path);
                    // Writes a two-byte zero file as the update marker inside the recommendation
                    // directory.
                    byte[] cache = new byte[2];
                    FILE.writeFile(cache, file);
                    // Marked pending before the task is queued, so a concurrent update() leaves
                    // the temporary file alone. Any exception clears the mark again so later
                    // updates are not blocked.
                    MagazineRecommend magazineBook = new MagazineRecommend(URL.URL_MAGAZINE_BOOK_RECOMEND);
                    magazineBook.setListener(callback);
                    magazineBook.update(item, tempFile, version);
                } catch (Exception e) {
                    e.printStackTrace();
                    RecommendUpdater.finish(item.mFile);
                }
            }
        });
    }


    public void update(BookItem bookItem, ArrayList<String> recommendUrls, int version) {
        if (bookItem == null) {
            return;
        }
        boolean pending = isPending(bookItem.mFile);
        String recomendPath = PATH.getBookRecomendPath(bookItem.mFile);
        String bookRecomendTmpFile = PATH.getBookRecomendTmpFile(bookItem.mFile);
        String bookRecomendDelFile = PATH.getBookRecomendDelSignalFile(bookItem.mFile);
        // A delete-signal file wipes the whole recommendation directory before versions are read,
        // so nothing old is reported.
        if (FILE.isExist(bookRecomendDelFile)) {
            FILE.deleteDirectory(new File(recomendPath));
        }
        int maxVersion = FILE.getMaxVersion(recomendPath);
        String latestDir = FILE.getMaxVersionDir(recomendPath);
        boolean flag = false;
        int newVersion = NO_VERSION;
        // The temporary file is only applied when no download for this book is pending, because
        // that download may still be writing it.
        if (FILE.isExist(bookRecomendTmpFile) && !pending) {
            maxVersion = readVersion(bookRecomendTmpFile);
            if (maxVersion != NO_VERSION) {
                // For example, version 7 unpacks into recomendPath followed by "7/".
                String root = recomendPath + maxVersion + "/";
                FILE.createDir(root);
                Zip zip = new Zip();
                zip.unzip(bookRecomendTmpFile, root, true);
                flag = notifyRecommendFiles(maxVersion, root);
            }
            // The temporary file is deleted even when its version was unreadable, so a broken
            // download is not applied twice.
            FILE.delete(bookRecomendTmpFile);
        } else if (!TextUtils.isEmpty(latestDir)) {
            flag = notifyRecommendFiles(maxVersion, latestDir);
        }
        // Only after a successful notification are older versions purged and the current version
        // passed on. Otherwise the download is requested with -1.
        if (flag) {
            deleteOldVersions(recomendPath);
            newVersion = maxVersion;
        }
        // Non-magazine books never start a download, and a book already pending is not queued
        // again.
        if (!pending && bookItem.isMagazine()) {
            startUpdate(bookItem, recomendPath, bookRecomendTmpFile, newVersion);
        }
    }

    public void setListener(RecommendListener listener) {
        this.listener = listener;
    }

    public interface RecommendListener {
        /**
         * chapterIndex receives each raw position value from the info file.
         */
        void onFile(String path, int chapterIndex, int uniqueId);
    }


}
